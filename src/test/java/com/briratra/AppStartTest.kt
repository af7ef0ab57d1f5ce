/*
 * Checks that launching the app builds the React host with each local native module, in this exact
 * order, and makes the launched MainActivity its current activity.
 */
package com.briratra

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class AppStartTest : AppTest() {
  @Test
  fun launcherStartsReactHostWithEveryLocalModule() {
    assertEquals(
      listOf("ScreenshotPrevent", "VoiceProcessing", "CallServiceModule", "VoiceRoomServiceModule", "PipModule",
        "VoicePlayer", "IncomingCallNotification", "SendQueue", "FileOpener", "OemBoot"),
      react.nativeModules.map { it.name })
    assertSame(main.get(), react.currentActivity)
  }
}
