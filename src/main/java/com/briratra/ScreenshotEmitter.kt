/*
 * Reports two kinds of events to the React Native JavaScript layer through the device event
 * emitter: debounced screenshot notices and changes in a combined recording flag.
 * refreshRecordingState recomputes that flag from a scan of non-default displays and from an
 * audio-recording flag that a system callback keeps current. Own-call and own-recording markers
 * suppress those sources, and each marker is cleared only after a main-thread grace delay. All
 * state lives in this singleton's fields, and every setter ends by refreshing the flag. Events go
 * out only while a React instance is active.
 */
package com.briratra

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.util.Log
import android.view.Display
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object ScreenshotEmitter {
  /**
   * Read only by refreshRecordingState, where it is combined with && ahead of the display and
   * audio results.
   */
  private const val SCREEN_RECORD_DETECTION_ENABLED = false

  // Debounce: collapse repeated screenshot callbacks for a single capture.
  private const val SCREENSHOT_DEBOUNCE_MS = 2000L
  /**
   * Time of the last accepted screenshot. Starting at 0 lets the first call through, because now
   * minus 0 exceeds the 2000 ms window.
   */
  private val lastScreenshotTs = AtomicLong(0)

  fun emitScreenshot(context: Context, kind: String, blocked: Boolean = false) {
    val now = System.currentTimeMillis()
    val last = lastScreenshotTs.get()
    // Example: after a capture accepted at 10000, a callback at 11500 is dropped (1500 < 2000),
    // while one at 12100 is accepted.
    if (now - last < SCREENSHOT_DEBOUNCE_MS) return
    // If another thread stored a newer time between the read and this swap, this call drops out,
    // so two racing callbacks emit only once.
    if (!lastScreenshotTs.compareAndSet(last, now)) return

    // The timestamp has already advanced, so a screenshot dropped here for lack of an active React
    // instance still starts the debounce window.
    val reactContext = currentReactContext(context) ?: return
    val payload: WritableMap = Arguments.createMap().apply {
      putBoolean("blocked", blocked)
      putString("kind", kind)
    }
    try {
      // Emit failures are swallowed, so a screenshot callback does not throw into its caller.
      val emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      emitter.emit("screenshot_taken", payload)
    } catch (_: Throwable) {
      // ignore
    }
  }

  private val callGraceHandler = android.os.Handler(android.os.Looper.getMainLooper())
  private var callGraceRunnable: Runnable? = null

  /**
   * These markers are written by the setters and their grace runnables and read in
   * refreshRecordingState.
   */
  @Volatile private var externalAudioRecording: Boolean = false
  @Volatile private var callActive: Boolean = false
  @Volatile private var ownRecordingActive: Boolean = false
  /**
   * Last reported combined state. refreshRecordingState emits only when this value changes.
   */
  private val recordingActive = AtomicBoolean(false)

  // Own-recording marker with its own short grace period before it is cleared.
  private val ownRecGraceHandler = android.os.Handler(android.os.Looper.getMainLooper())
  private var ownRecGraceRunnable: Runnable? = null

  // Marks own recording as active; clearing is delayed by a grace period that a
  // new call to this method cancels.
  fun setOwnRecordingActive(active: Boolean, context: Context) {
    // Cancelling first keeps the flag true through a quick start, stop, start. For example, a stop
    // at t=0 schedules a clear for t=4 s, and a start at t=2 s removes that clear.
    ownRecGraceRunnable?.let { ownRecGraceHandler.removeCallbacks(it) }
    ownRecGraceRunnable = null
    if (active) {
      ownRecordingActive = true
      android.util.Log.d("ScreenshotEmitter", "setOwnRecordingActive=true")
      try { refreshRecordingState(context) } catch (_: Throwable) {}
      return
    }
    val runnable = Runnable {
      ownRecordingActive = false
      android.util.Log.d("ScreenshotEmitter", "setOwnRecordingActive=false (after grace)")
      try { refreshRecordingState(context) } catch (_: Throwable) {}
    }
    ownRecGraceRunnable = runnable
    // 4s grace on stop absorbs brief flickers.
    ownRecGraceHandler.postDelayed(runnable, 4_000)
    android.util.Log.d("ScreenshotEmitter", "setOwnRecordingActive=false scheduled (+4s grace)")
  }

  fun isRecordingActive(): Boolean = recordingActive.get()

  // Scan DisplayManager for non-default displays. Private or presentation displays
  // always count; otherwise displays named like known external outputs are skipped.
  @Suppress("DEPRECATION")
  private fun scanActiveRecording(context: Context): Boolean {
    return try {
      val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? android.hardware.display.DisplayManager
      val displays = displayManager?.displays ?: return false
      android.util.Log.d("ScreenshotEmitter", "scan: ${displays.size} displays")
      for (disp in displays) {
        // The built-in screen is skipped, so it never counts as a recording target.
        if (disp.displayId == android.view.Display.DEFAULT_DISPLAY) continue
        @Suppress("DEPRECATION")
        val flags = disp.flags
        @Suppress("DEPRECATION")
        val name = disp.name ?: ""
        val nameLower = name.lowercase()
        @Suppress("DEPRECATION")
        android.util.Log.d("ScreenshotEmitter", "  display id=${disp.displayId} name='${disp.name}' flags=0x${flags.toString(16)} state=${disp.state}")
        if ((flags and Display.FLAG_PRIVATE) != 0) return true
        if ((flags and Display.FLAG_PRESENTATION) != 0) return true
        // Known external outputs (by name) are not treated as recording.
        val isExternalOutput = nameLower.contains("hdmi") || nameLower.contains("wifi") ||
          nameLower.contains("cast") || nameLower.contains("miracast") ||
          nameLower.contains("chromecast") || nameLower.contains("dock") || nameLower.contains("dex")
        // Example: a display named 'HDMI Screen' without the private or presentation flag is
        // skipped, but an unnamed one is read as an empty name and returns true.
        if (!isExternalOutput) return true
      }
      false
    } catch (e: Throwable) {
      android.util.Log.w("ScreenshotEmitter", "scanActiveRecording failed", e)
      false
    }
  }

  // Tracks audio recordings started by other apps.
  private var audioManager: AudioManager? = null
  private var audioCallback: AudioManager.AudioRecordingCallback? = null

  // A recording counts as external when it belongs to another uid (API 29+) or,
  // failing that, to another package.
  internal fun hasExternalRecording(context: Context, configs: List<AudioRecordingConfiguration>): Boolean {
    if (configs.isEmpty()) return false
    val myUid = android.os.Process.myUid()
    for (config in configs) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
          // The uid is read by reflection. A null result or a failed lookup falls through to the
          // package-name check below.
          val uid = config.javaClass.getMethod("getClientUid").invoke(config) as? Int
          if (uid != null && uid == myUid) continue
          if (uid != null) return true
        } catch (_: Throwable) {}
      }
      val packageName = try {
        config.javaClass.getMethod("getClientPackageName").invoke(config) as? String
      } catch (_: Throwable) { null }
      // A null or failed package lookup never equals the own package, so such a config counts as
      // external.
      if (packageName == context.packageName) continue
      return true
    }
    return false
  }

  fun registerAudioRecordingCallback(context: Context) {
    // Repeat calls do nothing. audioCallback is set only after registration succeeds, so a failed
    // attempt can be retried.
    if (audioCallback != null) return
    try {
      val am = context.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager ?: return
      val myPid = android.os.Process.myPid()
      val cb = object : android.media.AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: MutableList<android.media.AudioRecordingConfiguration>) {
          super.onRecordingConfigChanged(configs)
          // Classify via the shared helper.
          val hasExternal = hasExternalRecording(context, configs)
          externalAudioRecording = hasExternal
          android.util.Log.d("ScreenshotEmitter", "AudioRecording configs=${configs.size} external=$hasExternal")
          refreshRecordingState(context)
        }
      }
      am.registerAudioRecordingCallback(cb, android.os.Handler(android.os.Looper.getMainLooper()))
      // Initial-sync via activeRecordingConfigurations
      val active: List<AudioRecordingConfiguration> = try {
        am.activeRecordingConfigurations
      } catch (_: Throwable) {
        emptyList()
      }
      // An empty or failed snapshot leaves the previous flag unchanged. The initial value is not
      // passed through refreshRecordingState, so no event goes out until a later refresh.
      if (active.isNotEmpty()) {
        externalAudioRecording = hasExternalRecording(context, active)
        android.util.Log.d("ScreenshotEmitter", "AudioRecording initial configs=${active.size} external=$externalAudioRecording")
      }
      audioCallback = cb
      audioManager = am
    } catch (e: Throwable) {
      android.util.Log.w("ScreenshotEmitter", "registerAudioRecordingCallback failed", e)
    }
  }

  // Marks an own call as active. Clearing waits for a 6s grace period; a new
  // call to this method cancels a pending clear.
  fun setCallActive(active: Boolean, context: Context) {
    // Uses the same cancel-then-set pattern as setOwnRecordingActive, with a 6 s delay instead of
    // 4 s.
    callGraceRunnable?.let { callGraceHandler.removeCallbacks(it) }
    callGraceRunnable = null
    if (active) {
      callActive = true
      android.util.Log.d("ScreenshotEmitter", "setCallActive=true")
      try { refreshRecordingState(context) } catch (_: Throwable) {}
      return
    }
    val runnable = Runnable {
      callActive = false
      android.util.Log.d("ScreenshotEmitter", "setCallActive=false (after grace)")
      try { refreshRecordingState(context) } catch (_: Throwable) {}
    }
    callGraceRunnable = runnable
    callGraceHandler.postDelayed(runnable, 6_000)
    android.util.Log.d("ScreenshotEmitter", "setCallActive=false scheduled (+6s grace)")
  }

  fun unregisterAudioRecordingCallback() {
    try {
      // With nothing registered this returns from the whole method, so the fields below are not
      // reset. After a failed unregister they are still reset.
      val cb = audioCallback ?: return
      audioManager?.unregisterAudioRecordingCallback(cb)
    } catch (_: Throwable) {
    }
    audioCallback = null
    audioManager = null
    externalAudioRecording = false
  }

  fun refreshRecordingState(context: Context) {
    // Own recording suppresses both sources, while an active call suppresses only the audio
    // source.
    val display = scanActiveRecording(context) && !ownRecordingActive
    val external = externalAudioRecording && !callActive && !ownRecordingActive
    // Detection is gated by SCREEN_RECORD_DETECTION_ENABLED; while it is off the
    // state is always reported as inactive.
    val active = SCREEN_RECORD_DETECTION_ENABLED && (display || external)
    Log.d("ScreenshotEmitter", "refreshRecordingState display=$display audio=$external → active=$active")
    // getAndSet returns the old value, and an equal value means no change and no event. With the
    // gate off, both the new value and the initial value are false, so the method returns here.
    if (recordingActive.getAndSet(active) == active) return
    val reactContext = currentReactContext(context) ?: return
    val payload: WritableMap = Arguments.createMap().apply { putBoolean("active", active) }
    try {
      val emitter = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      emitter.emit("recording_state", payload)
    } catch (_: Throwable) {
    }
  }

  private fun currentReactContext(context: Context): ReactContext? {
    val app = context.applicationContext as? ReactApplication ?: return null
    var rc: ReactContext? = null
    // Tries reactHost first and then falls back to reactNativeHost's instance manager. Exceptions
    // from either lookup are ignored.
    try { rc = app.reactHost?.currentReactContext } catch (_: Throwable) {}
    if (rc == null) {
      try { rc = app.reactNativeHost.reactInstanceManager.currentReactContext } catch (_: Throwable) {}
    }
    // A context without an active instance is treated as absent, so events are skipped, not
    // queued.
    if (rc != null && rc.hasActiveReactInstance()) return rc
    return null
  }
}
