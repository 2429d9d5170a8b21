/* Stand-in for React Native's bridge Promise: settles a JavaScript promise from the native side. */
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
