package ly.img.android.pesdk.backend.model.state

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.MainThread
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import kotlin.math.roundToInt

/**
 * The orientation and crop of the image: a clockwise [rotation] by right angles, a
 * [horizontalFlip] of the rotated image, the crop aspect [aspectConfig] and the crop rect.
 *
 * Image coordinates are the pixels of the source as shown (EXIF rotation applied). The crop rect
 * is kept in image coordinates. [obtainImageTransformation] maps image coordinates into the
 * oriented image (rotated, then flipped), whose top-left corner is at (0, 0).
 */
open class TransformSettings @JvmOverloads constructor(parcel: Parcel? = null) : AbsLayerSettings(parcel) {

    private var rotationValue by value(0, Event.ROTATION)

    /**
     * Mirrors the rotated image from left to right.
     */
    var horizontalFlip by value(false, Event.HORIZONTAL_FLIP)

    private var aspectValue by value(CropAspectAsset.FREE_CROP, Event.ASPECT)

    /** Never changed in place: a new crop is a new RectF. */
    private var cropValue by value(RectF())

    /**
     * The size of the source the crop belongs to; it comes with the source info of the LoadState.
     */
    @Volatile
    private var imageSize = ImageSize.ZERO

    /**
     * Clockwise rotation in degrees: 0, 90, 180 or 270 (other values are rounded to the nearest
     * right angle). With a fixed aspect the crop is fitted again.
     */
    var rotation: Int
        get() = rotationValue
        set(value) {
            // % keeps the sign of the dividend, hence the + 360. -90 gives 270, 45 rounds up to
            // 90, 44 rounds down to 0, and 450 gives 90.
            val normalized = ((value / 90f).roundToInt() * 90 % 360 + 360) % 360
            // The new rotation is passed in because rotationValue still holds the old one. A free
            // crop is left as it is.
            if (!aspectValue.isFreeCrop) fitCrop(aspectValue, normalized)
            rotationValue = normalized
        }

    /**
     * The crop aspect. Setting it fits the crop again: the largest centred rect of its ratio, or
     * the whole image for [CropAspectAsset.FREE_CROP].
     */
    var aspectConfig: CropAspectAsset
        get() = aspectValue
        set(value) {
            // The crop is fitted before aspectValue takes the new value.
            fitCrop(value, rotationValue)
            aspectValue = value
        }

    /**
     * A new source: the crop is fitted to it again unless it still lies inside the new image (a
     * crop restored from a parcel for the same source).
     */
    @MainThread
    open fun onImageRectChanged(loadState: LoadState) {
        val size = loadState.getSourceSize()
        val previous = imageSize
        imageSize = size
        val crop = cropValue
        val isInside = RectF(0f, 0f, size.width.toFloat(), size.height.toFloat()).contains(crop)
        // A first size (previous ZERO) keeps a non-empty crop that fits inside the image, as
        // restored from a parcel. A change from a known size always fits the crop again.
        if ((previous != size && !previous.isZero) || crop.isEmpty || !isInside) {
            fitCrop(aspectValue, rotationValue)
        }
    }

    /**
     * @return [out] set to the crop rect in image coordinates.
     */
    fun getCropRect(out: MultiRect): MultiRect {
        // Fits the crop here as well when the main thread has not yet called onImageRectChanged.
        ensureImageSize()
        out.set(cropValue)
        return out
    }

    /**
     * @return a pooled rect: the crop rect mapped by [transformation] (from image coordinates).
     */
    fun obtainFitRect(transformation: Transformation): MultiRect =
        getCropRect(MultiRect.obtain()).apply { mapRectWith(transformation) }

    /**
     * @return a pooled transformation from image coordinates into the oriented image. It is the
     * identity while there is no rotation and no flip.
     */
    fun obtainImageTransformation(): Transformation {
        ensureImageSize()
        val size = imageSize
        return obtainImageTransformation(size.width, size.height)
    }

    /**
     * The same for an image of [width] x [height].
     */
    internal fun obtainImageTransformation(width: Int, height: Int): Transformation {
        val transformation = Transformation.obtain()
        // Rotating about the origin moves the image to negative coordinates. The translate brings
        // its top-left corner back to (0, 0). At 90 degrees, 4000x3000 maps to (-3000, 0, 0,
        // 4000), and moving it by 3000 gives (0, 0, 3000, 4000).
        transformation.setRotate(rotationValue.toFloat())
        val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        transformation.mapRect(bounds)
        transformation.postTranslate(-bounds.left, -bounds.top)
        if (horizontalFlip) {
            // Mirrors around the vertical centre line of the oriented image: x becomes width - x.
            transformation.postScale(-1f, 1f, bounds.width() / 2f, 0f)
        }
        return transformation
    }

    /**
     * Settings created after the source info was sent learn the size here (e.g. on the GL thread
     * of an export) instead of waiting for the main thread.
     */
    private fun ensureImageSize() {
        // Once imageSize is non-zero this does nothing.
        if (imageSize.isZero && hasStateHandler()) {
            val loadState = getStateModel(LoadState::class.java)
            if (loadState.isSourceInfoReady()) onImageRectChanged(loadState)
        }
    }

    private fun fitCrop(aspect: CropAspectAsset, rotation: Int) {
        val size = imageSize
        // With no known size the crop is left as it is, which is empty on new settings.
        if (size.isZero) return
        val width = size.width.toDouble()
        val height = size.height.toDouble()
        cropValue = if (aspect.isFreeCrop) {
            RectF(0f, 0f, width.toFloat(), height.toFloat())
        } else {
            // The aspect is that of the shown (rotated) crop, so it turns with the image.
            val ratio = if (rotation % 180 == 0) aspect.aspect else 1.0 / aspect.aspect
            // The largest centred rect of the ratio. A 1:1 ratio in 4000x3000 gives 3000x3000 with
            // left = 500.
            val fitted = MultiRect.generateCenteredRect(ratio, 1.0, width, height)
            fitted.roundValues()
            // Copied into a new RectF before the pooled rect is recycled, so the crop never shares
            // it.
            RectF(fitted).also { fitted.recycle() }
        }
    }

    override fun createLayer(): LayerI =
        TransformUILayer(settingsHandler ?: throw StateUnboundedException())

    /**
     * addLayer refuses a second TransformSettings.
     */
    override fun isSingleton() = true

    override fun getLayerToolId(): String? = "imgly_tool_transform"

    /**
     * The events sent by [TransformSettings].
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "TransformSettings"

        /** The settings were set back to a saved state (undo, redo). */
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        /** [rotation] was set. */
        const val ROTATION = "$CLASS.ROTATION"

        /** [horizontalFlip] was set. */
        const val HORIZONTAL_FLIP = "$CLASS.HORIZONTAL_FLIP"

        /** [aspectConfig] was set. */
        const val ASPECT = "$CLASS.ASPECT"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TransformSettings> = object : Parcelable.Creator<TransformSettings> {
            override fun createFromParcel(source: Parcel): TransformSettings = TransformSettings(source)

            override fun newArray(size: Int): Array<TransformSettings?> = arrayOfNulls(size)
        }
    }
}
