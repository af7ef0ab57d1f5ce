package com.briratra

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Native module "IncomingCallNotification". Its companion posts and cancels the incoming-call
 * CallStyle notification for ObsidianFcmService; its methods hand JS what MainActivity stored for
 * replay in the "obsidian_native_state" prefs, once.
 */
class IncomingCallNotificationModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  init {
    CallActionReceiver.reactContext = reactContext
  }

  override fun getName() = "IncomingCallNotification"

  /** Resolves the stored "act|callId|millis" call action, or null, and removes it. */
  @ReactMethod
  fun getPendingCallAction(promise: Promise) {
    promise.resolve(takeState("pending_call_action"))
  }

  /** Resolves the stored "convId|millis" conversation tap, or null, and removes it. */
  @ReactMethod
  fun getPendingConvTap(promise: Promise) {
    promise.resolve(takeState("pending_conv_tap"))
  }

  private fun takeState(key: String): String? {
    val prefs = reactApplicationContext.getSharedPreferences("obsidian_native_state", Context.MODE_PRIVATE)
    return prefs.getString(key, null)?.also { prefs.edit().remove(key).apply() }
  }

  companion object {
    private const val CHANNEL_ID = "obsidian_incoming_call"

    /** Stable per callId, and never CallService's 7777 or VoiceRoomService's 7778. */
    @JvmStatic
    fun callNotifId(callId: String): Int = (callId.hashCode() and 0x0FFFFFFF) + 10_000

    /**
     * Posts the incoming-call notification under callNotifId(callId). Each action opens MainActivity
     * with callAction and callId; callback also carries the conversation to open.
     */
    fun showCallStyle(
      context: Context,
      callId: String,
      name: String,
      callType: String,
      avatar: Bitmap?,
      conversationId: String?,
      muteLabel: String,
      callbackLabel: String,
      shareGroupKey: Boolean,
      avatarUrl: String?,
      contentText: String,
      accountUserId: String?,
    ) {
      val channel = NotificationChannel(CHANNEL_ID, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH)
      val manager = NotificationManagerCompat.from(context)
      manager.createNotificationChannel(channel)
      val notifId = callNotifId(callId)

      // The intent's action keeps each button's PendingIntent apart; the request code keeps calls apart.
      fun open(callAction: String?): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
          action = "com.briratra.INCOMING_CALL." + (callAction ?: "open")
          flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
          if (callAction != null) {
            putExtra("callAction", callAction)
            putExtra("callId", callId)
            putExtra("avatarUrl", avatarUrl)
            putExtra("accountUserId", accountUserId)
            if (callAction == "callback") putExtra("conversationId", conversationId)
          }
        }
        return PendingIntent.getActivity(
          context, notifId, intent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      }

      val openApp = open(null)
      val caller = Person.Builder()
        .setName(name)
        .setImportant(true)
        .apply { if (avatar != null) setIcon(IconCompat.createWithBitmap(avatar)) }
        .build()
      val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setColor(ContextCompat.getColor(context, R.color.notification_color))
        .setContentTitle(name)
        .setContentText(contentText)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setContentIntent(openApp)
        .setFullScreenIntent(openApp, true)
        .setStyle(
          NotificationCompat.CallStyle.forIncomingCall(caller, open("decline"), open("answer"))
            .setIsVideo(callType == "video")
        )
        // CallStyle keeps one plain action beside answer and decline; contextual ones are all kept.
        .addAction(contextual(R.drawable.ic_call_mute, muteLabel, open("mute")))
        .addAction(contextual(R.drawable.ic_call_callback, callbackLabel, open("callback")))
      if (avatar != null) builder.setLargeIcon(avatar)
      if (!shareGroupKey) builder.setGroup("incoming_call_$callId")
      manager.notify(notifId, builder.build())
    }

    private fun contextual(icon: Int, title: String, intent: PendingIntent) =
      NotificationCompat.Action.Builder(icon, title, intent).setContextual(true).build()

    fun cancelCallStyle(context: Context, callId: String) {
      NotificationManagerCompat.from(context).cancel(callNotifId(callId))
    }

    /** Downloads the image once into the cache dir; later calls decode the cached file. Null on any failure. */
    fun loadBitmapCached(context: Context, url: String): Bitmap? = try {
      val file = File(context.cacheDir, "call_avatar_" + Integer.toHexString(url.hashCode()))
      if (!file.exists()) {
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { resp ->
          if (!resp.isSuccessful) throw java.io.IOException("HTTP ${resp.code}")
          file.writeBytes(resp.body!!.bytes())
        }
      }
      BitmapFactory.decodeFile(file.path) ?: run { file.delete(); null }
    } catch (_: Throwable) {
      null
    }

    /** The centre square of the bitmap, cut to a circle. */
    fun makeCircularBitmap(bitmap: Bitmap): Bitmap? = try {
      val size = minOf(bitmap.width, bitmap.height)
      val left = (bitmap.width - size) / 2
      val top = (bitmap.height - size) / 2
      val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(out)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG)
      canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
      paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
      canvas.drawBitmap(bitmap, Rect(left, top, left + size, top + size), Rect(0, 0, size, size), paint)
      out
    } catch (_: Throwable) {
      null
    }
  }
}
