/* Stand-in for the card-reader SDK's IDeviceControl: opens and closes a reader session and drives card emulation. */
package com.syvivia.mobile.android.mtusdk;

public interface IDeviceControl {
    boolean open();

    boolean close();

    boolean startCardEmulation(byte timeout, String data);
}
