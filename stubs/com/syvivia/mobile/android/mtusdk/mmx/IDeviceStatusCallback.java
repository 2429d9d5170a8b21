/* Stand-in for the card-reader SDK's IDeviceStatusCallback: MMXMQTTService only holds a field of this type. */
package com.syvivia.mobile.android.mtusdk.mmx;

public interface IDeviceStatusCallback {
}
