/* Stand-in for the card-reader SDK's NFCDataMode: how NFC data read during a transaction is returned. */
package com.syvivia.mobile.android.mtusdk;

public enum NFCDataMode {
    ASCII
}
