// Stand-in for React Native's ReactContext. In place of the JS engine it holds the native modules
// by name and records every event emitted to JS (name and payload, in order) for the JS side's
// stand-in to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  public final List<Map.Entry<String, Object>> emittedEvents = new CopyOnWriteArrayList<>();
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private volatile boolean active;
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void initializeWithInstance(Collection<NativeModule> modules) {
    for (NativeModule module : modules) nativeModules.put(module.getName(), module);
    active = true;
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public Collection<NativeModule> getNativeModules() {
    return nativeModules.values();
  }

  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("no JS module " + jsInterface.getName());
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
        (eventName, data) -> emittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
    return (T) emitter;
  }
}
