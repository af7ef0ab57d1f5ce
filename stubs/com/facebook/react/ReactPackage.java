// Stand-in for React Native (the runtime can't run on the JVM): what the app's packages implement.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext);
}
