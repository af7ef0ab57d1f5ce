/*
 * Feeds FCM data messages to the app's messaging service and checks the incoming-call
 * notification, the pending call kept in encrypted prefs, and the cancel records. A call push
 * posts a CallStyle notification under callNotifId, with text taken from payload labels first,
 * then lang, then the device locale. A call_ended push removes the notification and blocks the
 * same callId for two minutes. Cancel timestamps are kept in obsidian_call_cancels, and call_ended
 * prunes entries older than ten minutes.
 */
package com.briratra

import android.app.Notification
import android.app.Person
import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Locale
import javax.imageio.ImageIO

class IncomingCallPushTest : AppTest() {
  private fun call(callId: String, vararg extra: Pair<String, String>) =
    push("type" to "call", "callId" to callId, "initiatorUsername" to "Alice", *extra)

  private fun end(callId: String) = push("type" to "call_ended", "callId" to callId)

  private fun posted(callId: String) = posted(IncomingCallNotificationModule.callNotifId(callId))

  /**
   * Reads pending_call from the encrypted prefs; the file name, master key scheme and both
   * encryption schemes must match the writer's, or the value cannot be decrypted. Returns the
   * stored JSON's callId, or null when nothing is stored.
   */
  private fun pendingCallId(): String? = EncryptedSharedPreferences.create(
    app, "RN_ENCRYPTED_STORAGE_SHARED_PREF",
    MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
  ).getString("pending_call", null)?.let { JSONObject(it).getString("callId") }

  @Test
  fun callPushPostsCallStyleSavesPendingCallAndRepostsWithRoundAvatar() {
    // A 100×60 PNG is served over a local HTTP server on a free port, because the avatar is
    // downloaded from senderAvatarUrl.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/avatar.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
    server.start()
    try {
      call("c1", "callType" to "video", "lang" to "en", "senderAvatarUrl" to "http://127.0.0.1:${server.address.port}/avatar.png")
      val first = posted("c1")!!
      assertEquals("Alice", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
      assertEquals("Incoming video call", text("c1"))
      assertTrue(labels("c1").containsAll(listOf("Mute", "I'll call back")))
      assertEquals(Notification.CATEGORY_CALL, first.category)
      assertEquals("c1", pendingCallId())

      var avatar: android.graphics.Bitmap? = null
      // The avatar arrives after the first post, so this polls up to 250 times at 20 ms intervals
      // (about 5 s), running the main looper each time, until the call person carries an icon.
      repeat(250) {
        if (avatar == null) {
          Thread.sleep(20)
          idle()
          avatar = posted("c1")!!.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person::class.java)?.icon?.bitmap
        }
      }
      // The repost uses the circular crop: the 100×60 image is cut to its centre square, and
      // min(100, 60) gives 60×60.
      assertEquals(60 to 60, avatar!!.width to avatar!!.height)
    } finally {
      server.stop(0)
    }
  }

  private val cancels get() = app.getSharedPreferences("obsidian_call_cancels", Context.MODE_PRIVATE)

  /**
   * Stores a cancel entry for callId with a timestamp millis in the past; commit writes
   * synchronously, so the next push already sees it.
   */
  private fun cancelledAgo(callId: String, millis: Long) =
    cancels.edit().putLong(callId, System.currentTimeMillis() - millis).commit()

  private fun labels(callId: String) = posted(callId)!!.labels()

  private fun text(callId: String) = posted(callId)!!.text()

  @Test
  fun callEndedCancelsTheCallAndALateCallPushForTwoMinutes() {
    call("c1")
    end("c1")
    assertNull(posted("c1"))
    assertNull(pendingCallId())
    // The same callId pushed right after call_ended is suppressed.
    call("c1")
    assertNull(posted("c1"))

    // 110 s ago is still inside the 120 s window, so the call stays blocked; 130 s is past it, so
    // the call posts again.
    cancelledAgo("c1", 110_000)
    call("c1")
    assertNull(posted("c1"))
    cancelledAgo("c1", 130_000)
    call("c1")
    assertNotNull(posted("c1"))
  }

  @Test
  fun cancelEntriesArePrunedAfterTenMinutes() {
    // 610 s is over the 600 s limit and 590 s is under it. The non-long junk entry is dropped too,
    // and the call_ended for new adds its own entry.
    cancelledAgo("old", 610_000)
    cancelledAgo("recent", 590_000)
    cancels.edit().putString("junk", "x").commit()
    end("new")
    assertEquals(setOf("recent", "new"), cancels.all.keys)
  }

  @Test
  fun callEndedForAnotherCallKeepsThePendingCall() {
    call("c1")
    // Ending a different callId must leave c1's notification and pending record alone.
    end("c2")
    assertEquals("c1", pendingCallId())
    assertNotNull(posted("c1"))
  }

  @Test
  fun callWithoutCallIdPostsNothing() {
    // Without a callId, no notification is posted and no pending call is saved.
    push("type" to "call", "initiatorUsername" to "Alice")
    assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isEmpty())
    assertNull(pendingCallId())
  }

  @Test
  fun labelsComeFromThePayloadThenLangThenDeviceLocale() {
    // Explicit muteLabel, callbackLabel and contentText from the payload win over lang.
    call("p", "muteLabel" to "Shh", "callbackLabel" to "Later", "contentText" to "Ring ring", "lang" to "ru")
    assertTrue(labels("p").containsAll(listOf("Shh", "Later")))
    assertEquals("Ring ring", text("p"))

    // lang is matched by its language part, so ru-RU selects the Russian strings; with no
    // callType, the audio-call text is shown.
    call("l", "lang" to "ru-RU")
    assertTrue(labels("l").containsAll(listOf("Без звука", "Перезвоню")))
    assertEquals("Входящий аудиозвонок", text("l"))

    // With no lang, the device locale decides; the default is saved and restored so other tests
    // keep their locale.
    val device = Locale.getDefault()
    try {
      Locale.setDefault(Locale("ru", "RU"))
      call("d", "callType" to "video")
      assertEquals("Входящий видеозвонок", text("d"))
      // An explicit lang still overrides a Russian device locale.
      call("e", "lang" to "en")
      assertTrue(labels("e").contains("Mute"))
    } finally {
      Locale.setDefault(device)
    }
  }
}
