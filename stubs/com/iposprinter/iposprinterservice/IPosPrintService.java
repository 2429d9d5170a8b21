/*
 * Stand-in for the iPos printer service app (the device's built-in printer): the service that
 * answers the "com.iposprinter.iposprinterservice.IPosPrintService" bind. It takes the raw bytes of
 * printRawData, keeps what it printed and answers through the callback.
 */
package com.iposprinter.iposprinterservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;

public class IPosPrintService extends Service {
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

  private final IPosPrinterService.Stub binder = new IPosPrinterService.Stub() {
    @Override
    public void printRawData(byte[] rawPrintData, IPosPrinterCallback callback) throws RemoteException {
      synchronized (printed) {
        printed.write(rawPrintData, 0, rawPrintData.length);
      }
      if (callback != null) {
        callback.onRunResult(true);
        callback.onReturnString("printed " + rawPrintData.length + " bytes");
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /** Everything printed so far, and the paper is torn off: the next call returns only newer bytes. */
  public byte[] takePrinted() {
    synchronized (printed) {
      byte[] bytes = printed.toByteArray();
      printed.reset();
      return bytes;
    }
  }
}
