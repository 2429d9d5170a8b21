package app.velriren.deviceinfo;

import android.content.Context;

import app.velriren.device.DeviceManager;

/**
 * Device information on a Sunmi terminal: the serial number is the one that DeviceManager reads
 * from the system on each call.
 */
public class DeviceInfoServiceSunmi implements DeviceInfoServiceInterface {

  /** The Sunmi serial needs no configuration; config is not used. */
  @Override
  public void initialize(String config) {
  }

  @Override
  public String getSerialNumber(Context context) {
    return new DeviceManager(context).getSerialNumber();
  }
}
