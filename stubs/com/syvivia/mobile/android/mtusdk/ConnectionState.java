/* Stand-in for the card-reader SDK's ConnectionState: the states of a reader session. */
package com.syvivia.mobile.android.mtusdk;

public enum ConnectionState {
    Unknown,
    Disconnected,
    Connecting,
    Connected
}
