package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The trim of the video, in nanoseconds: the kept part from [startTimeInNanoseconds] to
 * [endTimeInNanoseconds] (-1: to the end of the video), and the shortest and longest length the
 * trim may have, [minTimeInNanoseconds] and [maxTimeInNanoseconds] (-1: no limit).
 */
open class TrimSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Nanoseconds: 1.5 s is 1_500_000_000.
     */
    var startTimeInNanoseconds by value(0L, callOnChange = Event.START_TIME)

    /**
     * -1 keeps the video up to its end.
     */
    var endTimeInNanoseconds by value(-1L, callOnChange = Event.END_TIME)

    /**
     * 0 sets no lower limit on the trim length.
     */
    var minTimeInNanoseconds by value(0L, callOnChange = Event.MIN_TIME)

    /**
     * -1 sets no upper limit on the trim length.
     */
    var maxTimeInNanoseconds by value(-1L, callOnChange = Event.MAX_TIME)

    override fun clone() = super.clone()

    @ImglyEvents
    object Event {
        private const val CLASS = "TrimSettings"
        const val START_TIME = "$CLASS.START_TIME"
        const val END_TIME = "$CLASS.END_TIME"
        const val MIN_TIME = "$CLASS.MIN_TIME"
        const val MAX_TIME = "$CLASS.MAX_TIME"
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<TrimSettings> = object : Parcelable.Creator<TrimSettings> {
            override fun createFromParcel(source: Parcel): TrimSettings {
                return TrimSettings(source)
            }

            override fun newArray(size: Int): Array<TrimSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
