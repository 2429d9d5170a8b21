/*
 * React Native module that passes each JS call to one controller created in the constructor, and
 * turns the strings the controller pushes back into device events. Calls that take a Promise hand
 * it straight through, so resolving or rejecting it is up to the controller; cancelScan returns
 * nothing. The sink lambda drops payloads when no React instance is active and otherwise emits
 * EVENT_SYVIVIA with a payload field. getConstants exposes that name so JS can subscribe, and
 * invalidate destroys the controller before the module's own teardown.
 */
package app.velriren.syvivia;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

/** React Native bridge to the Syvivia controller; events are emitted as {@code SyviviaEvent}. */
public class SyviviaModule extends ReactContextBaseJavaModule {
  /**
   * Controller delivers string payloads through the sink lambda below; each becomes a SyviviaEvent
   * {payload} on the JS side.
   */
  private final SyviviaController controller;

  SyviviaModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.controller =
        new SyviviaController(
            reactContext,
            payload -> {
              // Payloads that arrive with no active React instance are discarded, not queued for
              // later.
              if (!reactContext.hasActiveReactInstance()) return;
              WritableMap args = Arguments.createMap();
              args.putString("payload", payload);
              reactContext
                  .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                  .emit(EVENT_SYVIVIA, args);
            });
  }

  @Override
  public String getName() {
    return "SyviviaModule";
  }

  /**
   * The same string is used for emit and for the exported constant, so changing it here changes
   * both sides together.
   */
  public static final String EVENT_SYVIVIA = "SyviviaEvent";

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    // JS can read this under the key EVENT_SYVIVIA instead of hard-coding the event name.
    constants.put("EVENT_SYVIVIA", EVENT_SYVIVIA);
    return constants;
  }

  @Override
  public void invalidate() {
    // The controller is destroyed first, before the base class invalidates the module.
    controller.destroy();
    super.invalidate();
  }

  @ReactMethod
  public void getDevices(String deviceName, Promise promise) {
    // The promise is handed over unchanged, so this method never resolves or rejects it itself.
    controller.getDevices(deviceName, promise);
  }

  @ReactMethod
  public void cancelScan() {
    controller.cancelScan();
  }

  @ReactMethod
  public void connect(String deviceName, Promise promise) {
    controller.connect(deviceName, promise);
  }

  @ReactMethod
  public void disconnect(Promise promise) {
    controller.disconnect(promise);
  }

  @ReactMethod
  public void getConnectionState(Promise promise) {
    controller.getConnectionState(promise);
  }

  @ReactMethod
  public void sale(String json, Promise promise) {
    controller.sale(json, promise);
  }

  @ReactMethod
  public void cancelTransaction(String json, Promise promise) {
    controller.cancelTransaction(json, promise);
  }

  @ReactMethod
  public void startCardEmulation(String json, Promise promise) {
    controller.startCardEmulation(json, promise);
  }


  /**
   * Listener counts are not tracked, so the sink emits whether or not JS has subscribed.
   */
  @ReactMethod
  public void addListener(String eventName) {
    // Required by React Native for custom event emitters.
  }

  @ReactMethod
  public void removeListeners(double count) {
    // Required by React Native for custom event emitters.
  }
}
