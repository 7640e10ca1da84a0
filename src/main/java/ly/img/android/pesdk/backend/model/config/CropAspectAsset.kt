package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * A crop aspect: the crop keeps the ratio [cropWidth] : [cropHeight]. With [isHasFixedSize] the
 * export has exactly [cropWidth] x [cropHeight] pixels. [FREE_CROP] (no size) leaves the ratio
 * free.
 */
class CropAspectAsset(
    id: String,
    val cropWidth: Int,
    val cropHeight: Int,
    val isHasFixedSize: Boolean
) : AbstractAsset(id) {

    /**
     * All crop aspects share one asset map, keyed by this class.
     */
    override val configType: Class<out AbstractAsset>
        get() = CropAspectAsset::class.java

    /**
     * True when this aspect has no ratio, as [FREE_CROP].
     */
    val isFreeCrop: Boolean
        get() = cropWidth <= 0 || cropHeight <= 0

    /**
     * Width divided by height, or -1 for a free crop.
     */
    val aspect: Double
        get() = if (isFreeCrop) -1.0 else cropWidth.toDouble() / cropHeight

    /**
     * The order of these writes must match the reads in createFromParcel: id, width, height, and
     * the fixed-size flag as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(cropWidth)
        dest.writeInt(cropHeight)
        dest.writeInt(if (isHasFixedSize) 1 else 0)
    }

    /**
     * Two aspects are equal only if the id and every value match, so equal ratios with different
     * ids stay distinct.
     */
    override fun equals(other: Any?): Boolean =
        other is CropAspectAsset && other.id == id && other.cropWidth == cropWidth &&
                other.cropHeight == cropHeight && other.isHasFixedSize == isHasFixedSize

    /**
     * Built from the same fields as equals, so equal aspects always hash alike.
     */
    override fun hashCode(): Int = ((id.hashCode() * 31 + cropWidth) * 31 + cropHeight) * 31 + if (isHasFixedSize) 1 else 0

    companion object {

        /**
         * The crop with no fixed ratio.
         */
        @JvmField
        val FREE_CROP = CropAspectAsset("imgly_crop_free", -1, -1, false)

        @JvmField
        val CREATOR: Parcelable.Creator<CropAspectAsset> = object : Parcelable.Creator<CropAspectAsset> {
            // The id is always written non-null, so the !! only fails on a parcel that was not
            // written by writeToParcel.
            override fun createFromParcel(source: Parcel) = CropAspectAsset(
                source.readString()!!,
                source.readInt(),
                source.readInt(),
                source.readInt() == 1
            )

            override fun newArray(size: Int): Array<CropAspectAsset?> = arrayOfNulls(size)
        }
    }
}
