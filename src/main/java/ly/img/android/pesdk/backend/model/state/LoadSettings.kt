package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class LoadSettings : ImglySettings {

    /**
     * Changing the source does not count as an edit, and reverting restores the plain value.
     * Listeners on SOURCE trigger source detection.
     */
    var source: Uri? by value<Uri?>(
        null,
        revertStrategy = RevertStrategy.PRIMITIVE,
        isHasChangesMarker = false,
        callOnChange = Event.SOURCE
    )

    constructor() : super()

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Always false, so these settings never count as non-default, whatever the source holds.
     */
    override fun hasNonDefaults(): Boolean = false

    public override fun clone(): Any = super.clone()

    @Suppress("unused")
    @ImglyEvents
    object Event {
        private const val CLASS = "LoadSettings"
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
        const val SOURCE = "$CLASS.SOURCE"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<LoadSettings> = object : Parcelable.Creator<LoadSettings> {
            override fun createFromParcel(source: Parcel) = LoadSettings(source)

            override fun newArray(size: Int) = arrayOfNulls<LoadSettings?>(size)
        }

        /**
         * Generated a video resource source uri for the given video size and frame rate.
         *
         * Note: every video with the same height, width and frame rate will get the same uri 'id'.
         * Make sure to prevent usage of multiple composition videos at once with the same values!
         */
        @JvmStatic
        fun compositionSource(width: Int, height: Int, framesPerSecond: Int): Uri {
            return Uri.parse("VESDK://composition_video?width=$width&height=$height&fps=$framesPerSecond")
        }

    }

}
