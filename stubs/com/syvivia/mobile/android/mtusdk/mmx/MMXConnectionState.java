/* Stand-in for the card-reader SDK's MMXConnectionState: the states of a broker-reached reader connection. */
package com.syvivia.mobile.android.mtusdk.mmx;

public enum MMXConnectionState {
    Disconnected,
    Connecting,
    Connected,
    Disconnecting,
    Error
}
