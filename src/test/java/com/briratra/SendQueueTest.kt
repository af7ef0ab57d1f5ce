/*
 * Tests the SendQueue flush from queue to server: items are stored as a JSON array in the MMKV
 * store send-queue-v1, JS schedules the unique work, and WorkManager's test driver meets its
 * network constraint so the worker posts them to a local HttpServer with the cached token. The
 * server records each request and, through the whileSending hook, can change the queue in the
 * middle of a run. Assertions cover what is posted and in what order, which items stay queued, and
 * the acks kept in send-queue-sent-v1.
 */
package com.briratra

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The messages API is a server on 127.0.0.1: "ok…" tempIds are accepted, "bad…" refused (400), others fail (503). */
class SendQueueTest : AppTest() {
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  /**
   * Thread-safe because the server's handler adds to it on its own thread while the test reads it.
   */
  private val posted = CopyOnWriteArrayList<Pair<String, JSONObject>>()
  /** What the app does while the first message of a run is being posted. */
  @Volatile private var whileSending: (() -> Unit)? = null

  @Before
  fun startApi() {
    server.createContext("/api/chat/messages") { exchange ->
      val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
      posted.add(exchange.requestHeaders.getFirst("Authorization") to body)
      val tempId = body.getString("tempId")
      // Cleared before it runs, so it fires for one request only, and that request's response
      // waits until it returns.
      whileSending?.also { whileSending = null }?.invoke()
      val (code, answer) = when {
        tempId.startsWith("ok") -> 201 to """{"id":"s-$tempId","created_at":"2026-12-17T10:00:00Z"}"""
        tempId.startsWith("bad") -> 400 to """{"error":"invalid"}"""
        else -> 503 to "down"
      }
      exchange.sendResponseHeaders(code, answer.length.toLong())
      exchange.responseBody.use { it.write(answer.toByteArray()) }
    }
    server.start()
    System.setProperty("com.briratra.sendQueueUrl", "http://127.0.0.1:${server.address.port}/api/chat/messages")
    MMKV.mmkvWithID("auth-cache-v1").encode("token", "T1")
  }

  @After
  fun stopApi() {
    server.stop(0)
    System.clearProperty("com.briratra.sendQueueUrl")
  }

  private fun item(tempId: String, data: JSONObject? = JSONObject().put("text", "hi $tempId")) =
    JSONObject().put("tempId", tempId).apply { if (data != null) put("data", data) }

  private fun queue(vararg items: Any) = MMKV.mmkvWithID("send-queue-v1").encode("outgoing", JSONArray(items).toString())
  private fun queued() = MMKV.mmkvWithID("send-queue-v1").decodeString("outgoing")
  private fun queuedIds() = JSONArray(queued()).let { q -> List(q.length()) { q.getJSONObject(it).getString("tempId") } }
  private fun sent() = JSONArray(MMKV.mmkvWithID("send-queue-sent-v1").decodeString("sent") ?: "[]").toString()

  /** JS asks for a flush; WorkManager runs the worker once the network constraint is met. */
  private fun schedule(): UUID {
    assertEquals(true, js(module<SendQueueModule>("SendQueue")::scheduleFlush))
    val work = WorkManager.getInstance(app)
    // While an earlier run is still going the unique name can list more than one work, so the one
    // still ENQUEUED is picked.
    val id = work.getWorkInfosForUniqueWork("obsidian-send-queue-flush").get().single { it.state == WorkInfo.State.ENQUEUED }.id
    assertEquals(NetworkType.CONNECTED, work.getWorkInfoById(id).get()!!.constraints.requiredNetworkType)
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    return id
  }

  private fun flush(id: UUID = schedule()): WorkInfo {
    val work = WorkManager.getInstance(app)
    var info = work.getWorkInfoById(id).get()!!
    repeat(500) {
      // Polls up to 500 rounds of 20 ms while the work is running or not yet tried; a retry leaves
      // it ENQUEUED with one attempt, which ends the wait.
      if (info.state == WorkInfo.State.RUNNING || info.runAttemptCount == 0) {
        idle()
        Thread.sleep(20)
        // A flush that a later one replaced is gone from WorkManager; its last state is returned.
        info = work.getWorkInfoById(id).get() ?: return info
      }
    }
    return info
  }

  @Test
  fun flushPostsTheQueueWithTheTokenAndRecordsAcks() {
    MMKV.mmkvWithID("send-queue-sent-v1").encode("sent", """[{"tempId":"ok0"}]""")
    // ok2's data holds its own blank tempId, yet ok2 is expected as the posted tempId.
    queue(item("ok1"), item("ok2", JSONObject().put("tempId", " ")))
    assertEquals(WorkInfo.State.SUCCEEDED, flush().state)
    assertEquals(listOf("Bearer T1" to "ok1", "Bearer T1" to "ok2"), posted.map { it.first to it.second.getString("tempId") })
    assertEquals("hi ok1", posted[0].second.getString("text"))
    // The earlier ack stays first; each new ack adds serverId and created_at from the server's
    // answer.
    assertEquals(
      JSONArray().put(JSONObject().put("tempId", "ok0"))
        .put(JSONObject().put("tempId", "ok1").put("serverId", "s-ok1").put("created_at", "2026-12-17T10:00:00Z"))
        .put(JSONObject().put("tempId", "ok2").put("serverId", "s-ok2").put("created_at", "2026-12-17T10:00:00Z")).toString(),
      sent())
    assertEquals("[]", queued())
  }

  @Test
  fun aMessageQueuedAndFlushedWhileSendingIsSentOnceAfterTheRun() {
    queue(item("ok1"), item("ok2"))
    val second = CompletableFuture<UUID>()
    // Runs during the post of ok1: the queue gets ok3, a second flush is scheduled, and the sleep
    // holds the first run open; ok1 and ok2 are still expected to post only once.
    whileSending = {
      queue(item("ok1"), item("ok2"), item("ok3"))
      second.complete(schedule())
      Thread.sleep(300)
    }
    flush()
    assertEquals(WorkInfo.State.SUCCEEDED, flush(second.get(10, TimeUnit.SECONDS)).state)
    assertEquals(listOf("ok1", "ok2", "ok3"), posted.map { it.second.getString("tempId") })
    assertEquals("[]", queued())
  }

  @Test
  fun clientErrorsAndBrokenItemsAreDroppedServerErrorsKept() {
    // Expected: bad1 refused and dropped, down1 failing and kept, the empty tempId and the item
    // without data dropped unposted, ok3 acked.
    queue(item("bad1"), item("down1"), item(""), item("nodata", null), item("ok3"))
    assertEquals(WorkInfo.State.SUCCEEDED, flush().state)
    assertEquals(listOf("bad1", "down1", "ok3"), posted.map { it.second.getString("tempId") })
    assertEquals(listOf("down1"), queuedIds())
    assertTrue(sent().contains("s-ok3"))
  }

  @Test
  fun aNetworkErrorKeepsThatItemAndTheRestAndRetries() {
    // A refused connection must leave ok1 and the untried ok2 queued and schedule a retry.
    server.stop(0)
    queue(item("ok1"), item("ok2"))
    val info = flush()
    assertEquals(WorkInfo.State.ENQUEUED, info.state)
    assertEquals(1, info.runAttemptCount)
    assertEquals(listOf("ok1", "ok2"), queuedIds())
  }

  @Test
  fun aRunSendsAtMostTwentyInOrder() {
    queue(*Array(23) { item("ok$it") })
    flush()
    assertEquals(20, posted.size)
    assertEquals(listOf("ok20", "ok21", "ok22"), queuedIds())
  }

  @Test
  fun noTokenLeavesTheQueueAndUnparseableQueuesAreCleared() {
    // A blank token counts as none: the run succeeds, posts nothing, and leaves the queue as it
    // was.
    MMKV.mmkvWithID("auth-cache-v1").encode("token", " ")
    queue(item("ok1"))
    assertEquals(WorkInfo.State.SUCCEEDED, flush().state)
    assertEquals(listOf("ok1"), queuedIds())

    MMKV.mmkvWithID("auth-cache-v1").encode("token", "T1")
    // Unparseable queue text is replaced with an empty array, and nothing is posted.
    MMKV.mmkvWithID("send-queue-v1").encode("outgoing", "{not json")
    assertEquals(WorkInfo.State.SUCCEEDED, flush().state)
    assertEquals("[]", queued())
    assertTrue(posted.isEmpty())
  }
}
