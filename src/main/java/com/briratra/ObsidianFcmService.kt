/*
 * Receives FCM data messages and turns call pushes into an incoming-call notification plus a saved
 * pending call, and call-ended pushes into a cancellation. onMessageReceived dispatches on the
 * type field to handleCall or handleCallEnded. The two paths share two stores: a plain preferences
 * file of cancelled callIds with their timestamps, and an encrypted preferences file holding one
 * pending_call JSON entry. An end message may arrive before its call message, so handleCallEnded
 * records the cancel first and handleCall checks it before doing anything else. The notification
 * is posted at once without an avatar, then posted again from a background thread once the avatar
 * bitmap is loaded.
 */
package com.briratra

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import java.util.Locale

/**
 * FCM entry point for call pushes.
 *
 * `call` messages post a CallStyle notification and persist the pending call,
 * unless the app is RESUMED (then the socket-based overlay handles it) or the
 * call was already cancelled. `call_ended` messages cancel the notification
 * and drop the matching pending call.
 */
class ObsidianFcmService : FirebaseMessagingService() {

    /**
     * Builds the master key and opens the encrypted preferences again on every call. Any failure
     * is logged and yields null, so the ?. chains in the callers skip the read or write.
     */
    private fun encryptedPrefs(): SharedPreferences? {
        return try {
            val masterKey = MasterKey.Builder(applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                applicationContext,
                "RN_ENCRYPTED_STORAGE_SHARED_PREF",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Throwable) {
            Log.e(TAG, "open encrypted prefs failed", e)
            null
        }
    }

    /**
     * Build the CallStyle notification and persist the pending call.
     *
     * Skipped when the callId was already cancelled (out-of-order FCM) or
     * when the app is in the foreground (RESUMED).
     */
    private fun handleCall(data: Map<String, String>) {
        // A call without a callId is dropped, because both the cancel check and the pending entry
        // are keyed by it.
        val callId = data["callId"] ?: run {
            Log.w(TAG, "call message without callId, skipping")
            return
        }
        if (wasCallCancelled(callId)) {
            Log.d(TAG, "callId=$callId already cancelled (out-of-order FCM), skipping CallStyle")
            return
        }

        // The lifecycle state is read on the main thread while this worker waits up to 200 ms for
        // it. If the latch times out, holder.resumed is read as it stands, and it stays false
        // unless the posted block has already run. Any exception also gives false, so in doubt the
        // notification is shown.
        val isForeground = try {
            val latch = java.util.concurrent.CountDownLatch(1)
            val holder = object { var resumed = false }
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                holder.resumed = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                latch.countDown()
            }
            latch.await(200, java.util.concurrent.TimeUnit.MILLISECONDS)
            holder.resumed
        } catch (_: Throwable) { false }

        if (isForeground) {
            Log.d(TAG, "app foreground (RESUMED), skipping CallStyle for callId=$callId — overlay will render via socket")
            return
        }

        // The name falls back through three keys. For example, a payload with only title=Alice
        // gives Alice, and with none of the keys the name is Unknown.
        val initiatorUsername = data["initiatorUsername"]
            ?: data["senderUsername"]
            ?: data["title"]
            ?: "Unknown"
        val callType = data["callType"] ?: "audio"
        val senderAvatarUrl = data["senderAvatarUrl"]?.takeIf { it.isNotEmpty() }
        val conversationId = data["conversationId"]?.takeIf { it.isNotEmpty() }

        Log.d(TAG, "handleCall: callId=$callId name=$initiatorUsername initiatorId=${data["initiatorId"]} avatarUrl=$senderAvatarUrl")

        // Labels come from the payload when present; otherwise a Russian or
        // English fallback is chosen from `lang` or the device locale.
        val isRu = when (val lang = data["lang"]?.takeIf { it.isNotEmpty() }) {
            // Example: lang=ru-RU gives isRu true. With lang absent or empty and a device language
            // of en, it gives false.
            null -> Locale.getDefault().language.contains("ru")
            else -> lang.contains("ru")
        }
        val muteLabel = data["muteLabel"]?.takeIf { it.isNotEmpty() }
            ?: if (isRu) "Без звука" else "Mute"
        val callbackLabel = data["callbackLabel"]?.takeIf { it.isNotEmpty() }
            ?: if (isRu) "Перезвоню" else "I'll call back"
        // The text prefers contentText, then body, and empty strings count as absent. Only
        // callType video selects the video wording; any other value, including a missing one
        // defaulted to audio, gives the audio text.
        val contentText = data["contentText"]?.takeIf { it.isNotEmpty() }
            ?: data["body"]?.takeIf { it.isNotEmpty() }
            ?: if (isRu) {
                if (callType == "video") "Входящий видеозвонок" else "Входящий аудиозвонок"
            } else {
                if (callType == "video") "Incoming video call" else "Incoming audio call"
            }

        // Persist the pending call.
        val pending = JSONObject().apply {
            put("callId", callId)
            put("callType", callType)
            // Missing optional fields are stored as empty strings rather than omitted, so every
            // key is present in the saved JSON. savedAt is in epoch milliseconds.
            put("conversationId", conversationId ?: "")
            put("initiatorId", data["initiatorId"] ?: "")
            put("initiatorUsername", initiatorUsername)
            put("senderAvatarUrl", senderAvatarUrl ?: "")
            put("accountUserId", data["accountUserId"] ?: "")
            put("savedAt", System.currentTimeMillis())
        }.toString()
        // This is saved before the notification is posted. When the prefs open, savePendingCall
        // uses commit, so the write finishes synchronously first.
        savePendingCall(pending)

        val accountUserId = data["accountUserId"]?.takeIf { it.isNotEmpty() }

        // Post CallStyle immediately, without the avatar.
        try {
            // A failure here is only logged. The pending call stays saved and the avatar update
            // below still runs.
            IncomingCallNotificationModule.showCallStyle(
                applicationContext, callId, initiatorUsername, callType, null,
                conversationId, muteLabel, callbackLabel,
                shareGroupKey = false, avatarUrl = senderAvatarUrl, contentText = contentText,
                accountUserId = accountUserId,
            )
            Log.d(TAG, "CallStyle posted for callId=$callId avatar=${senderAvatarUrl != null}")
        } catch (e: Throwable) {
            Log.e(TAG, "showCallStyle failed", e)
        }

        // Fetch avatar in background and update CallStyle when ready.
        if (senderAvatarUrl != null) {
            // The bitmap is loaded and made circular off the main thread, then showCallStyle runs
            // again on the main thread with the same callId and the bitmap. If loading or rounding
            // gives null, the first notification stays without an avatar.
            Thread {
                try {
                    val raw = IncomingCallNotificationModule.loadBitmapCached(
                        applicationContext, senderAvatarUrl,
                    )
                    val circle = raw?.let { IncomingCallNotificationModule.makeCircularBitmap(it) }
                    if (circle != null) {
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            IncomingCallNotificationModule.showCallStyle(
                                applicationContext, callId, initiatorUsername, callType,
                                circle, conversationId, muteLabel, callbackLabel,
                                shareGroupKey = false, avatarUrl = senderAvatarUrl,
                                contentText = contentText,
                                accountUserId = accountUserId,
                            )
                        }
                        Log.d(TAG, "CallStyle updated with avatar for callId=$callId")
                    } else {
                        Log.w(TAG, "avatar bitmap null/round failed for $senderAvatarUrl")
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "avatar fetch failed", e)
                }
            }.start()
        }
    }

    private fun cancelPrefs() =
        applicationContext.getSharedPreferences("obsidian_call_cancels", Context.MODE_PRIVATE)

    /**
     * Writes the cancel time for callId and, in the same edit, prunes entries older than ttl. For
     * example, with now = 1,000,000 ms, an entry stamped 300,000 is removed because it is 700,000
     * ms old, while one stamped 500,000 is kept. Values that are not Long are read as 0 and so are
     * pruned.
     */
    private fun markCallCancelled(callId: String) {
        try {
            val prefs = cancelPrefs()
            val now = System.currentTimeMillis()
            val ttl = 600_000L // keep entries for 10 min
            prefs.edit().apply {
                prefs.all.entries.forEach { (k, v) ->
                    if ((v as? Long ?: 0L) < now - ttl) remove(k)
                }
            }.putLong(callId, now).apply()
        } catch (_: Throwable) {}
    }

    /**
     * Example: a cancel stamped 90 s ago gives true and suppresses the call push. One stamped 150
     * s ago gives false, even though the entry stays stored until pruning at 10 minutes. An absent
     * key reads as 0 and gives false.
     */
    private fun wasCallCancelled(callId: String): Boolean {
        return try {
            val ts = cancelPrefs().getLong(callId, 0L)
            // A cancel counts for 2 minutes.
            ts > 0 && (System.currentTimeMillis() - ts) < 120_000L
        } catch (_: Throwable) { false }
    }

    private fun handleCallEnded(data: Map<String, String>) {
        // An end push without a callId is ignored.
        val callId = data["callId"] ?: return
        // Mark cancelled FIRST so any out-of-order `call` FCM for this callId
        // won't resurrect a notification. Write is async (apply) — the read
        // in handleCall() uses the same process so ordering is preserved.
        markCallCancelled(callId)
        IncomingCallNotificationModule.cancelCallStyle(applicationContext, callId)
        // Remove matching pending call.
        try {
            val json = readEncryptedString("pending_call")
            // The pending entry is removed only when its callId matches, so ending one call leaves
            // a newer pending call in place. Unparsable JSON or prefs errors are swallowed.
            if (json != null && JSONObject(json).optString("callId") == callId) {
                removeEncryptedString("pending_call")
            }
        } catch (_: Throwable) {}
    }

    private fun savePendingCall(json: String) {
        try {
            encryptedPrefs()?.edit()?.putString("pending_call", json)?.commit()
        } catch (e: Throwable) {
            Log.e(TAG, "save pending_call failed", e)
        }
    }

    /**
     * Returns null both when the key is absent and when the encrypted prefs cannot be opened.
     */
    private fun readEncryptedString(key: String): String? {
        return encryptedPrefs()?.getString(key, null)
    }

    private fun removeEncryptedString(key: String) {
        try {
            encryptedPrefs()?.edit()?.remove(key)?.apply()
        } catch (_: Throwable) {}
    }

    /**
     * Dispatch uses only the data field type. Messages with any other or no type are logged and
     * ignored.
     */
    override fun onMessageReceived(rm: RemoteMessage) {
        val data = rm.data
        val type = data["type"]
        Log.d(TAG, "onMessageReceived type=$type from=${rm.from}")
        when (type) {
            "call" -> handleCall(data)
            "call_ended" -> handleCallEnded(data)
            else -> {}
        }
    }

    companion object {
        private const val TAG = "ObsidianFcm"
    }
}
