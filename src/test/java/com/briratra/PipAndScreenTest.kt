/*
 * Exercises PipModule, ScreenshotPreventModule and VoiceProcessingModule against MainActivity.
 * Picture-in-picture needs the system feature and a live activity. With shouldEnterPip set,
 * leaving the app enters PiP, and the expand and hangup broadcasts become JS events; expand also
 * brings the task to the front. Window flags and audio effects are read back from the Robolectric
 * shadows.
 */
package com.briratra

import android.app.PendingIntent
import android.content.Intent
import android.content.res.Configuration
import android.media.audiofx.AudioEffect
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioEffect
import java.util.UUID

class PipAndScreenTest : AppTest() {
  private val pip get() = module<PipModule>("PipModule")

  /**
   * FLAG_NO_CREATE returns only an existing PendingIntent, so the !! also asserts that one is
   * already registered for this action and request code.
   */
  private fun pipAction(action: String, requestCode: Int) = PendingIntent.getBroadcast(
    app, requestCode, Intent(action).setPackage(app.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)!!

  @Test
  fun leavingWithTheFlagEntersPipAndItsActionsReachJs() {
    shadowOf(app.packageManager).setSystemFeature("android.software.picture_in_picture", true)
    assertEquals(true, js(pip::isPipSupported))
    pip.setShouldEnterPip(true)
    val activity = main.get()
    // userLeaving triggers the leave hint, which enters PiP because the flag is set; the
    // mode-change callback is then called directly to raise pipModeChanged.
    main.userLeaving()
    assertTrue(activity.isInPictureInPictureMode)
    activity.onPictureInPictureModeChanged(true, Configuration())

    pipAction(MainActivity.ACTION_PIP_EXPAND, MainActivity.REQ_EXPAND).send()
    pipAction(MainActivity.ACTION_PIP_HANGUP, MainActivity.REQ_HANGUP).send()
    idle()
    val front = shadowOf(activity).nextStartedActivity
    // Expand brings the existing activity to the front instead of starting a new one.
    assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP, front.flags)

    // exitPip moves the task to the back. The hangup sent after leaving PiP adds no event, so the
    // expected list ends with pipModeChanged false.
    pip.exitPip()
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    activity.onPictureInPictureModeChanged(false, Configuration())
    pipAction(MainActivity.ACTION_PIP_HANGUP, MainActivity.REQ_HANGUP).send()
    idle()
    assertEquals(
      listOf("MainActivity.pipModeChanged" to true, "MainActivity.pipExpand" to null,
        "MainActivity.pipHangup" to null, "MainActivity.pipModeChanged" to false),
      react.emittedEvents.map { it.key to it.value })
  }

  @Test
  fun pipNeedsTheFeatureAndAnActivity() {
    // Without the feature, isPipSupported is false, and a false flag keeps userLeaving from
    // entering PiP, yet enterPip still resolves true while an activity exists.
    assertEquals(false, js(pip::isPipSupported))
    pip.setShouldEnterPip(false)
    main.userLeaving()
    assertFalse(main.get().isInPictureInPictureMode)
    assertEquals(true, js(pip::enterPip))
    main.get().onPictureInPictureModeChanged(true, Configuration())
    pipAction(MainActivity.ACTION_PIP_HANGUP, MainActivity.REQ_HANGUP).send()
    idle()
    assertEquals(listOf("MainActivity.pipModeChanged" to true, "MainActivity.pipHangup" to null),
      react.emittedEvents.map { it.key to it.value })
    // After destroy there is no activity, so enterPip resolves false.
    main.pause().stop().destroy()
    assertEquals(false, js(pip::enterPip))
  }

  @Test
  fun secureScreenAndKeepOnSetAndClearTheWindowFlags() {
    val guard = module<ScreenshotPreventModule>("ScreenshotPrevent")
    fun flags() = main.get().window.attributes.flags
    // Each flag is set and cleared independently of the other.
    guard.enabled(true)
    guard.setKeepScreenOn(true)
    assertEquals(WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
      flags() and (WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
    guard.enabled(false)
    assertEquals(0, flags() and WindowManager.LayoutParams.FLAG_SECURE)
    guard.setKeepScreenOn(false)
    assertEquals(0, flags() and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  @Test
  fun voiceProcessingReportsEnablesAndReleasesTheDeviceEffects() {
    val voice = module<VoiceProcessingModule>("VoiceProcessing")
    // Only an AEC descriptor is registered, so the report shows aec true and the other two false,
    // and enable(7, ...) resolves the same map.
    ShadowAudioEffect.addEffect(AudioEffect.Descriptor(
      AudioEffect.EFFECT_TYPE_AEC.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "aec", "device"))
    val offered = mapOf("aec" to true, "ns" to false, "agc" to false)
    assertEquals(offered, js(voice::checkAvailability))
    assertEquals(offered, js { voice.enable(7, it) })
    assertEquals(true, js(voice::disable))
  }
}
