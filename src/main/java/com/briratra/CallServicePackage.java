/*
 * Registers CallServiceModule and VoiceRoomServiceModule with React Native, both built on the same
 * context, and supplies no view managers.
 */
package com.briratra;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CallServicePackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Arrays.asList gives a fixed-size list, so callers can read it, but adding a module to it
    // throws.
    return Arrays.asList(
        new CallServiceModule(reactContext),
        new VoiceRoomServiceModule(reactContext)
    );
  }

  @Override
  public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
