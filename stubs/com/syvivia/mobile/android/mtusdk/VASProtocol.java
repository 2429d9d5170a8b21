/* Stand-in for the card-reader SDK's VASProtocol: the value-added-service protocol. */
package com.syvivia.mobile.android.mtusdk;

public enum VASProtocol {
    URL
}
