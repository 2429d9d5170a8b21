/* Stand-in for React Native's JavaOnlyMap: the WritableMap that Arguments creates. */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only puts and toHashMap are here; React Native's JavaOnlyMap also reads values back by key.
 */
public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> entries = new LinkedHashMap<>();

  @Override public void putNull(String key) { entries.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { entries.put(key, value); }
  @Override public void putDouble(String key, double value) { entries.put(key, value); }
  @Override public void putInt(String key, int value) { entries.put(key, value); }
  @Override public void putString(String key, String value) { entries.put(key, value); }
  @Override public void putArray(String key, WritableArray value) { entries.put(key, value); }
  @Override public void putMap(String key, WritableMap value) { entries.put(key, value); }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> copy = new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : entries.entrySet()) {
      copy.put(e.getKey(), Arguments.toJava(e.getValue()));
    }
    return copy;
  }

  @Override
  public String toString() {
    return toHashMap().toString();
  }
}
