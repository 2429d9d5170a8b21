/*
 * Stand-in for the iPos printer service's AIDL callback interface, hand-written in the shape that
 * AIDL generates (a Stub that is a Binder, asInterface); only the members that the app calls.
 */
package com.iposprinter.iposprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterCallback extends IInterface {
  void onRunResult(boolean isSuccess) throws RemoteException;

  void onReturnString(String result) throws RemoteException;

  abstract class Stub extends Binder implements IPosPrinterCallback {
    private static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterCallback";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IPosPrinterCallback asInterface(IBinder obj) {
      return obj == null ? null : (IPosPrinterCallback) obj.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
