/*
 * Stand-in for the card-reader SDK's MMXBaseService: the base of a service that reaches a reader
 * through a broker. It holds the address, context, adapter and connection state, and reports state
 * changes, errors, received data and send progress to the adapter.
 */
package com.syvivia.mobile.android.mtusdk.mmx;

import android.content.Context;

public abstract class MMXBaseService {
    protected String mAddress;
    protected Context mContext;
    protected IMMXServiceAdapter mServiceAdapter;
    protected volatile MMXConnectionState mConnectionState = MMXConnectionState.Disconnected;

    public abstract void setAddress(String address);

    public abstract void initialize(Context context, IMMXServiceAdapter serviceAdapter);

    public abstract void connect();

    public abstract void disconnect();

    public abstract void sendData(byte[] dataBuffer);

    /** Reports only changes: setting the state it already has reports nothing. */
    protected void setConnectionState(MMXConnectionState state) {
        synchronized (this) {
            if (mConnectionState == state) return;
            mConnectionState = state;
        }
        if (mServiceAdapter != null) mServiceAdapter.OnConnectionStateChanged(state);
    }

    protected void SetConnectionError(String errorMessage) {
        if (mServiceAdapter != null) mServiceAdapter.OnConnectionError(errorMessage);
    }

    protected void setDataReceived(byte[] data) {
        if (mServiceAdapter != null) mServiceAdapter.OnDataReceived(data);
    }

    protected void raiseOnDataProgress(int percent) {
        if (mServiceAdapter != null) mServiceAdapter.OnDataProgress(percent);
    }
}
