/* Stand-in for React Native's WritableMap: a map handed to JavaScript. */
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
  void putNull(String key);

  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putString(String key, String value);

  void putArray(String key, WritableArray value);

  void putMap(String key, WritableMap value);

  /** Plain Java copy: nested maps become HashMaps and arrays ArrayLists. */
  HashMap<String, Object> toHashMap();
}
