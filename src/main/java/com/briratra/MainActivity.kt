/*
 * Hosts the React Native UI and bridges platform events into it. Launch and new intents are
 * scanned for voice-navigation, call-action and conversation-tap extras, which are written to a
 * private SharedPreferences file for later replay; the last two are also emitted straight to JS
 * when a React instance is active. While the activity is resumed, a display listener and, on API
 * 34+, a screen-capture callback feed ScreenshotEmitter, and onPause removes both.
 * Picture-in-picture is entered on user leave when the shared shouldEnterPipOnLeave flag is set,
 * and the receiver for the PiP Expand and End buttons exists only while the window is in PiP.
 */
package com.briratra

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.view.WindowManager

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule

class MainActivity : ReactActivity() {

  companion object {
    /**
     * Broadcast actions behind the PiP Expand and End buttons; the receiver built in
     * registerPipReceiver filters on exactly these two.
     */
    const val ACTION_PIP_HANGUP = "com.briratra.PIP_HANGUP"
    const val ACTION_PIP_EXPAND = "com.briratra.PIP_EXPAND"
    /**
     * Request codes passed to PendingIntent.getBroadcast for the two PiP actions.
     */
    const val REQ_HANGUP = 1001
    const val REQ_EXPAND = 1002
    @Volatile var shouldEnterPipOnLeave: Boolean = false
  }

  /**
   * Non-null only while the PiP action receiver is registered, so the null check stops a second
   * registration.
   */
  private var pipReceiver: BroadcastReceiver? = null
  /**
   * Holds whatever the helper's register returns, typed Any; non-null only while registered on API
   * 34+.
   */
  private var screenCaptureCallback: Any? = null
  private var displayManager: DisplayManager? = null
  /**
   * Non-null only while registered; displayManager keeps the service so unregister uses the same
   * instance.
   */
  private var displayListener: DisplayManager.DisplayListener? = null

  override fun getMainComponentName(): String = "BriraTra"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(
      this,
      mainComponentName,
      DefaultNewArchitectureEntryPoint.fabricEnabled
    )

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Each capture step returns early when its extras are absent, so one intent can trigger any
    // subset of the three.
    captureVoiceNavExtras(intent)
    captureCallAction(intent)
    captureConvTap(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent runs first so getIntent later returns this intent, the one the capture steps strip
    // of consumed extras.
    setIntent(intent)
    captureVoiceNavExtras(intent)
    captureCallAction(intent)
    captureConvTap(intent)
  }

  private fun captureVoiceNavExtras(i: Intent) {
    val convId = i.getStringExtra("obsidian.voice.nav.convId")
    val msgId = i.getStringExtra("obsidian.voice.nav.msgId")
    // Both ids must be non-empty, otherwise nothing is written and earlier values stay. The extras
    // are not removed, so the same intent delivered again writes them again.
    if (!convId.isNullOrEmpty() && !msgId.isNullOrEmpty()) {
      getSharedPreferences("obsidian_native_state", Context.MODE_PRIVATE)
        .edit()
        .putString("voice_nav_conv", convId)
        .putString("voice_nav_msg", msgId)
        .apply()
    }
  }

  /** Stores the call action and callId from the intent in SharedPreferences
      (pending_call_action) for later replay, dismisses the incoming-call
      notification and emits IncomingCallAction to JS when React is active. */
  private fun captureCallAction(i: Intent) {
    // Both extras must be non-null and non-empty; e.g. callAction present but callId missing
    // returns before any side effect.
    val act = i.getStringExtra("callAction") ?: return
    val callId = i.getStringExtra("callId") ?: return
    if (act.isEmpty() || callId.isEmpty()) return
    android.util.Log.d("MainActivity", "captureCallAction act=$act callId=$callId")

    // Show over the lock screen and turn the screen on (API 27+).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      try {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
      } catch (_: Throwable) {}
    }

    // Value format is action|callId|epochMillis. It is written before the direct emit and never
    // cleared here, so it stays even when JS also gets the event, and a later call action
    // overwrites it.
    getSharedPreferences("obsidian_native_state", Context.MODE_PRIVATE)
      .edit()
      .putString("pending_call_action", "$act|$callId|${System.currentTimeMillis()}")
      .apply()

    // Dismiss the incoming-call notification.
    try {
      // The id comes from callId through IncomingCallNotificationModule.callNotifId, so it matches
      // only if the same function produced the posted notification's id.
      NotificationManagerCompat.from(this).cancel(IncomingCallNotificationModule.callNotifId(callId))
    } catch (_: Throwable) {}

    // Consume so a recreate doesn't re-trigger.
    i.removeExtra("callAction"); i.removeExtra("callId")

    // Direct JS emit when React is active.
    try {
      val ctx = CallActionReceiver.reactContext
      // With no active React instance the emit is skipped, and only the stored copy remains.
      if (ctx != null && ctx.hasActiveReactInstance()) {
        val params = Arguments.createMap()
        params.putString("action", act)
        params.putString("callId", callId)
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("IncomingCallAction", params)
      }
    } catch (e: Throwable) {
      android.util.Log.e("MainActivity", "emit IncomingCallAction failed", e)
    }
  }

  /**
   * Stashes the tapped conversationId in SharedPreferences (replay) AND emits
   * a NotificationConvTap JS event when React is active.
   */
  private fun captureConvTap(i: Intent) {
    val convId = i.getStringExtra("conversationId") ?: return
    if (convId.isEmpty()) return
    // Unlike the call action, the stored copy is removed once the direct emit succeeds.
    i.removeExtra("conversationId") // one-shot; don't re-trigger on config change
    val prefs = getSharedPreferences("obsidian_native_state", Context.MODE_PRIVATE)
    // Written as conversationId|epochMillis before the emit, so a skipped or failed emit still
    // leaves it for replay.
    prefs.edit().putString("pending_conv_tap", "$convId|${System.currentTimeMillis()}").apply()
    try {
      val reactContext = CallActionReceiver.reactContext
      if (reactContext != null && reactContext.hasActiveReactInstance()) {
        val params = Arguments.createMap().apply { putString("conversationId", convId) }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("NotificationConvTap", params)
        // Delivered directly — clear the replay copy.
        prefs.edit().remove("pending_conv_tap").apply()
      }
    } catch (e: Throwable) {
      android.util.Log.e("MainActivity", "emit NotificationConvTap failed", e)
    }
  }

  override fun onResume() {
    super.onResume()
    // Refresh recording state even where the capture callback isn't available.
    registerScreenCaptureCallbackIfNeeded()
    // Both are added here and removed in onPause, so they report only while the activity is in the
    // foreground; the IfNeeded guards prevent duplicate registration.
    registerDisplayListenerIfNeeded()
    ScreenshotEmitter.refreshRecordingState(this)
  }

  override fun onPause() {
    super.onPause()
    unregisterScreenCaptureCallbackSafe()
    unregisterDisplayListenerSafe()
  }

  override fun onDestroy() {
    // The PiP receiver cannot follow onPause because the activity is paused while in PiP;
    // releasing it here covers the case where PiP never ended.
    unregisterPipReceiver()
    super.onDestroy()
  }



  private fun registerDisplayListenerIfNeeded() {
    if (displayListener != null) return
    // Returns without registering if the service is missing or not a DisplayManager.
    val dm = getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return
    displayManager = dm
    val listener = object : DisplayManager.DisplayListener {
      override fun onDisplayAdded(displayId: Int) {
        android.util.Log.d("MainActivity", "onDisplayAdded id=$displayId")
        // Recording or mirroring can add a virtual display.
        ScreenshotEmitter.refreshRecordingState(this@MainActivity)
      }
      override fun onDisplayRemoved(displayId: Int) {
        android.util.Log.d("MainActivity", "onDisplayRemoved id=$displayId")
        ScreenshotEmitter.refreshRecordingState(this@MainActivity)
      }
      override fun onDisplayChanged(displayId: Int) {
        android.util.Log.d("MainActivity", "onDisplayChanged id=$displayId")
        ScreenshotEmitter.refreshRecordingState(this@MainActivity)
      }
    }
    try {
      // A null handler delivers callbacks on the calling thread's looper, here the main thread.
      // displayListener is set only after success, so a failure is retried on the next onResume.
      dm.registerDisplayListener(listener, null)
      displayListener = listener
    } catch (_: Throwable) {}
  }

  private fun unregisterDisplayListenerSafe() {
    val listener = displayListener ?: return
    try {
      displayManager?.unregisterDisplayListener(listener)
    } catch (_: Throwable) {}
    // Cleared even when unregister throws, so the next onResume registers a fresh listener.
    displayListener = null
  }

  private fun registerScreenCaptureCallbackIfNeeded() {
    // The screen-capture callback exists only on API 34 (UPSIDE_DOWN_CAKE) and newer.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    if (screenCaptureCallback != null) return

    try {
      // Callback construction lives in the helper.
      screenCaptureCallback = ScreenCaptureCallbackHelper.INSTANCE.register(this) {
        // FLAG_SECURE is read at capture time, so it reflects setSecureScreen and the PiP paths
        // that clear the flag.
        val secure = (window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0
        ScreenshotEmitter.emitScreenshot(this@MainActivity, "screenshot", secure)
      }
    } catch (_: Throwable) {
      // Never crash the app.
      screenCaptureCallback = null
    }
  }

  private fun unregisterScreenCaptureCallbackSafe() {
    // Same guard as registration, so older platforms never reach the helper.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    val cb = screenCaptureCallback ?: return
    try {
      ScreenCaptureCallbackHelper.INSTANCE.unregister(this, cb)
    } catch (_: Throwable) {
    } finally {
      // The finally block clears the field even when unregister throws.
      screenCaptureCallback = null
    }
  }

  fun setSecureScreen(secure: Boolean) {
    // Window flags are changed on the UI thread, so the change is posted; this lets callers invoke
    // it from any thread.
    runOnUiThread {
      if (secure) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
      else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
  }

  private fun buildPipParams(): PictureInPictureParams {
    val builder = PictureInPictureParams.Builder()
      .setAspectRatio(Rational(9, 16))
    try {
      // From API 31 a PendingIntent must state mutability, here FLAG_IMMUTABLE. setPackage makes
      // the broadcast explicit to this app, so the non-exported receiver can still get it.
      val expandIntent = PendingIntent.getBroadcast(
        this, REQ_EXPAND,
        Intent(ACTION_PIP_EXPAND).setPackage(packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val hangupIntent = PendingIntent.getBroadcast(
        this, REQ_HANGUP,
        Intent(ACTION_PIP_HANGUP).setPackage(packageName),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val expandAction = RemoteAction(
        Icon.createWithResource(this, R.drawable.ic_pip_expand),
        "Expand", "Open call", expandIntent,
      )
      val hangupAction = RemoteAction(
        Icon.createWithResource(this, R.drawable.ic_call_decline),
        "End", "End call", hangupIntent,
      )
      // List order is button order. If any step above throws, the params are still built but have
      // no actions.
      builder.setActions(listOf(expandAction, hangupAction))
    } catch (e: Exception) {
      android.util.Log.w("PiP", "buildPipParams actions failed: ${e.message}")
    }
    return builder.build()
  }

  override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    android.util.Log.d("PiP", "onUserLeaveHint shouldEnter=$shouldEnterPipOnLeave sdk=${Build.VERSION.SDK_INT}")
    // onUserLeaveHint fires when the user leaves via Home or recents, not via back, so PiP is
    // tried only then and only when the flag is set.
    if (shouldEnterPipOnLeave) tryEnterPip()
  }

  fun tryEnterPip(): Boolean {
    var clearedSecure = false
    try {
      // FLAG_SECURE is cleared before entering PiP and is not restored here; clearedSecure only
      // feeds the log.
      window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
      clearedSecure = true
    } catch (_: Throwable) {}

    return try {
      // Returns the platform's result. Any exception, e.g. IllegalStateException where PiP is
      // unavailable, yields false.
      val entered = enterPictureInPictureMode(buildPipParams())
      android.util.Log.d("PiP", "enterPictureInPictureMode -> $entered (secureCleared=$clearedSecure)")
      entered
    } catch (e: Exception) {
      android.util.Log.w("PiP", "tryEnterPip failed: ${e.message}")
      false
    }
  }

  private fun registerPipReceiver() {
    if (pipReceiver != null) return
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(ctx: Context, intent: Intent?) {
        when (intent?.action) {
          ACTION_PIP_HANGUP -> PipModule.emitHangup()
          ACTION_PIP_EXPAND -> {
            // Expand both notifies JS and brings this activity forward. REORDER_TO_FRONT with
            // SINGLE_TOP reuses the existing instance rather than creating a new one.
            PipModule.emitExpand()
            try {
              val launch = Intent(this@MainActivity, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP
              }
              startActivity(launch)
            } catch (_: Exception) {}
          }
        }
      }
    }
    val filter = IntentFilter().apply {
      addAction(ACTION_PIP_HANGUP)
      addAction(ACTION_PIP_EXPAND)
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the exported state can be passed, and NOT_EXPORTED keeps out broadcasts from
        // other apps; older versions use the two-argument overload.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        registerReceiver(receiver, filter)
      }
      // Assigned only after registration succeeds, so a failed attempt is retried on the next PiP
      // entry.
      pipReceiver = receiver
    } catch (e: Exception) { android.util.Log.w("PiP", "registerReceiver failed: ${e.message}") }
  }

  private fun unregisterPipReceiver() {
    val r = pipReceiver ?: return
    try { unregisterReceiver(r) } catch (_: Exception) {}
    // Cleared even if unregister throws, so the next PiP entry registers again.
    pipReceiver = null
  }

  override fun onPictureInPictureModeChanged(inPip: Boolean, newConfig: Configuration) {
    super.onPictureInPictureModeChanged(inPip, newConfig)
    // JS hears about every PiP change before the receiver is registered or released.
    PipModule.onPipModeChanged(inPip)
    if (inPip) {
      // FLAG_SECURE is cleared again here, which covers PiP entries that did not go through
      // tryEnterPip.
      try { window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) } catch (_: Throwable) {}
      // tryEnterPip always adds the actions, so their receiver is registered on every entry.
      // Leaving PiP always unregisters it.
      registerPipReceiver()
      if (shouldEnterPipOnLeave) {
        // The actions are set again only when PiP follows the leave flag.
        try { setPictureInPictureParams(buildPipParams()) } catch (_: Exception) {}
      }
    } else {
      // Releasing on exit pairs with registration on entry, so at most one receiver is registered
      // at a time.
      unregisterPipReceiver()
    }
  }
}
