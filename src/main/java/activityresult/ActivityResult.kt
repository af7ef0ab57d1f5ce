/*
 * Wraps an activity's result code and optional data Intent so the pair can be sent through a
 * Parcel. writeToParcel and the Parcel constructor must agree on field order, and CREATOR is how
 * Android rebuilds instances from a Parcel.
 */
package activityresult

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * Result of an activity: a result code and an optional data [Intent].
 */
class ActivityResult : Parcelable {

    val resultCode: Int

    val data: Intent?

    /**
     * Create an ActivityResult with given [resultCode] and [data] [Intent]
     */
    constructor(resultCode: Int, data: Intent?) {
        this.resultCode = resultCode
        this.data = data
    }

    /**
     * Reads fields in the order writeToParcel writes them: the result code, then a presence flag,
     * and then the Intent only when the flag is non-zero.
     */
    constructor(parcel: Parcel) : this(
        resultCode = parcel.readInt(),
        data = if (parcel.readInt() == 0) {
            null
        } else {
            Intent.CREATOR.createFromParcel(parcel)
        }
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // The flag lets the reader tell a null Intent from a written one, so a null data field
        // comes back as null.
        dest.writeInt(if (data == null) 0 else 1)
        data?.writeToParcel(dest, flags)
    }

    override fun toString(): String {
        return "ActivityResult{" +
                "resultCode=" + resultCodeName(
            resultCode
        ) +
                ", data=" + data +
                '}'
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActivityResult> =
            object : Parcelable.Creator<ActivityResult> {
                override fun createFromParcel(parcel: Parcel): ActivityResult {
                    return ActivityResult(parcel)
                }

                override fun newArray(size: Int): Array<ActivityResult?> {
                    return arrayOfNulls<ActivityResult?>(size)
                }
            }

        /**
         * Maps the two standard result codes to their names and prints any other code as a number.
         * For example, resultCodeName(5) returns "5".
         */
        fun resultCodeName(resultCode: Int): String {
            when (resultCode) {
                Activity.RESULT_CANCELED -> {
                    return "RESULT_CANCELED"
                }

                Activity.RESULT_OK -> {
                    return "RESULT_OK"
                }

                else -> {
                    return resultCode.toString()
                }
            }
        }
    }
}
