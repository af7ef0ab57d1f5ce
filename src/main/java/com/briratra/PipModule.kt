/*
 * Exposes picture-in-picture controls to JavaScript and lets native code send PIP events back. The
 * constructor stores the React context in a companion field so the static emitters can reach the
 * JS event emitter. Events are dropped while there is no active React instance.
 */
package com.briratra

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * PipModule — RN bridge для управления режимом PIP из JS
 * и отправки PIP-событий обратно в JS.
 */
class PipModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    init {
        reactContextRef = reactContext
    }

    override fun getName() = "PipModule"

    @ReactMethod
    fun isPipSupported(promise: Promise) {
        promise.resolve(reactApplicationContext.packageManager.hasSystemFeature("android.software.picture_in_picture"))
    }

    @ReactMethod
    fun enterPip(promise: Promise) {
        // Resolves true or false and never rejects. It gives false when the current activity is
        // not a MainActivity or tryEnterPip throws, and otherwise whatever tryEnterPip returns.
        val activity = currentActivity as? MainActivity
        if (activity == null) {
            promise.resolve(false)
            return
        }
        try {
            promise.resolve(activity.tryEnterPip())
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun exitPip() {
        // Does nothing without a current activity. The mode check and moveTaskToBack run on the UI
        // thread, and outside PIP mode nothing happens.
        val activity = currentActivity ?: return
        activity.runOnUiThread {
            try {
                // Закрываем PIP-окно, уводя задачу в фон.
                if (activity.isInPictureInPictureMode) {
                    activity.moveTaskToBack(true)
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Empty stubs that the React Native event emitter on the JS side calls when listeners are
     * added or removed.
     */
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}

    @ReactMethod
    fun setShouldEnterPip(enable: Boolean) {
        // Only sets the flag on MainActivity; what happens on leave is decided there.
        MainActivity.shouldEnterPipOnLeave = enable
    }

    companion object {
        @Volatile var reactContextRef: ReactApplicationContext? = null

        fun emitExpand() = emitEvent("MainActivity.pipExpand", null)
        fun emitHangup() = emitEvent("MainActivity.pipHangup", null)
        fun onPipModeChanged(on: Boolean) = emitEvent("MainActivity.pipModeChanged", on)

        /**
         * Emits through the JS device event emitter. A missing context, an inactive instance or a
         * thrown error each drops the event, and only the last one logs a warning.
         */
        private fun emitEvent(name: String, payload: Any?) {
            try {
                val ctx = reactContextRef ?: return
                if (!ctx.hasActiveReactInstance()) return
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(name, payload)
            } catch (e: Throwable) {
                android.util.Log.w("PipModule", "emit $name failed: ${e.message}")
            }
        }
    }
}
