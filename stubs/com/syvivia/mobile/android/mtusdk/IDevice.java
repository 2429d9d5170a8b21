/* Stand-in for the card-reader SDK's IDevice: one reader session. */
package com.syvivia.mobile.android.mtusdk;

public interface IDevice {
    ConnectionInfo getConnectionInfo();

    String Name();

    ConnectionState getConnectionState();

    IDeviceControl getDeviceControl();

    void subscribeAll(IEventSubscriber subscriber);

    void unsubscribeAll(IEventSubscriber subscriber);

    boolean startTransaction(Transaction transaction);

    boolean cancelTransaction();
}
