/*
 * Stand-in for the iPos printer service's AIDL interface, hand-written in the shape that AIDL
 * generates (a Stub that is a Binder, asInterface); only the members that the app calls.
 */
package com.iposprinter.iposprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPosPrinterService extends IInterface {
  void printRawData(byte[] rawPrintData, IPosPrinterCallback callback) throws RemoteException;

  abstract class Stub extends Binder implements IPosPrinterService {
    private static final String DESCRIPTOR = "com.iposprinter.iposprinterservice.IPosPrinterService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IPosPrinterService asInterface(IBinder obj) {
      return obj == null ? null : (IPosPrinterService) obj.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
