/*
 * Drives FileOpenerModule's open and saveToDevice as JS would and checks what reaches Android.
 * open must wrap a FileProvider content URI in a chooser with a read grant, and must reject
 * missing files and types that no app can view. saveToDevice must insert a pending row into the
 * MediaStore collection that matches the MIME type, stream the bytes into it, then clear
 * IS_PENDING. Source files are written to the app cache dir, so their URIs fall under the
 * provider's cache path.
 */
package com.briratra

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

class FileOpenerTest : AppTest() {
  private val opener get() = module<FileOpenerModule>("FileOpener")

  /**
   * Writes a cache file whose content names it, so each save case can check that exactly its own
   * source bytes were copied.
   */
  private fun cached(name: String) = File(app.cacheDir, name).apply { writeText("bytes of $name") }

  /**
   * Registers a viewer activity with an ACTION_VIEW filter for the given MIME type, so the package
   * manager can resolve a viewer; with no match, open rejects with NO_APP.
   */
  private fun offerViewer(type: String) {
    val viewer = ComponentName("com.example.viewer", "com.example.viewer.View")
    shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
    shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, type).apply { addCategory(Intent.CATEGORY_DEFAULT) })
  }

  /**
   * Like js, but returns the rejection code instead of the resolved value; it stays null if the
   * promise was resolved.
   */
  private fun reject(call: (JsPromise) -> Unit) = JsPromise().also(call).code

  @Test
  fun openStartsAChooserForTheFileProviderUriWithAReadGrantOrRejects() {
    offerViewer("application/pdf")
    assertEquals(true, js { opener.open("file://" + cached("a.pdf").path, "application/pdf", it) })
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals(Uri.parse("content://com.briratra.fileopener/cache/a.pdf"), view.data)
    assertEquals("application/pdf", view.type)
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

    // FileProvider keeps its paths per process, and Robolectric gives each test new dirs: one test.
    assertEquals("ENOENT", reject { opener.open(File(app.cacheDir, "gone.pdf").path, "application/pdf", it) })
    assertEquals("NO_APP", reject { opener.open(cached("b.bin").path, "application/x-unknown", it) })
    offerViewer("*/*")
    assertEquals(true, js { opener.open(cached("c.bin").path, " ", it) })
    assertEquals("*/*", shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
  }

  @Test
  fun saveToDeviceCopiesIntoTheMediaStoreFolderForTheType() {
    val resolver = shadowOf(app.contentResolver)
    val cases = listOf(
      Triple("image/png", "pic.png", MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "Pictures/OBSIDIAN"),
      Triple("video/mp4", "clip.mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "Movies/OBSIDIAN"),
      Triple("application/pdf", "", MediaStore.Downloads.EXTERNAL_CONTENT_URI to "Download/OBSIDIAN"),
    )
    cases.forEachIndexed { i, (type, name, target) ->
      val source = cached("source$i")
      val bytes = ByteArrayOutputStream()
      // Sets the id of the next inserted row to the case index plus one, so the output stream
      // registered at collection/(i+1) is the one the module writes into; for example, the PDF
      // case (i = 2) writes to Downloads/3.
      resolver.setNextDatabaseIdForInserts(i + 1)
      resolver.registerOutputStream(Uri.withAppendedPath(target.first, "${i + 1}"), bytes)
      assertEquals(true, js { opener.saveToDevice(source.path, name, type, it) })

      val insert = resolver.insertStatements[i]
      assertEquals(target.first, insert.uri)
      // An empty display name falls back to the source file's name, which the PDF case covers.
      assertEquals(name.ifBlank { source.name }, insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
      assertEquals(target.second, insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
      // The row is inserted as pending and is only released by the later update that sets
      // IS_PENDING to 0 after the bytes are written.
      assertEquals(1, insert.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
      assertEquals("bytes of source$i", bytes.toString())
      val update = resolver.updateStatements[i]
      assertEquals(Uri.withAppendedPath(target.first, "${i + 1}"), update.uri)
      assertEquals(0, update.contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    }
    assertEquals("ENOENT", reject { opener.saveToDevice(File(app.cacheDir, "gone").path, "x", "image/png", it) })
  }
}
