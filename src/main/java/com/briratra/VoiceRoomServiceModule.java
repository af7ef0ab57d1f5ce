package com.briratra;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * JS bridge to VoiceRoomService; every method passes straight through to its Companion with this
 * context.
 */
public final class VoiceRoomServiceModule extends ReactContextBaseJavaModule {
    public static final String NAME = "VoiceRoomServiceModule";

    public VoiceRoomServiceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The service companion gets the context when the module is built, before any JS call.
        VoiceRoomService.Companion.setReactContext(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public final void startRoom(String name, String locale) {
        VoiceRoomService.Companion companion = VoiceRoomService.Companion;
        ReactApplicationContext context = getReactApplicationContext();
        // A null locale from JS falls back to "en".
        companion.start(context, name, locale == null ? "en" : locale);
    }

    @ReactMethod
    public final void stopRoom() {
        VoiceRoomService.Companion companion = VoiceRoomService.Companion;
        ReactApplicationContext context = getReactApplicationContext();
        companion.stop(context);
    }

    @ReactMethod
    public final void updateState(boolean mic) {
        VoiceRoomService.Companion companion = VoiceRoomService.Companion;
        ReactApplicationContext context = getReactApplicationContext();
        companion.updateState(context, mic);
    }

    @ReactMethod
    public final void markConnected() {
        VoiceRoomService.Companion companion = VoiceRoomService.Companion;
        ReactApplicationContext context = getReactApplicationContext();
        companion.markConnected(context);
    }

    /**
     * No-op so the JS NativeEventEmitter can call it without errors.
     */
    @ReactMethod
    public final void addListener(String eventName) {
    }

    @ReactMethod
    public final void removeListeners(int count) {
    }
}
