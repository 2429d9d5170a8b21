/* Stand-in for the card-reader SDK's IConnectionStatusCallback: hears how a connection to the broker went. */
package com.syvivia.mobile.android.mtusdk.mmx;

public interface IConnectionStatusCallback {
    void OnConnectionState(MMXConnectionType connectionType, MMXConnectionState connectionState, String errorMessage);
}
