/*
 * Exercises ScreenshotPrevent's detection from three sources: image rows announced through the
 * MediaImages provider, files written into the public Pictures/Screenshots folder, and
 * MainActivity's screen-capture callback. Each detection is read back as a screenshot_taken event,
 * and the tests pin down which inputs emit, the payload, and that nothing emits after
 * stopListening. Emission is debounced on a timestamp in ScreenshotEmitter that pastTheDebounce
 * zeroes by reflection, and MediaImages keeps its rows in a static map that each test clears.
 */
package com.briratra

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File
import java.util.concurrent.atomic.AtomicLong

class ScreenshotTest : AppTest() {
  private val guard get() = module<ScreenshotPreventModule>("ScreenshotPrevent")
  private val shot = mapOf("blocked" to false, "kind" to "screenshot")
  private val screenshotsDir get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots")

  /** The 2 s debounce runs on the wall clock, so each step starts past it. */
  @Before
  fun pastTheDebounce() {
    (ScreenshotEmitter::class.java.getDeclaredField("lastScreenshotTs").apply { isAccessible = true }.get(ScreenshotEmitter) as AtomicLong).set(0)
  }

  /** A new image as the media store stores and announces it. */
  private fun newImage(id: String, name: String = "Screenshot_$id.png", folder: String = "Pictures/Screenshots") {
    // Rows are keyed without the query, so "7?x=1" updates row "7" while the announced URI keeps
    // "?x=1".
    MediaImages.rows[id.substringBefore('?')] = name to "/storage/emulated/0/$folder/$name"
    app.contentResolver.notifyChange(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$id"), null)
    idle()
  }

  @Before
  fun mediaStore() {
    MediaImages.rows.clear()
    Robolectric.setupContentProvider(MediaImages::class.java, MediaStore.AUTHORITY)
  }

  private fun screenshots() = events("screenshot_taken")

  /**
   * Polls up to 250 rounds of 20 ms, about 5 s, for events that arrive later; once the count is
   * reached the remaining rounds return at once.
   */
  private fun waitFor(count: Int) = repeat(250) { if (screenshots().size < count) Thread.sleep(20) }

  @Test
  fun newImagesAndScreenshotFilesEmitUntilStopped() {
    screenshotsDir.mkdirs()
    guard.startListening()
    newImage("41")
    assertEquals(listOf(shot), screenshots())
    pastTheDebounce()
    File(screenshotsDir, "IMG_2.png").writeText("png")
    waitFor(2)
    assertEquals(listOf(shot, shot), screenshots())

    guard.stopListening()
    pastTheDebounce()
    newImage("42")
    File(screenshotsDir, "IMG_3.png").writeText("png")
    // Nothing should arrive, so there is no count to wait for; a fixed pause gives a late event
    // time to show.
    Thread.sleep(500)
    assertEquals(2, screenshots().size)
  }

  @Test
  fun repeatsWithinTwoSecondsOrOfTheSameImageThumbnailsAndOtherImagesDoNotEmit() {
    guard.startListening()
    newImage("7")
    newImage("8")
    pastTheDebounce()
    // Row 7 again, now past the debounce; it and the three notices below are expected not to emit.
    newImage("7?x=1")
    newImage("10", "IMG_10.jpg", "DCIM/Camera")
    newImage("11", "cat.png", "Download")
    app.contentResolver.notifyChange(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.buildUpon().appendPath("9").build(), null)
    idle()
    assertEquals(1, screenshots().size)
    // Expected to emit: the earlier thumbnail notice for id 9 did not count, and nothing since the
    // reset has emitted.
    newImage("9")
    assertEquals(2, screenshots().size)
  }

  @Test
  fun captureCallbackReportsWhetherTheWindowWasSecure() {
    val callback = MainActivity::class.java.getDeclaredField("screenCaptureCallback").apply { isAccessible = true }
      .get(main.get()) as Activity.ScreenCaptureCallback
    guard.enabled(true)
    callback.onScreenCaptured()
    pastTheDebounce()
    // The first event, after enabled(true), is expected blocked; with FLAG_SECURE cleared the
    // second is expected unblocked.
    main.get().window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    callback.onScreenCaptured()
    assertEquals(listOf(mapOf("blocked" to true, "kind" to "screenshot"), shot), screenshots())
  }

  @Test
  fun screenshotNamesAndFoldersAreRecognised() {
    assertTrue(guard.looksLikeScreenshot("Screen_Shot 1.png", "/sdcard/DCIM/Screen_Shot 1.png"))
    assertTrue(guard.looksLikeScreenshot("IMG_1.png", "/sdcard/Pictures/Screenshots/IMG_1.png"))
    assertTrue(guard.looksLikeScreenshot("ScreenCapture_2.jpg", "/sdcard/DCIM/ScreenCapture_2.jpg"))
    assertFalse(guard.looksLikeScreenshot("IMG_1.png", "/sdcard/DCIM/Camera/IMG_1.png"))
  }

  @Test
  fun recordingStateStaysOffWhileDetectionIsOff() {
    guard.setCallActive(true)
    guard.setOwnRecordingActive(false)
    assertEquals(false, js(guard::getRecordingState))
    assertTrue(events("recording_state").isEmpty())
  }
}

/** The media store's images: id to display name and path. */
class MediaImages : ContentProvider() {
  companion object { val rows = mutableMapOf<String, Pair<String, String>>() }

  /**
   * Answers the row of the URI's last path segment, which drops any query, giving DISPLAY_NAME the
   * name and every other requested column the path; an unknown id gives an empty cursor.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
    MatrixCursor(projection).apply { rows[uri.lastPathSegment]?.let { row ->
      addRow(projection!!.map { if (it == MediaStore.MediaColumns.DISPLAY_NAME) row.first else row.second })
    } }

  override fun onCreate() = true
  override fun getType(uri: Uri) = null
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
