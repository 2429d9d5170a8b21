/* Stand-in for React Native's JavaOnlyArray: the WritableArray that Arguments creates. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Only pushes and toArrayList are here; React Native's JavaOnlyArray also reads items back by
 * index.
 */
public class JavaOnlyArray implements WritableArray {
  private final List<Object> items = new ArrayList<>();

  @Override public void pushNull() { items.add(null); }
  @Override public void pushBoolean(boolean value) { items.add(value); }
  @Override public void pushDouble(double value) { items.add(value); }
  @Override public void pushInt(int value) { items.add(value); }
  @Override public void pushString(String value) { items.add(value); }
  @Override public void pushArray(WritableArray value) { items.add(value); }
  @Override public void pushMap(WritableMap value) { items.add(value); }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> copy = new ArrayList<>();
    for (Object item : items) {
      copy.add(Arguments.toJava(item));
    }
    return copy;
  }

  @Override
  public String toString() {
    return toArrayList().toString();
  }
}
