/*
 * Checks the ongoing notifications of CallService (id 7777) and VoiceRoomService (id 7778) as JS
 * drives them through their modules. A module call only sends an intent to the service, and
 * deliver() then runs that intent's onStartCommand, so every change needs a deliver before the
 * notification is read. Buttons send PendingIntents back to the service, which emits an event to
 * the active React context and, for end or leave, stops itself. Labels follow the lang passed at
 * start.
 */
package com.briratra

import android.app.Notification
import android.app.Service
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class OngoingNotificationTest : AppTest() {
  private val callModule get() = module<CallServiceModule>("CallServiceModule")
  private val roomModule get() = module<VoiceRoomServiceModule>("VoiceRoomServiceModule")

  /** Runs the intent that was just sent to a service on it, as Android would. */
  private fun <T : Service> ServiceController<T>.deliver() = apply { withIntent(shadowOf(app).nextStartedService).startCommand(0, 0) }

  /**
   * Taps the titled action on notification id: the action's PendingIntent starts the service, and
   * deliver runs it.
   */
  private fun <T : Service> ServiceController<T>.press(id: Int, title: String) = apply {
    posted(id)!!.actions.first { it.title == title }.actionIntent.send()
    deliver()
  }

  /**
   * Creating the service does nothing on its own; the start intent sent by startCall or startRoom
   * is delivered right away.
   */
  private fun call() = Robolectric.buildService(CallService::class.java).create().deliver()
  private fun room() = Robolectric.buildService(VoiceRoomService::class.java).create().deliver()

  /**
   * Resource ids of the action icons, used to check that the mute button's icon changes with its
   * state.
   */
  private fun Notification.icons() = actions.map { it.getIcon().resId }
  private fun emitted() = react.emittedEvents.map { it.key }

  @Test
  fun ongoingCallNotificationFollowsJsAndItsButtonsReachJs() {
    callModule.startCall("Bob", null)
    val call = call()
    assertEquals("OBSIDIAN · Bob", posted(7777)!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Connecting…", posted(7777)!!.text())
    assertEquals(listOf("End call", "Mute", "Speaker"), posted(7777)!!.labels())

    callModule.markConnected()
    call.deliver()
    assertEquals("On call", posted(7777)!!.text())
    assertTrue(posted(7777)!!.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))

    // With both flags true, the text gains " · mic off", the mute and speaker buttons switch to
    // their undo labels, and the mute icon becomes ic_mic_on.
    callModule.updateState(true, true)
    call.deliver()
    assertEquals("On call · mic off", posted(7777)!!.text())
    assertEquals(listOf("End call", "Unmute", "Speaker off"), posted(7777)!!.labels())
    assertEquals(listOf(R.drawable.ic_call_decline, R.drawable.ic_mic_on, R.drawable.ic_call_speaker), posted(7777)!!.icons())

    // The toggles leave the service running; only End call stops it, after endRequested is
    // emitted.
    call.press(7777, "Unmute").press(7777, "Speaker off")
    assertFalse(shadowOf(call.get()).isStoppedBySelf)
    call.press(7777, "End call")
    assertEquals(listOf("CallService.muteToggle", "CallService.speakerToggle", "CallService.endRequested"), emitted())
    assertTrue(shadowOf(call.get()).isStoppedBySelf)

    // stopCall stops the service from outside, as recorded by nextStoppedService.
    callModule.stopCall()
    assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun callLabelsAreRussianForAnyRuLanguageAndAPlainStartResetsTheState() {
    // For calls, en-ru still selects Russian labels even though ru is its second part.
    callModule.startCall("Bob", "en-ru")
    val call = call()
    // The companion's updateState can also be called directly with a context.
    CallService.updateState(app, true, false)
    call.deliver()
    assertEquals(listOf("Завершить", "Включить микрофон", "Громкая связь"), posted(7777)!!.labels())

    // A second startCall while running resets what is shown: back to Connecting… and the initial
    // button labels.
    callModule.startCall("Eve", "en")
    call.deliver()
    assertEquals("Connecting…", posted(7777)!!.text())
    assertEquals(listOf("End call", "Mute", "Speaker"), posted(7777)!!.labels())
  }

  @Test
  fun anUpdateWithoutAnExtraKeepsTheCurrentValue() {
    callModule.startCall("Bob", "en")
    val call = call()
    callModule.updateState(true, true)
    call.deliver()
    // An ACTION_UPDATE_STATE intent with no extras changes nothing, so the labels stay as the last
    // update set them.
    app.startService(android.content.Intent(app, CallService::class.java).setAction(CallService.ACTION_UPDATE_STATE))
    call.deliver()
    assertEquals(listOf("End call", "Unmute", "Speaker off"), posted(7777)!!.labels())
  }

  @Test
  fun removingTheTaskEndsTheCallAndEventsWithoutActiveReactAreDropped() {
    callModule.startCall("Bob", "en")
    val call = call()
    // A bare ReactApplicationContext has no running JS, so the Mute event is dropped and never
    // recorded.
    CallService.setReactContext(ReactApplicationContext(app))
    call.press(7777, "Mute")
    CallService.setReactContext(react as ReactApplicationContext)
    // Removing the task emits endRequested and stops the service, just as End call does.
    call.get().onTaskRemoved(null)
    assertEquals(listOf("CallService.endRequested"), emitted())
    assertTrue(shadowOf(call.get()).isStoppedBySelf)
  }

  @Test
  fun voiceRoomNotificationFollowsJsAndItsButtonsReachJs() {
    roomModule.startRoom("Lobby", null)
    val room = room()
    assertEquals("OBSIDIAN · Lobby", posted(7778)!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("Connecting…", posted(7778)!!.text())
    assertEquals(listOf("Leave", "Mute"), posted(7778)!!.labels())

    roomModule.markConnected()
    room.deliver()
    assertEquals("In room", posted(7778)!!.text())
    assertTrue(posted(7778)!!.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))

    // Rooms take only the mute flag and show two buttons.
    roomModule.updateState(true)
    room.deliver()
    assertEquals("In room · mic off", posted(7778)!!.text())
    assertEquals(listOf(R.drawable.ic_call_decline, R.drawable.ic_mic_on), posted(7778)!!.icons())

    room.press(7778, "Unmute")
    assertFalse(shadowOf(room.get()).isStoppedBySelf)
    room.press(7778, "Leave")
    assertEquals(listOf("VoiceRoomService.muteToggle", "VoiceRoomService.leaveRequested"), emitted())
    assertTrue(shadowOf(room.get()).isStoppedBySelf)

    roomModule.stopRoom()
    assertEquals(VoiceRoomService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun roomLabelsAreRussianOnlyForARuPrefix() {
    roomModule.startRoom("Lobby", "ru-RU")
    val room = room()
    assertEquals(listOf("Выйти", "Без звука"), posted(7778)!!.labels())
    // For rooms, only a lang starting with ru selects Russian, so en-ru falls back to English.
    roomModule.startRoom("Lobby", "en-ru")
    room.deliver()
    assertEquals(listOf("Leave", "Mute"), posted(7778)!!.labels())
  }
}
