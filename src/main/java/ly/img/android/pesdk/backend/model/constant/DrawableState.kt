/*
 * Makes four view states Parcelable by writing only each constant's position in declaration order,
 * which the CREATOR maps back to the constant.
 */
package ly.img.android.pesdk.backend.model.constant

import android.os.Parcel
import android.os.Parcelable

/**
 * The state of a view for which a [ly.img.android.pesdk.backend.decoder.StateSource] gives the image.
 */
enum class DrawableState : Parcelable {
    DEFAULT,
    PRESSED,
    SELECTED,
    DISABLED;

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(ordinal)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DrawableState> = object : Parcelable.Creator<DrawableState> {
            // An ordinal outside 0..3 throws ArrayIndexOutOfBoundsException, and reordering the
            // constants changes which state an existing parcel decodes to.
            override fun createFromParcel(source: Parcel): DrawableState = values()[source.readInt()]
            override fun newArray(size: Int): Array<DrawableState?> = arrayOfNulls(size)
        }
    }
}
