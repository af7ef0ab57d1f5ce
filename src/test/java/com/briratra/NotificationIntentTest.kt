/*
 * Follows taps on the incoming-call notification, and other MainActivity intents, through to JS.
 * An answer is emitted as IncomingCallAction and also stored for getPendingCallAction. A
 * conversation tap is emitted when a React context is set, and is stored only when none is set.
 * Each getter hands a stored value back once. An empty callAction or callId, or a voice nav pair
 * missing an id, stores nothing.
 */
package com.briratra

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationIntentTest : AppTest() {
  private val calls get() = module<IncomingCallNotificationModule>("IncomingCallNotification")

  private fun incomingCall(callId: String): Notification {
    push("type" to "call", "callId" to callId, "initiatorUsername" to "Alice", "conversationId" to "conv1")
    return posted(IncomingCallNotificationModule.callNotifId(callId))!!
  }

  /** Fires a PendingIntent as Android does, and returns the activity intent it started. */
  private fun fire(pendingIntent: PendingIntent): Intent {
    // nextStartedActivity pops the activity start that Robolectric recorded for the sent
    // PendingIntent.
    pendingIntent.send()
    return shadowOf(app).nextStartedActivity
  }

  @Test
  fun answerFromTheNotificationReachesTheRunningActivityAndJsOnce() {
    val answer = incomingCall("c1").extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
    // newIntent models the tap reaching the already running single-top activity.
    main.newIntent(fire(answer))

    // Answering cancels the notification, emits exactly one event, clears callAction from the
    // activity's intent, and leaves an "answer|c1|millis" record that can be read only once.
    assertNull(posted(IncomingCallNotificationModule.callNotifId("c1")))
    assertEquals(listOf(mapOf("action" to "answer", "callId" to "c1")), events("IncomingCallAction"))
    assertNull(main.get().intent.getStringExtra("callAction"))
    assertTrue((js(calls::getPendingCallAction) as String).startsWith("answer|c1|"))
    assertNull(js(calls::getPendingCallAction))
  }

  @Test
  fun callbackLaunchesTheActivityWithTheCallActionAndConversation() {
    val callback = incomingCall("c2").actions.first { it.title == "I'll call back" }.actionIntent
    // A fresh activity launched with the callback intent covers the cold start; only the callback
    // action carries conversationId.
    Robolectric.buildActivity(MainActivity::class.java, fire(callback)).setup()

    assertEquals(listOf(mapOf("action" to "callback", "callId" to "c2")), events("IncomingCallAction"))
    assertEquals(listOf(mapOf("conversationId" to "conv1")), events("NotificationConvTap"))
    // The tap was delivered as an event, so nothing is left for the getter.
    assertNull(js(calls::getPendingConvTap))
  }

  @Test
  fun emptyCallActionOrCallIdIsIgnored() {
    main.newIntent(Intent(app, MainActivity::class.java).putExtra("callAction", "").putExtra("callId", "c3"))
    main.newIntent(Intent(app, MainActivity::class.java).putExtra("callAction", "answer").putExtra("callId", ""))
    assertTrue(events("IncomingCallAction").isEmpty())
    assertNull(js(calls::getPendingCallAction))
  }

  @Test
  fun conversationTapIsKeptForJsWhileReactIsInactive() {
    // With no React context the tap can only be stored, so no NotificationConvTap event is
    // emitted.
    CallActionReceiver.reactContext = null
    main.newIntent(Intent(app, MainActivity::class.java).putExtra("conversationId", "conv9"))
    assertTrue(events("NotificationConvTap").isEmpty())
    assertTrue((js(calls::getPendingConvTap) as String).startsWith("conv9|"))
    assertNull(js(calls::getPendingConvTap))
  }

  @Test
  fun voiceNavPairIsStoredOnlyWhenBothIdsAreGivenAndReadOnce() {
    val voice = module<VoicePlayerModule>("VoicePlayer")
    // An empty msgId counts as missing, so the pair is not stored and the getter resolves null.
    main.newIntent(Intent(app, MainActivity::class.java)
      .putExtra("obsidian.voice.nav.convId", "conv4").putExtra("obsidian.voice.nav.msgId", ""))
    assertNull(js(voice::getPendingVoiceNav))

    main.newIntent(Intent(app, MainActivity::class.java)
      .putExtra("obsidian.voice.nav.convId", "conv4").putExtra("obsidian.voice.nav.msgId", "m7"))
    assertEquals(mapOf("convId" to "conv4", "msgId" to "m7"), js(voice::getPendingVoiceNav))
    assertNull(js(voice::getPendingVoiceNav))
  }
}
