/* Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether Fabric is on, as BuildConfig says. */
package com.facebook.react.defaults;

import app.velriren.BuildConfig;

public class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED;
}
