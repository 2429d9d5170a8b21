/* Stand-in for React Native's WritableArray: an array handed to JavaScript. */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface WritableArray {
  void pushNull();

  void pushBoolean(boolean value);

  void pushDouble(double value);

  void pushInt(int value);

  void pushString(String value);

  void pushArray(WritableArray value);

  void pushMap(WritableMap value);

  /** Plain Java copy: nested maps become HashMaps and arrays ArrayLists. */
  ArrayList<Object> toArrayList();
}
