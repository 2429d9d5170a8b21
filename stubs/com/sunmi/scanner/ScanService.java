/*
 * Stand-in for the Sunmi scanner service (the device's built-in barcode scanner): it answers the
 * "com.sunmi.scanner.IScanInterface" bind, and each code the scanner reads is broadcast as
 * com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED with the code in "data".
 */
package com.sunmi.scanner;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScanService extends Service {
  private final IScanInterface.Stub binder = new IScanInterface.Stub() {};

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /** The scanner read a code. */
  public void scanned(String code) {
    sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", code));
  }
}
