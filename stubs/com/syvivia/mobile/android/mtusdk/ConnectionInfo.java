/* Stand-in for the card-reader SDK's ConnectionInfo: how a reader is reached. */
package com.syvivia.mobile.android.mtusdk;

public class ConnectionInfo {
    private final DeviceType mDeviceType;
    private final ConnectionType mConnectionType;
    private final String mAddress;

    public ConnectionInfo(DeviceType deviceType, ConnectionType connectionType, String address) {
        mDeviceType = deviceType;
        mConnectionType = connectionType;
        mAddress = address;
    }

    public DeviceType getDeviceType() {
        return mDeviceType;
    }

    public ConnectionType getConnectionType() {
        return mConnectionType;
    }

    public String getAddress() {
        return mAddress;
    }
}
