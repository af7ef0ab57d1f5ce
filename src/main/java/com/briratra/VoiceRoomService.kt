/*
 * Runs a foreground service that keeps an ongoing notification with Leave and Mute buttons while a
 * voice room is active. The companion helpers send Intents to the service, and onStartCommand
 * handles each one by its action. An Intent with no recognised action starts the room: it resets
 * the state and calls startForeground. The update and connect actions change the shared fields
 * roomName, lang, isMuted, isConnected and connectedAt, then rebuild the notification under the
 * same ID. The Leave and Mute buttons send Intents back to the service, which passes them to JS as
 * events through the static reactContext.
 */
package com.briratra

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * VoiceRoomService — foreground-сервис для активной групповой голосовой
 * комнаты. Показывает постоянное уведомление с кнопками «Mute» и «Leave».
 *
 * Команды (через ACTION в Intent):
 *   - ACTION_UPDATE_STATE  { muted: Boolean }  → перерисовать уведомление
 *   - ACTION_MARK_CONNECTED                     → отметить подключение и перерисовать уведомление
 *   - ACTION_LEAVE                              → отправить JS event «leaveRequested»
 *   - ACTION_MUTE_TOGGLE                        → отправить JS event «muteToggle»
 */
class VoiceRoomService : Service() {

  companion object {
    const val CHANNEL_ID = "obsidian_voiceroom_active"
    const val NOTIFICATION_ID = 7778

    const val ACTION_LEAVE = "com.briratra.VR_LEAVE"
    const val ACTION_MUTE_TOGGLE = "com.briratra.VR_MUTE_TOGGLE"
    const val ACTION_UPDATE_STATE = "com.briratra.VR_UPDATE_STATE"
    const val ACTION_MARK_CONNECTED = "com.briratra.VR_MARK_CONNECTED"

    const val EXTRA_MUTED = "muted"

    /**
     * Ссылка на ReactApplicationContext для отправки событий в JS.
     */
    @JvmStatic
    var reactContext: ReactApplicationContext? = null

    /**
     * Sends no action, so onStartCommand takes its start path, which calls startForeground as
     * startForegroundService requires.
     */
    fun start(context: Context, name: String, lang: String = "en") {
      val intent = Intent(context, VoiceRoomService::class.java).apply {
        putExtra("name", name)
        putExtra("lang", lang)
      }
      context.startForegroundService(intent)
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, VoiceRoomService::class.java))
    }

    fun markConnected(context: Context) {
      val intent = Intent(context, VoiceRoomService::class.java).apply {
        action = ACTION_MARK_CONNECTED
      }
      // Any Throwable from startService is swallowed, so the caller never sees a failure and the
      // notification keeps its previous state.
      try { context.startService(intent) } catch (_: Throwable) {}
    }

    fun updateState(context: Context, muted: Boolean) {
      val intent = Intent(context, VoiceRoomService::class.java).apply {
        action = ACTION_UPDATE_STATE
        putExtra(EXTRA_MUTED, muted)
      }
      try { context.startService(intent) } catch (_: Throwable) {}
    }
  }

  private var roomName: String = ""
  private var lang: String = "en"
  private var isMuted: Boolean = false
  /**
   * Wall-clock millis set by ACTION_MARK_CONNECTED and used as the chronometer base. Every start
   * resets it to 0.
   */
  private var connectedAt: Long = 0L
  private var isConnected: Boolean = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null Intent or an unknown action skips this block and goes to the start path.
    when (intent?.action) {
      ACTION_LEAVE -> {
        emitEvent("VoiceRoomService.leaveRequested", null)
        stopSelf()
        return START_NOT_STICKY
      }
      ACTION_MUTE_TOGGLE -> {
        emitEvent("VoiceRoomService.muteToggle", null)
        return START_NOT_STICKY
      }
      ACTION_UPDATE_STATE -> {
        // Uses the current isMuted as the default, so an Intent without the extra leaves the state
        // unchanged.
        isMuted = intent.getBooleanExtra(EXTRA_MUTED, isMuted)
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding
        // a second one.
        nm.notify(NOTIFICATION_ID, buildNotification())
        return START_NOT_STICKY
      }
      ACTION_MARK_CONNECTED -> {
        connectedAt = System.currentTimeMillis()
        isConnected = true
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification())
        return START_NOT_STICKY
      }
    }

    // Старт сервиса с заголовком комнаты и языком для локализации
    roomName = intent?.getStringExtra("name") ?: "Voice room"
    lang = intent?.getStringExtra("lang") ?: "en"
    connectedAt = 0L        // при каждом новом start сбрасываем — вызов buildNotification
    isConnected = false     // ещё не подключены
    isMuted = false

    val notification = buildNotification()
    // startForeground shows the rebuilt notification, whose state was reset to connecting and
    // unmuted.
    startForeground(NOTIFICATION_ID, notification)

    // START_NOT_STICKY means the system will not recreate the service after killing it, so a
    // restart needs a new start call.
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
    // При свайпе из Recents просим JS выйти из комнаты и останавливаем сервис.
    emitEvent("VoiceRoomService.leaveRequested", null)
    stopSelf()
  }

  private fun buildNotification(): Notification {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    // Tapping the notification body opens the app's launch activity.
    val contentPending = PendingIntent.getActivity(
      this, 0, launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // This PendingIntent is both the Leave button and the delete intent, so removing the
    // notification also goes through ACTION_LEAVE.
    val leavePending = PendingIntent.getService(
      this, 1,
      Intent(this, VoiceRoomService::class.java).apply { action = ACTION_LEAVE },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val mutePending = PendingIntent.getService(
      this, 2,
      Intent(this, VoiceRoomService::class.java).apply { action = ACTION_MUTE_TOGGLE },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val accentColor = ContextCompat.getColor(this, R.color.notification_color)
    // The icon shows what the button will do: when muted it shows the mic-on icon for unmuting.
    val muteIconRes = if (isMuted) R.drawable.ic_mic_on else R.drawable.ic_call_mute

    // Локализация: простая 2-языковая заглушка (только en/ru, без пакета стрингов)
    val isRu = lang.startsWith("ru")
    val leaveLabel = if (isRu) "Выйти" else "Leave"
    val muteLabel = if (isMuted) {
      if (isRu) "Включить микрофон" else "Unmute"
    } else {
      if (isRu) "Без звука" else "Mute"
    }
    // The not-connected case is checked first. For example, isConnected=false with isMuted=true
    // gives "Connecting…", not the mic-off text.
    val contentText = when {
      !isConnected -> if (isRu) "Соединение…" else "Connecting…"
      isMuted      -> if (isRu) "В комнате · микрофон выключен" else "In room · mic off"
      else         -> if (isRu) "В комнате" else "In room"
    }

    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_notification)
      .setColor(accentColor)
      .setContentTitle("OBSIDIAN · $roomName")
      .setContentText(contentText)
      .setOngoing(true)
      .setContentIntent(contentPending)
      .setDeleteIntent(leavePending)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setSilent(true)
      .setUsesChronometer(isConnected)
      .setWhen(if (isConnected) connectedAt else System.currentTimeMillis())
      .setShowWhen(isConnected)
      .addAction(R.drawable.ic_call_decline, leaveLabel, leavePending)
      .addAction(muteIconRes, muteLabel, mutePending)
      .build()
  }

  private fun createChannel() {
    // The channel uses low importance with sound, vibration and badge turned off. The notification
    // itself is also set to silent.
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Голосовая комната",
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = "Показывается во время групповой голосовой комнаты"
      setShowBadge(false)
      setSound(null, null)
      enableVibration(false)
    }
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(channel)
  }

  private fun emitEvent(eventName: String, data: Any?) {
    // Используем сохранённый ReactApplicationContext; каждый вызов
    // защищён try/catch(Throwable).
    try {
      // With no stored context or no active React instance, the event is dropped without being
      // queued or retried.
      val ctx: ReactContext = reactContext ?: return
      if (!ctx.hasActiveReactInstance()) return
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, data)
    } catch (e: Throwable) {
      Log.e("VoiceRoomService", "emit $eventName error", e)
    }
  }
}
