/*
 * Holds one integer radius for the crop mask, starting at 0. Every change is announced under the
 * Event.RADIUS name. CREATOR restores the settings from a Parcel by passing it to the constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class CropMaskSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    var radius by value(0, callOnChange = Event.RADIUS)

    override fun clone() = super.clone()

    /**
     * Event names join the class tag with a suffix, so RADIUS is "CropMaskSettings.RADIUS".
     */
    object Event {
        private const val CLASS = "CropMaskSettings"
        const val RADIUS = CLASS + ".RADIUS"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CropMaskSettings> = object : Parcelable.Creator<CropMaskSettings> {
            override fun createFromParcel(source: Parcel): CropMaskSettings {
                return CropMaskSettings(source)
            }

            override fun newArray(size: Int): Array<CropMaskSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
