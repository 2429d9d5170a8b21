/* Stand-in for the card-reader SDK's VASMode: how value-added-service passes are read alongside payment. */
package com.syvivia.mobile.android.mtusdk;

public enum VASMode {
    Single
}
