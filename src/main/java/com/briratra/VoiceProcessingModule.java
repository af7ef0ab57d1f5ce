/*
 * Attaches the platform echo canceler and noise suppressor to an audio session id given by
 * JavaScript. It then reports which effects actually ended up enabled. The effect objects are kept
 * in fields, freed by release before each enable and on disable, so at most one set is held at a
 * time.
 */
package com.briratra;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public final class VoiceProcessingModule extends ReactContextBaseJavaModule {
    private AcousticEchoCanceler aec;
    private NoiseSuppressor ns;
    private AutomaticGainControl agc;

    public VoiceProcessingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "VoiceProcessing";
    }

    @ReactMethod
    public final void checkAvailability(Promise promise) {
        WritableMap out = Arguments.createMap();
        // Reports device support only. An effect can still fail to attach to a particular session.
        out.putBoolean("aec", AcousticEchoCanceler.isAvailable());
        out.putBoolean("ns", NoiseSuppressor.isAvailable());
        out.putBoolean("agc", AutomaticGainControl.isAvailable());
        promise.resolve(out);
    }

    @ReactMethod
    public final void enable(int audioSessionId, Promise promise) {
        try {
            // Effects from any earlier session are freed first, so calling enable twice does not
            // keep two sets alive.
            release();
            WritableMap out = Arguments.createMap();

            if (AcousticEchoCanceler.isAvailable()) {
                // create returns null when the effect cannot be made for this session, and that is
                // then reported as false.
                aec = AcousticEchoCanceler.create(audioSessionId);
                if (aec != null) {
                    aec.setEnabled(true);
                }
                // The flag is read back after setEnabled, so a device that refuses to enable the
                // effect reports false.
                out.putBoolean("aec", aec != null && aec.getEnabled());
            } else {
                out.putBoolean("aec", false);
            }

            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(audioSessionId);
                if (ns != null) {
                    ns.setEnabled(true);
                }
                out.putBoolean("ns", ns != null && ns.getEnabled());
            } else {
                out.putBoolean("ns", false);
            }

            out.putBoolean("agc", false);

            promise.resolve(out);
        } catch (Throwable t) {
            // A failure partway through leaves any effect already created held in its field until
            // the next enable or disable.
            promise.reject("VP_ENABLE_ERROR", t.getMessage(), t);
        }
    }

    @ReactMethod
    public final void disable(Promise promise) {
        release();
        if (promise != null) {
            promise.resolve(true);
        }
    }

    /**
     * Each effect is released in its own try so one failure doesn't skip the others. The fields
     * are then cleared in every case.
     */
    private final void release() {
        try {
            AudioEffect aec = this.aec;
            if (aec != null) {
                aec.release();
            }
        } catch (Throwable ignored) {
        }
        try {
            AudioEffect ns = this.ns;
            if (ns != null) {
                ns.release();
            }
        } catch (Throwable ignored) {
        }
        try {
            AudioEffect agc = this.agc;
            if (agc != null) {
                agc.release();
            }
        } catch (Throwable ignored) {
        }
        this.aec = null;
        this.ns = null;
        this.agc = null;
    }
}
