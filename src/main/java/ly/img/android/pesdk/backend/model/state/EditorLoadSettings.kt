package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.roundToInt
import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/**
 * This class contains settings for the session image
 */
@Deprecated(message = "Please use LoadSettings instead")
open class EditorLoadSettings : ImglySettings {

    /**
     * Represents a reference to a state model with [LoadSettings] as key.
     */
    private val settings: LoadSettings by lazy { getStateModel(LoadSettings::class.java) }
    /**
     * Represents a reference to a state model with [LoadState] as key.
     */
    // Synchronized with lazy default (LazyThreadSafetyMode.SYNCHRONIZED)
    private val state: LoadState by lazy { getStateModel(LoadState::class.java) }

    /**
     * The source Image URI you like to edit.
     */
    var imageSource: Uri?
        get() = settings.source
        set(value) {
            // The value is stored only in LoadSettings; this class keeps no copy, so reads and
            // writes go through the shared state model.
            settings.source = value
        }

    /**
     * Returns the current Image format of the Input file. After start or after change of the Image
     * source this function needs an update to fill the return [ImageFileFormat] otherwise could it be
     * [ImageFileFormat.UNSUPPORTED] even when [getImageSource] is set,
     * because the ImageFormat could not be determined. Format is unknown information or broken
     *
     * @return The Format of that Image.
     */
    val imageFileFormat: ImageFileFormat
        get() = state.imageSource?.imageFormat ?: ImageFileFormat.UNSUPPORTED

    /**
     * Returns the rotation angle that is set in the meta data of the source.
     *
     * @return source angle provided by file meta data
     */
    val sourceAngle: Int
        get() = state.getSourceSize().rotation

    /**
     * This will return the image aspect of the current image source without any rotation
     *
     * @return the aspect of the source image
     */
    val imageAspect: Double
        get() = state.getSourceSize().aspect

    /**
     * The real decoded image source size withOut any rotation
     */
    val realImageSourceWidth: Int
        get() = state.getSourceSize().realWidth

    /**
     * The real decoded image source size withOut any rotation
     */
    val realImageSourceHeight: Int
        get() = state.getSourceSize().realHeight

    /**
     * The height of the decoded preview based on its exif rotation data
     */
    val sourceHeight: Int
        get() = state.getSourceSize().height

    /**
     * The width of the decoded preview based on its exif rotation data
     */
    val sourceWidth: Int
        get() = state.getSourceSize().width

    /**
     * Returns true if the source data is broken
     *
     * @return true if image data are broken
     */
    val isSourceBroken: Boolean
        get() = state.sourceType == LoadState.SourceType.BROKEN

    constructor() : super()

    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Get a preview image
     *
     * @return the preview image
     */
    @Deprecated(message = "This method is removed without replacement")
    open fun getPreviewImage(): Bitmap = getPreviewImage(DEFAULT_IMAGE_SOURCE)

    open fun getPreviewImage(fallback: ImageSource): Bitmap {
        val res = PESDK.getAppResource()
        val scale = res.displayMetrics.density
        // Example: density 1.5 gives 64 * 1.5 = 96 pixels; roundToInt keeps fractional densities
        // such as 2.625 (168) from truncating.
        val sizeInPixel = (64 * scale).roundToInt()

        // The loaded source and the fallback are both scaled by display density; at density 2.0
        // they are decoded at 128x128. If both decodes yield null, a mutable ARGB_8888 copy of the
        // placeholder bitmap is returned, so callers always get a bitmap they may draw into.
        return state.imageSource?.getBitmap(sizeInPixel, sizeInPixel, false) ?: fallback.getBitmap(sizeInPixel, sizeInPixel, false) ?: BitmapFactoryUtils.NOTHING_BITMAP.copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * Complete this [EditorLoadSettings] instance with an image source and returns the instance
     *
     * @param imagePath [Uri] of an image
     * @return This [EditorLoadSettings] instance
     */
    open fun setImageSource(imagePath: Uri): EditorLoadSettings {
        // Returns this instance so calls can be chained in builder style.
        return setSource(imagePath)
    }

    /**
     * Set a new ImageResult Path to this config.
     *
     * @param source [Uri] of an Image
     */
    private fun setSource(source: Uri): EditorLoadSettings {
        settings.source = source
        return this
    }

    /**
     * This functions tests if rect lies outside of this image source bounds.
     *
     * @param chunkRect The to test rectangle
     * @return `false` if source is broken, otherwise `true` if not in the source bounds.
     */
    open fun isRectOutsideTheRawImage(chunkRect: Rect): Boolean {
        // A broken source has no usable bounds, so every rect is treated as inside rather than
        // rejected.
        if (isSourceBroken) {
            return false
        }
        // Rects thinner than 2 pixels in either direction count as outside, as do rects that end
        // at or before the origin or start at or past the real, unrotated width or height. For a
        // 100x50 source, a rect with left 100 or with right 0 is outside.
        return (chunkRect.width() < 2
                || chunkRect.height() < 2
                || chunkRect.right <= 0
                || chunkRect.bottom <= 0
                || chunkRect.left >= realImageSourceWidth
                || chunkRect.top >= realImageSourceHeight)
    }

    /**
     * Reports whether the loaded state has a non-zero source size, which is false before the
     * source size has been determined.
     */
    open fun hasSize(): Boolean {
        return !state.getSourceSize().isZero
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Always false, because every value lives in LoadSettings and LoadState rather than in this
     * wrapper.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }

    /**
     * Widened to public so the deprecated settings object can still be cloned by callers outside
     * the class hierarchy.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    companion object {
        /**
         * Fallback source for the preview image.
         */
        private val DEFAULT_IMAGE_SOURCE = ImageSource.create(R.drawable.imgly_filter_preview_photo)

        /**
         * If you load a picture in the [EditorLoadSettings.imageSource] you should specify its resolution in the
         * [EditorLoadSettings.PREVIEW_RESOLUTION_IN_DPI] with this settings.
         */
        @JvmField
        var PREVIEW_RESOLUTION_IN_DPI = 64

        /**
         * Creator that produce the class from a parcel
         */
        @JvmField
        val CREATOR: Parcelable.Creator<EditorLoadSettings> = object : Parcelable.Creator<EditorLoadSettings> {
            override fun createFromParcel(source: Parcel): EditorLoadSettings {
                // Delegates to the protected parcel constructor so restored instances follow the
                // same superclass parcel handling.
                return EditorLoadSettings(source)
            }

            override fun newArray(size: Int): Array<EditorLoadSettings?> {
                return arrayOfNulls(size)
            }
        }
    }


    /**
     * The event names are the same strings as the LoadSettings and LoadState events, so listeners
     * on either name receive the same notifications.
     */
    object Event {
        /**
         * This Event is sent if image source has changed
         */
        @Deprecated(message = "Use LoadState.Event.SOURCE")
        const val SOURCE_IMAGE = "LoadSettings.SOURCE"
        /**
         * This Event is sent if [LoadState.sourceInfo] has changed
         */
        @Deprecated(message = "Use LoadState.Event.SOURCE_INFO")
        const val SOURCE_IMAGE_INFO = "LoadState.SOURCE_INFO"
        /**
         * There was an changed in first load if the image is broken or not
         */
        @Deprecated(message = "Use LoadState.Event.SOURCE_IS_BROKEN")
        const val IMAGE_IS_BROKEN = "LoadState.SOURCE_IS_BROKEN"
    }

}
