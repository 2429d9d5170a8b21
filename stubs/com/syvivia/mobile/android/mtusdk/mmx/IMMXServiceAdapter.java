/* Stand-in for the card-reader SDK's IMMXServiceAdapter: what an MMX service reports to its owner. */
package com.syvivia.mobile.android.mtusdk.mmx;

public interface IMMXServiceAdapter {
    void OnConnectionStateChanged(MMXConnectionState state);

    void OnConnectionError(String errorMessage);

    void OnDataReceived(byte[] data);

    void OnDataProgress(int percent);
}
