/* Stand-in for the card-reader SDK's ConnectionType: the transports a reader can be reached over. */
package com.syvivia.mobile.android.mtusdk;

public enum ConnectionType {
    USB,
    BLUETOOTH_LE,
    BLUETOOTH_LE_EMV,
    BLUETOOTH_LE_EMVT,
    SERIAL
}
