/*
 * Stand-in for React Native's ReactActivityDelegate: shows the main component's surface and passes
 * the activity's lifecycle, results, new intents and leave hints to the React host.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.interfaces.fabric.ReactSurface;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ReactSurface surface;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    if (mainComponentName == null) return;
    surface = getReactHost().createSurface(activity, mainComponentName, null);
    activity.setContentView(surface.getView());
    surface.start();
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onPause() {
    getReactHost().onHostPause(activity);
  }

  public void onDestroy() {
    if (surface != null) surface.stop();
    getReactHost().onHostDestroy(activity);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactHost().onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    getReactHost().onNewIntent(activity, intent);
  }

  public void onUserLeaveHint() {
    getReactHost().onUserLeaveHint(activity);
  }

  /** No module listens for window focus in this stand-in. */
  public void onWindowFocusChanged(boolean hasFocus) {}
}
