/*
 * Stand-in for React Native's ReactHost: creates surfaces and passes the host activity's lifecycle,
 * results, new intents and leave hints on to the React context of its instance manager.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.interfaces.fabric.ReactSurface;

public class ReactHost {
  private final ReactInstanceManager reactInstanceManager;

  public ReactHost(ReactInstanceManager reactInstanceManager) {
    this.reactInstanceManager = reactInstanceManager;
  }

  public ReactContext getCurrentReactContext() {
    return reactInstanceManager.getCurrentReactContext();
  }

  /**
   * The initialProps argument is ignored here, so the component gets no initial properties, unlike
   * React Native, whose surface hands them to the component.
   */
  public ReactSurface createSurface(Context context, String moduleName, Bundle initialProps) {
    return new ReactSurface(context, moduleName);
  }

  public void onHostResume(Activity activity) {
    getCurrentReactContext().onHostResume(activity);
  }

  public void onHostPause(Activity activity) {
    getCurrentReactContext().onHostPause();
  }

  public void onHostDestroy(Activity activity) {
    getCurrentReactContext().onHostDestroy();
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    getCurrentReactContext().onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Activity activity, Intent intent) {
    getCurrentReactContext().onNewIntent(activity, intent);
  }

  public void onUserLeaveHint(Activity activity) {
    getCurrentReactContext().onUserLeaveHint(activity);
  }
}
