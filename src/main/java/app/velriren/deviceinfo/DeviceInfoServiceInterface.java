/*
 * Device-specific provider: initialized with a config string, then asked for a serial number.
 */
package app.velriren.deviceinfo;

import android.content.Context;

public interface DeviceInfoServiceInterface {
  void initialize(String config);

  String getSerialNumber(Context context);
}
