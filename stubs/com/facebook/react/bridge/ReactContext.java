/*
 * Stand-in for React Native's ReactContext: the context that native modules share. It keeps the
 * modules that the app's packages created, hands the host activity's lifecycle, results, new intents
 * and leave hints to the listeners that modules register, and sends emitted events to the JavaScript
 * side, which here is played by the start runner or a test.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  /** What the JavaScript side receives from the native side. */
  public interface JavaScriptSide {
    void emit(String eventName, Object data);
  }

  private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<ActivityEventListener> activityEventListeners = new CopyOnWriteArraySet<>();
  private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
  private volatile WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private volatile JavaScriptSide javaScriptSide;

  public ReactContext(Context base) {
    super(base);
  }

  public void setJavaScriptSide(JavaScriptSide side) {
    javaScriptSide = side;
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  public Collection<NativeModule> getNativeModules() {
    return nativeModules.values();
  }

  public boolean hasActiveReactInstance() {
    return !nativeModules.isEmpty();
  }

  /** The only JavaScript module that the app calls is the device event emitter. */
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
      JavaScriptSide side = javaScriptSide;
      if (side != null) side.emit(eventName, data);
    };
    return jsInterface.cast(emitter);
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.add(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : lifecycleEventListeners) listener.onHostDestroy();
    currentActivity = new WeakReference<>(null);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Activity activity, Intent intent) {
    currentActivity = new WeakReference<>(activity);
    for (ActivityEventListener listener : activityEventListeners) listener.onNewIntent(intent);
  }

  public void onUserLeaveHint(Activity activity) {
    for (ActivityEventListener listener : activityEventListeners) listener.onUserLeaveHint(activity);
  }
}
