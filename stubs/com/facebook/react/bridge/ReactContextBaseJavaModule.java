/* Stand-in for React Native's ReactContextBaseJavaModule: the base of the app's native modules. */
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  public final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  protected final ReactApplicationContext getReactApplicationContextIfActiveOrWarn() {
    return reactApplicationContext.hasActiveReactInstance() ? reactApplicationContext : null;
  }

  public final Activity getCurrentActivity() {
    return reactApplicationContext.getCurrentActivity();
  }

  /** Constants that JavaScript reads once; none unless a module overrides it. */
  public Map<String, Object> getConstants() {
    return null;
  }

  /** Teardown hooks that a module may override. */
  public void invalidate() {}

  public void onCatalystInstanceDestroy() {}
}
