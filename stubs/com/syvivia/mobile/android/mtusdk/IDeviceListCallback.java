/* Stand-in for the card-reader SDK's IDeviceListCallback: receives the readers found by discovery. */
package com.syvivia.mobile.android.mtusdk;

import java.util.List;

public interface IDeviceListCallback {
    void OnDeviceList(List<IDevice> devices);
}
