/*
 * Exposes two React Native methods that let JavaScript choose a device-specific serial-number
 * provider and then read from it. initializeService asks DeviceInformationServiceManager for a
 * provider by type name, built with the current activity, and keeps it in a field that
 * getSerialNumber reads. Until an initialization succeeds, getSerialNumber can only report null.
 * Its callback receives a map whose serialNumber key is null when there is no provider or the
 * lookup throws.
 */
package app.velriren.deviceinfo;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class DeviceInformationModule extends ReactContextBaseJavaModule {

  private static final String TAG = "DeviceInformationModule";

  /**
   * Null until initializeService succeeds.
   */
  private DeviceInfoServiceInterface deviceInfoService = null;
  private final ReactApplicationContext reactApplicationContext;

  DeviceInformationModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactApplicationContext = reactContext;
  }

  @Override
  public String getName() {
    return "DeviceInformationModule";
  }

  // React Exposed Methods:

  @ReactMethod
  void initializeService(String deviceInformation, String config) {
    Log.w(TAG, "initialize DeviceInformationModule " + deviceInformation);

    try {
      // The service is created and initialized only once
      if (deviceInfoService == null) {
        // After a success, later calls change nothing, even with a different type or config.
        deviceInfoService =
            DeviceInformationServiceManager.getDeviceInfoFromType(
                getCurrentActivity(), deviceInformation);
        deviceInfoService.initialize(config);
      }
    } catch (Exception err) {
      // Errors are only logged and JavaScript gets no failure signal; the service is dropped, so
      // a later call creates and initializes it again.
      Log.e(TAG, err.toString());
      deviceInfoService = null;
    }
  }

  @ReactMethod
  void getSerialNumber(Callback callback) {
    Activity activity = getCurrentActivity();
    WritableMap result = Arguments.createMap();
    try {
      if (deviceInfoService != null) {
        String serialNumber = deviceInfoService.getSerialNumber(activity);
        result.putString("serialNumber", serialNumber);
      } else {
        result.putString("serialNumber", null);
      }
    } catch (Exception err) {
      Log.e(TAG, err.toString());
      result.putString("serialNumber", null);
    }
    // Reached on every path, so JavaScript always gets an answer, with the key present even when
    // its value is null.
    callback.invoke(result);
  }
}
