/*
 * Holds the watermark image, its relative size, its inset and its corner alignment as delegated
 * state values, each flagged persistent and tagged with its own event name. Size and inset are
 * exposed through public properties that clamp before writing to private backing values, so the
 * stored numbers stay within range. A Parcel can be passed to the constructor, and CREATOR
 * rebuilds instances through that path.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.clamp

/**
 * This is the settings stuff for WatermarkSettings.
 */
open class WatermarkSettings
@JvmOverloads
constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    var image: ImageSource? by value<ImageSource?>(
      null, Event.IMAGE, persistent = true, revertStrategy = RevertStrategy.PRIMITIVE)

    // Written values are clamped to 0..1, for example 1.4 is stored as 1.0 and -0.3 as 0.
    var size: Float
        get() = sizeValue
        set(value) {
            sizeValue = value.clamp(0f, 1f)
        }

    // Backing value with a default of 0.2, which only the size setter writes, so it stays within
    // 0..1.
    private var sizeValue: Float by value(
      0.2f, Event.SIZE, persistent = true, revertStrategy = RevertStrategy.PRIMITIVE)

    enum class Alignment {
        CENTER,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    // Written values are clamped to 0..0.5, for example 0.7 is stored as 0.5.
    var inset: Float
        get() = insetValue
        set(value) {
            insetValue = value.clamp(0f, 0.5f)
        }

    private var insetValue: Float by value(
      0.05f, Event.INSET, persistent = true, revertStrategy = RevertStrategy.PRIMITIVE)

    var alignment: Alignment by value(
      Alignment.TOP_RIGHT, Event.ALIGNMENT, persistent = true, revertStrategy = RevertStrategy.PRIMITIVE)

    override fun clone(): Any = super.clone()

    @ImglyEvents
    object Event {
        private const val CLASS = "WatermarkSettings"

        // Each name is the class prefix plus the field, for example "WatermarkSettings.SIZE".
        const val IMAGE = "$CLASS.IMAGE"
        const val SIZE = "$CLASS.SIZE"
        const val INSET = "$CLASS.INSET"
        const val ALIGNMENT = "$CLASS.ALIGNMENT"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WatermarkSettings> = object : Parcelable.Creator<WatermarkSettings> {
            // Restores state through the parcel constructor rather than reading fields here.
            override fun createFromParcel(source: Parcel): WatermarkSettings = WatermarkSettings(source)
            override fun newArray(size: Int) = arrayOfNulls<WatermarkSettings>(size)
        }
    }
}
