/* Stand-in for React Native's Arguments: creates the maps and arrays handed to JavaScript. */
package com.facebook.react.bridge;

public class Arguments {
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  static Object toJava(Object value) {
    if (value instanceof WritableMap) return ((WritableMap) value).toHashMap();
    if (value instanceof WritableArray) return ((WritableArray) value).toArrayList();
    return value;
  }
}
