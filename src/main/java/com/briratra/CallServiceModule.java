/*
 * Lets JavaScript start, connect, update and stop a call by forwarding each bridge method to
 * CallService.Companion with the application context; the module itself keeps no state.
 */
package com.briratra;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Bridge between JS and {@link CallService}. Exposed via {@link CallServicePackage}.
 */
public final class CallServiceModule extends ReactContextBaseJavaModule {

  public CallServiceModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Runs at construction, so the companion has the React context before any bridge method can
    // reach it.
    CallService.Companion.setReactContext(reactContext);
  }

  @Override
  public String getName() {
    return "CallServiceModule";
  }

  @ReactMethod
  public void startCall(String name, String language) {
    // Only a null language becomes "en"; an empty string is passed through as is.
    CallService.Companion.start(getReactApplicationContext(), name, language == null ? "en" : language);
  }

  @ReactMethod
  public void markConnected() {
    CallService.Companion.markConnected(getReactApplicationContext());
  }

  @ReactMethod
  public void stopCall() {
    CallService.Companion.stop(getReactApplicationContext());
  }

  @ReactMethod
  public void updateState(boolean muted, boolean speakerOn) {
    CallService.Companion.updateState(getReactApplicationContext(), muted, speakerOn);
  }

  // No-op event emitter methods.
  @ReactMethod public void addListener(String eventName) {}
  @ReactMethod public void removeListeners(int count) {}
}
