package com.briratra

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Native module "VoicePlayer". */
class VoicePlayerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "VoicePlayer"

  /**
   * Resolves the conversation and message that MainActivity stored from the voice nav extras, as
   * {convId, msgId}, or null when none is stored. The pair is removed, so JS gets it once.
   */
  @ReactMethod
  fun getPendingVoiceNav(promise: Promise) {
    val prefs = reactApplicationContext.getSharedPreferences("obsidian_native_state", Context.MODE_PRIVATE)
    val convId = prefs.getString("voice_nav_conv", null)
    val msgId = prefs.getString("voice_nav_msg", null)
    prefs.edit().remove("voice_nav_conv").remove("voice_nav_msg").apply()
    promise.resolve(
      if (convId == null || msgId == null) null
      else Arguments.createMap().apply {
        putString("convId", convId)
        putString("msgId", msgId)
      }
    )
  }
}
