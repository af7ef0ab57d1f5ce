/*
 * Checks that an ActivityResult comes back from a Parcel with its code and its Intent's extras, or
 * with null data, and how result codes are named; and that every AppResourceIds constant whose
 * nested class and field name match a packaged resource holds that resource's id.
 */
package com.briratra

import activityresult.ActivityResult
import android.app.Activity
import android.content.Intent
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ResultAndResourceIdsTest : AppTest() {
  private fun roundTrip(result: ActivityResult): ActivityResult {
    val parcel = Parcel.obtain()
    try {
      result.writeToParcel(parcel, 0)
      // Writing leaves the position at the end, so without rewinding the read would start past the
      // data.
      parcel.setDataPosition(0)
      return ActivityResult.CREATOR.createFromParcel(parcel)
    } finally {
      parcel.recycle()
    }
  }

  @Test
  fun activityResultRoundTripsThroughAParcelAndNamesItsCode() {
    val withData = roundTrip(ActivityResult(Activity.RESULT_OK, Intent("pick").putExtra("k", "v")))
    assertEquals(Activity.RESULT_OK, withData.resultCode)
    assertEquals("v", withData.data!!.getStringExtra("k"))
    val without = roundTrip(ActivityResult(Activity.RESULT_CANCELED, null))
    assertEquals(Activity.RESULT_CANCELED, without.resultCode)
    assertNull(without.data)
    assertEquals("ActivityResult{resultCode=RESULT_CANCELED, data=null}", without.toString())
    assertEquals("RESULT_OK", ActivityResult.resultCodeName(Activity.RESULT_OK))
    assertEquals("5", ActivityResult.resultCodeName(5))
  }

  @Test
  fun everyShippedResourceHasTheIdThatAppResourceIdsGives() {
    val shipped = AppResourceIds::class.java.declaredClasses.flatMap { type ->
      type.declaredFields.mapNotNull { field ->
        val id = app.resources.getIdentifier(field.name, type.simpleName, app.packageName)
        // getIdentifier gives 0 when no resource has that type and name, so such constants are
        // skipped; getInt(null) reads the static field's value.
        if (id == 0) null else Triple("${type.simpleName}/${field.name}", field.getInt(null), id)
      }
    }
    assertEquals(14, shipped.size)
    shipped.forEach { (name, given, actual) -> assertEquals(name, given, actual) }
  }
}
