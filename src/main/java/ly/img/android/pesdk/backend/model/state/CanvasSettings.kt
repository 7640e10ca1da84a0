/*
 * Holds two boolean canvas options as delegated settings values: moving sprites without selection,
 * off by default, and auto-selecting sprites, on by default. CREATOR rebuilds an instance from a
 * Parcel through the constructor that takes a Parcel.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class CanvasSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    var moveSpritesWithoutSelection by value(false)

    var autoSelectSprites by value(true)

    override fun clone() = super.clone()

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CanvasSettings> = object : Parcelable.Creator<CanvasSettings> {
            override fun createFromParcel(source: Parcel): CanvasSettings {
                return CanvasSettings(source)
            }

            override fun newArray(size: Int): Array<CanvasSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
