/*
 * Runs a foreground service that keeps an ongoing call notification on screen and passes its
 * button taps to the React Native JavaScript side as device events. The companion helpers send
 * intents into onStartCommand. An intent with no action resets the call state and calls
 * startForeground. Action intents update the mute and speaker flags, switch the notification to
 * connected, or forward taps. The instance fields hold the call state, and buildNotification reads
 * them on every rebuild. Events reach JavaScript only after setReactContext has supplied a context
 * with an active React instance.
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
import com.facebook.react.modules.core.DeviceEventManagerModule

class CallService : Service() {

    companion object {
        const val CHANNEL_ID = "obsidian_call_active"
        const val NOTIFICATION_ID = 7777

        const val ACTION_STOP = "com.briratra.STOP_CALL"
        const val ACTION_UPDATE_STATE = "com.briratra.ACTIVE_UPDATE_STATE"
        const val ACTION_MARK_CONNECTED = "com.briratra.ACTIVE_MARK_CONNECTED"
        const val ACTION_MUTE_TOGGLE = "com.briratra.ACTIVE_MUTE_TOGGLE"
        const val ACTION_SPEAKER_TOGGLE = "com.briratra.ACTIVE_SPEAKER_TOGGLE"

        const val EXTRA_MUTED = "muted"
        const val EXTRA_SPEAKER = "speaker"

        /**
         * Held statically so that code which does not create the service can hand over the bridge
         * context; every service instance shares it, and it outlives any one instance.
         */
        private var reactContext: ReactApplicationContext? = null

        @JvmStatic
        fun setReactContext(ctx: ReactApplicationContext?) {
            reactContext = ctx
        }

        @JvmStatic
        fun getReactContext(): ReactApplicationContext? = reactContext

        /**
         * Uses startForegroundService, so onStartCommand must reach startForeground quickly; the
         * intent has no action, so it falls through to the reset branch.
         */
        fun start(context: Context, name: String, lang: String = "en") {
            val intent = Intent(context, CallService::class.java)
            intent.putExtra("name", name)
            intent.putExtra("lang", lang)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }

        /**
         * On newer Android, startService can throw while the app is in the background; the
         * exception is swallowed, so that update is lost and the caller is not told.
         */
        fun updateState(context: Context, muted: Boolean, speaker: Boolean) {
            val intent = Intent(context, CallService::class.java)
            intent.action = ACTION_UPDATE_STATE
            intent.putExtra(EXTRA_MUTED, muted)
            intent.putExtra(EXTRA_SPEAKER, speaker)
            try {
                context.startService(intent)
            } catch (_: Throwable) {
            }
        }

        fun markConnected(context: Context) {
            val intent = Intent(context, CallService::class.java)
            intent.action = ACTION_MARK_CONNECTED
            try {
                context.startService(intent)
            } catch (_: Throwable) {
            }
        }
    }

    private var callerName = ""
    /**
     * Epoch milliseconds recorded by ACTION_MARK_CONNECTED; it serves as the chronometer base only
     * while isConnected is true.
     */
    private var callStartTime = 0L
    private var isConnected = false
    private var isMuted = false
    private var isSpeakerOn = false
    private var lang = "en"

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it, and each action branch returns early.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                emitEvent("CallService.endRequested", null)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_UPDATE_STATE -> {
                // The current value is the default, so an intent that carries only one extra
                // changes only that flag.
                isMuted = intent.getBooleanExtra(EXTRA_MUTED, isMuted)
                isSpeakerOn = intent.getBooleanExtra(EXTRA_SPEAKER, isSpeakerOn)
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(NOTIFICATION_ID, buildNotification())
                return START_NOT_STICKY
            }
            ACTION_MARK_CONNECTED -> {
                // Switch the notification from "Connecting…" to the live call view
                // with a running timer.
                callStartTime = System.currentTimeMillis()
                // Both fields are set before the rebuild below, so the first connected
                // notification already counts from callStartTime.
                isConnected = true
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(NOTIFICATION_ID, buildNotification())
                return START_NOT_STICKY
            }
            // Mute and speaker taps change no state here; the label and icon change only when
            // JavaScript calls updateState back with the new flags.
            ACTION_MUTE_TOGGLE -> {
                emitEvent("CallService.muteToggle", null)
                return START_NOT_STICKY
            }
            ACTION_SPEAKER_TOGGLE -> {
                emitEvent("CallService.speakerToggle", null)
                return START_NOT_STICKY
            }
        }

        // Reached by start() or by any intent whose action is null or unrecognised; it resets all
        // state, so a second start during a call shows Connecting again under the new name.
        callerName = intent?.getStringExtra("name") ?: "Call"
        lang = intent?.getStringExtra("lang") ?: "en"
        callStartTime = 0L
        isConnected = false
        isMuted = false
        isSpeakerOn = false
        startForeground(NOTIFICATION_ID, buildNotification())
        return START_NOT_STICKY
    }

    /**
     * Removing the app's task asks JavaScript to end the call before the service stops; the event
     * is dropped if no React instance is active.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        emitEvent("CallService.endRequested", null)
        stopSelf()
    }

    private fun buildNotification(): Notification {
        // Uses contains, so both "ru" and "ru-RU" select the Russian labels; any other value,
        // including an empty one, gives English.
        val isRu = lang.contains("ru")
        val endLabel = if (isRu) "Завершить" else "End call"
        val muteLabel = if (isMuted) (if (isRu) "Включить микрофон" else "Unmute") else (if (isRu) "Без звука" else "Mute")
        val speakerLabel = if (isSpeakerOn) (if (isRu) "Отключить громкую" else "Speaker off") else (if (isRu) "Громкая связь" else "Speaker")

        // Each PendingIntent has its own request code, 0 to 3, so rebuilding the notification
        // keeps four separate entries, and FLAG_UPDATE_CURRENT refreshes them in place.
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)
        val openPending = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The same stop PendingIntent serves as the End action and as the delete intent, so
        // dismissing the notification also ends the call.
        val stopIntent = Intent(this, CallService::class.java).apply { action = ACTION_STOP }
        val stopPending = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val muteIntent = Intent(this, CallService::class.java).apply { action = ACTION_MUTE_TOGGLE }
        val mutePending = PendingIntent.getService(
            this, 2, muteIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val speakerIntent = Intent(this, CallService::class.java).apply { action = ACTION_SPEAKER_TOGGLE }
        val speakerPending = PendingIntent.getService(
            this, 3, speakerIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Not being connected is checked first, so the mute state never shows while connecting;
        // for example isConnected true, isMuted true and lang "en" give "On call · mic off".
        val statusText = when {
            !isConnected -> if (isRu) "Соединение…" else "Connecting…"
            isRu && isMuted -> "В разговоре · микрофон выключен"
            isRu -> "В разговоре"
            isMuted -> "On call · mic off"
            else -> "On call"
        }

        val accent = ContextCompat.getColor(this, R.color.notification_color)
        // The icon and the label above both come from the same flag; for example muted pairs
        // ic_mic_on with "Unmute".
        val muteIcon = if (isMuted) R.drawable.ic_mic_on else R.drawable.ic_call_mute
        val speakerIcon = if (isSpeakerOn) R.drawable.ic_call_speaker else R.drawable.ic_call_speaker_off

        // Before the call connects, when is set to the current time and hidden; once connected,
        // the chronometer counts up from callStartTime.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(accent)
            .setContentTitle("OBSIDIAN · $callerName")
            .setContentText(statusText)
            .setOngoing(true)
            .setContentIntent(openPending)
            .setDeleteIntent(stopPending)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSilent(true)
            .setUsesChronometer(isConnected)
            .setWhen(if (isConnected) callStartTime else System.currentTimeMillis())
            .setShowWhen(isConnected)
            .addAction(R.drawable.ic_call_decline, endLabel, stopPending)
            .addAction(muteIcon, muteLabel, mutePending)
            .addAction(speakerIcon, speakerLabel, speakerPending)

        return builder.build()
    }

    /**
     * Called from onCreate, so the channel exists before any notification is posted; creating a
     * channel that already exists has no effect, and low importance with no sound or vibration
     * keeps it quiet.
     */
    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Активный звонок",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Показывается во время активного звонка"
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * The event is sent only while a React instance is active; otherwise it is dropped without
     * logging, and bridge exceptions are logged so they do not crash the service.
     */
    private fun emitEvent(eventName: String, params: Any?) {
        try {
            val ctx = getReactContext()
            if (ctx != null && ctx.hasActiveReactInstance()) {
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit(eventName, params)
            }
        } catch (e: Throwable) {
            Log.e("CallService", "emit $eventName error", e)
        }
    }
}
