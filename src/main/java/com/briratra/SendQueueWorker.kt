package com.briratra

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

// Drains the native send queue stored in MMKV, posting each item with the token
// from the auth-cache MMKV entry.
//
// Per-item semantics:
//   • success → append {tempId, serverId, created_at} to the sent list
//   • 4xx → drop item permanently
//   • 5xx → keep item in the queue
//   • network error → keep item and the rest in the queue, signal retry
//
// Stops sending on the first network error; the remaining items stay queued.
class SendQueueWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    /**
     * MMKV store IDs and keys must match the ones the JS side writes.
     */
    companion object {
        private const val TAG = "SendQueueWorker"
        private const val API_URL = "https://api.messaging.example/api/chat/messages"
        // Cap on items handled per run; the rest stay queued for the next run.
        private const val MAX_PER_RUN = 20
        // A cancelled run still finishes its blocking sends, so the run that replaced it waits here
        // until the queue is saved instead of sending the same items again.
        private val runLock = Mutex()
    }

    override suspend fun doWork(): Result = runLock.withLock { withContext(Dispatchers.IO) {
        try {
            MMKV.initialize(applicationContext)
        } catch (e: Throwable) {
            Log.w(TAG, "MMKV init failed", e)
            // Returning failure means this run is not retried.
            return@withContext Result.failure()
        }

        val authCache = MMKV.mmkvWithID("auth-cache-v1") ?: return@withContext Result.success()
        val token = authCache.decodeString("token")
        if (token.isNullOrBlank()) {
            // No auth yet — leave the queue alone.
            Log.d(TAG, "no token in auth-cache; nothing to do")
            // Success here leaves the queue untouched until a token exists.
            return@withContext Result.success()
        }

        val queueStore = MMKV.mmkvWithID("send-queue-v1") ?: return@withContext Result.success()
        val rawQueue = queueStore.decodeString("outgoing") ?: return@withContext Result.success()
        if (rawQueue.isBlank()) return@withContext Result.success()

        // An unparseable queue is cleared.
        val items = try { JSONArray(rawQueue) } catch (e: Throwable) {
            Log.w(TAG, "queue JSON parse failed, clearing", e)
            // Items in an unparseable queue are lost.
            queueStore.encode("outgoing", "[]")
            return@withContext Result.success()
        }
        if (items.length() == 0) return@withContext Result.success()

        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        val mediaType = "application/json; charset=utf-8".toMediaType()

        // Load the existing sent list so this run appends to it.
        val sentStore: MMKV = MMKV.mmkvWithID("send-queue-sent-v1")
        // An unreadable sent list is replaced by a fresh one, dropping the old acks on the next
        // write.
        val sentArr = try {
            val existingSentRaw = sentStore.decodeString("sent") ?: "[]"
            JSONArray(existingSentRaw)
        } catch (e: Throwable) { JSONArray() }

        val remaining = JSONArray()
        var processed = 0
        var shouldRetry = false

        for (i in 0 until items.length()) {
            // After a network error or once the cap is reached, the remaining items are copied
            // across unsent, in their original order.
            if (shouldRetry || processed >= MAX_PER_RUN) {
                remaining.put(items.getJSONObject(i))
                continue
            }
            val item = items.getJSONObject(i)
            val tempId = item.optString("tempId", "")
            val data = item.optJSONObject("data")
            // Items without a tempId or data object are not copied to remaining, so the final write
            // removes them.
            if (tempId.isBlank() || data == null) continue

            // Backfill tempId on the body if missing or blank.
            if (!data.has("tempId")) data.put("tempId", tempId) else if (data.optString("tempId").isBlank()) data.put("tempId", tempId)

            val body = data.toString().toRequestBody(mediaType)
            val req = Request.Builder()
                .url(System.getProperty("com.briratra.sendQueueUrl", API_URL))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .post(body)
                .build()

            try {
                client.newCall(req).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    when {
                        resp.isSuccessful -> {
                            processed++
                            try {
                                // A non-JSON success body still removes the item, but no ack is
                                // added for it.
                                val json = JSONObject(text)
                                val ack = JSONObject().apply {
                                    put("tempId", tempId)
                                    put("serverId", json.optString("id"))
                                    put("created_at", json.optString("created_at"))
                                }
                                sentArr.put(ack)
                            } catch (_: Throwable) { /* ignored */ }
                        }
                        // The response body is logged on permanent failure.
                        resp.code in 400..499 -> {
                            // Client error — drop it permanently.
                            Log.w(TAG, "permanent fail tempId=$tempId code=${resp.code} body=$text")
                            processed++
                        }
                        else -> {
                            // 5xx / other → keep in the queue.
                            remaining.put(item)
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "network error tempId=$tempId: ${e.message}")
                remaining.put(item)
                // This flag makes every later item stay queued and the run end with retry.
                shouldRetry = true
            }
        }

        // Persist updated state. Items the app queued while this run was sending are kept after the
        // ones left over.
        val readIds = (0 until items.length()).map { items.optJSONObject(it)?.optString("tempId") }.toSet()
        val current = try { JSONArray(queueStore.decodeString("outgoing") ?: "[]") } catch (_: Throwable) { JSONArray() }
        for (i in 0 until current.length()) {
            val queued = current.optJSONObject(i) ?: continue
            if (queued.optString("tempId", "") !in readIds) remaining.put(queued)
        }
        queueStore.encode("outgoing", remaining.toString())
        sentStore.encode("sent", sentArr.toString())

        if (shouldRetry) Result.retry() else Result.success()
    } }
}
