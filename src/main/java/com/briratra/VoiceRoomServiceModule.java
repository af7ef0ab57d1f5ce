/*
 * Forwards JavaScript calls for a voice room to static methods on VoiceRoomService.Companion. It
 * passes the application context and the arguments through unchanged, except that the locale
 * defaults to "en".
 */
package com.briratra;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class VoiceRoomServiceModule extends ReactContextBaseJavaModule {
    public static final String NAME = "VoiceRoomServiceModule";

    public VoiceRoomServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The service gets the React context as soon as the module is built, before any JavaScript
        // call arrives.
        VoiceRoomService.Companion.setReactContext(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public final void startRoom(String name, String locale) {
        // A null locale from JavaScript becomes "en".
        VoiceRoomService.Companion.start(getReactApplicationContext(), name, locale == null ? "en" : locale);
    }

    @ReactMethod
    public final void stopRoom() {
        VoiceRoomService.Companion.stop(getReactApplicationContext());
    }

    @ReactMethod
    public final void updateState(boolean muted) {
        VoiceRoomService.Companion.updateState(getReactApplicationContext(), muted);
    }

    @ReactMethod
    public final void markConnected() {
        VoiceRoomService.Companion.markConnected(getReactApplicationContext());
    }

    @ReactMethod
    public final void addListener(String eventName) {
    }

    @ReactMethod
    public final void removeListeners(int count) {
    }
}
