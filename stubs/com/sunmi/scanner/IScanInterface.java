/*
 * Stand-in for the Sunmi scanner service's AIDL interface, hand-written in the shape that AIDL
 * generates (a Stub that is a Binder, asInterface). The app calls none of its methods: scanned
 * codes reach it as broadcasts.
 */
package com.sunmi.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IScanInterface extends IInterface {
  abstract class Stub extends Binder implements IScanInterface {
    private static final String DESCRIPTOR = "com.sunmi.scanner.IScanInterface";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IScanInterface asInterface(IBinder obj) {
      return obj == null ? null : (IScanInterface) obj.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
