/* Stand-in for the card-reader SDK's DeviceType: the reader families. */
package com.syvivia.mobile.android.mtusdk;

public enum DeviceType {
    MMS,
    SCRA
}
