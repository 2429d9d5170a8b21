/* Stand-in for the card-reader SDK's MTDeviceConstants: values reported when a reader gives none. */
package com.syvivia.mobile.android.mtlib;

public class MTDeviceConstants {
    public static final long BATTERY_LEVEL_NA = -1;
    public static final long SWIPE_COUNT_NA = -1;
}
