/*
 * Maps a device type name to a provider instance, loading the implementation class by name through
 * reflection. The sunmi and necomplus branches use a no-argument constructor, while poynt and
 * artemis pass the context to a constructor taking it.
 */
package app.velriren.deviceinfo;

import android.content.Context;

public class DeviceInformationServiceManager {
  public static final String TYPE_SUNMI = "sunmi";
  public static final String TYPE_NECOMPLUS = "necomplus";
  public static final String TYPE_POYNT = "poynt";
  public static final String TYPE_ARTEMIS = "artemis";

  public static DeviceInfoServiceInterface getDeviceInfoFromType(
      Context context, String deviceType) throws Exception {
    // deviceType must be non-null, since equals is called on it, and matching is exact and
    // case-sensitive, so "Sunmi" ends in the exception.
    if (deviceType.equals(TYPE_SUNMI)) {
      Class deviceInfoClass = Class.forName("app.velriren.deviceinfo.DeviceInfoServiceSunmi");
      return (DeviceInfoServiceInterface) deviceInfoClass.getConstructor().newInstance();
    } else if (deviceType.equals(TYPE_NECOMPLUS)) {
      Class deviceInfoClass = Class.forName("app.velriren.deviceinfo.DeviceInfoServiceNecomplus");
      return (DeviceInfoServiceInterface) deviceInfoClass.getConstructor().newInstance();
    } else if (deviceType.equals(TYPE_POYNT)) {
      Class deviceInfoClass = Class.forName("app.velriren.deviceinfo.DeviceInfoServicePoynt");
      return (DeviceInfoServiceInterface)
          deviceInfoClass.getConstructor(Context.class).newInstance(context);
    } else if (deviceType.equals(TYPE_ARTEMIS)) {
      Class deviceInfoClass = Class.forName("app.velriren.deviceinfo.DeviceInfoServiceNecomplus");
      return (DeviceInfoServiceInterface)
          deviceInfoClass.getConstructor(Context.class).newInstance(context);
    }

    // Unmatched types end here, and reflection failures such as an absent class or constructor
    // also reach the caller as exceptions.
    throw new Exception("type not supported");
  }
}
