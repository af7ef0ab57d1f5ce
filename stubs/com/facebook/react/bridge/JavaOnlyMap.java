// Stand-in for React Native's JavaOnlyMap: a WritableMap held in Java, readable as a Map.
package com.facebook.react.bridge;

import java.util.HashMap;

public class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
  @Override
  public void putBoolean(String key, boolean value) {
    put(key, value);
  }

  @Override
  public void putString(String key, String value) {
    put(key, value);
  }
}
