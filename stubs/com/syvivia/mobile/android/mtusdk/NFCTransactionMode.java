/* Stand-in for the card-reader SDK's NFCTransactionMode: the custom NFC modes a transaction may run. */
package com.syvivia.mobile.android.mtusdk;

public enum NFCTransactionMode {
}
