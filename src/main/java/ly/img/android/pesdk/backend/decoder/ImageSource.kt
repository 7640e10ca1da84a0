package ly.img.android.pesdk.backend.decoder

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import java.io.IOException
import java.io.InputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.ImageSize

/**
 * An image to decode: a file or content [Uri], a drawable resource, or a frame of a [VideoSource].
 * The image is read when asked for; [size] and [imageFormat] are read once from its header.
 */
class ImageSource : Parcelable {

    private enum class Type { URI, RESOURCE, VIDEO }

    private val type: Type
    private val uri: Uri?
    @DrawableRes
    private val resourceId: Int
    private val video: VideoSource?
    private val timeInMs: Int

    private class Header(val format: ImageFileFormat, val size: ImageSize)

    /**
     * Read at most once, on the first use of size, imageFormat or isSupportedImage; for a video
     * this decodes a whole frame.
     */
    private val header: Header by lazy { readHeader() }

    private constructor(type: Type, uri: Uri? = null, resourceId: Int = 0, video: VideoSource? = null, timeInMs: Int = 0) {
        this.type = type
        this.uri = uri
        this.resourceId = resourceId
        this.video = video
        this.timeInMs = timeInMs
    }

    /**
     * The size of the image as shown, with the EXIF rotation applied: [ImageSize.width] and
     * [ImageSize.height] are the rotated sides, [ImageSize.realWidth] and [ImageSize.realHeight]
     * the stored ones. [ImageSize.ZERO] when the image cannot be read.
     */
    val size: ImageSize get() = header.size

    /** The file format of the image; [ImageFileFormat.UNSUPPORTED] for unknown formats and video frames. */
    val imageFormat: ImageFileFormat get() = header.format

    /** True when the image can be decoded. */
    val isSupportedImage: Boolean get() = !header.size.isZero

    /** The whole image, rotated as shown, or null when it cannot be decoded. */
    val bitmap: Bitmap? get() = decode(1)?.let { rotate(it, size.rotation) }

    /**
     * The image rotated as shown and scaled to fit into [width] x [height] with its aspect kept.
     * Without [exact] it is only subsampled (a power of two), so it may be up to twice as large
     * and is never enlarged; with [exact] it is then scaled to fit exactly. Null when the image
     * cannot be decoded.
     */
    fun getBitmap(width: Int, height: Int, exact: Boolean): Bitmap? {
        val size = size
        if (size.isZero) return null
        // The scale is taken from the shown (rotated) sides, because the target box is in shown
        // orientation. It is applied to the stored sides, because decoding comes before rotation.
        // Example: stored 4000x3000 with rotation 90 is shown as 3000x4000; a 1000x1000 box gives
        // scale 0.25 and a stored target of 1000x750.
        val scale = min(width.toDouble() / size.width, height.toDouble() / size.height)
        val targetWidth = max(1, (size.realWidth * scale).roundToInt())
        val targetHeight = max(1, (size.realHeight * scale).roundToInt())

        var sampleSize = 1
        // Doubles while one more halving still keeps both sides at or above the target. For
        // 4000x3000 to 1000x750 it stops at 4, since 4000/8 = 500 is below 1000.
        while (size.realWidth / (sampleSize * 2) >= targetWidth && size.realHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2
        }
        val decoded = decode(sampleSize) ?: return null
        val scaled = if (exact && (decoded.width != targetWidth || decoded.height != targetHeight)) {
            // createScaledBitmap can hand back its input, so the input is recycled only when a new
            // bitmap came out.
            Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true).also { if (it !== decoded) decoded.recycle() }
        } else {
            decoded
        }
        // Rotation comes last so that every size above stays in stored pixels.
        return rotate(scaled, size.rotation)
    }

    /**
     * Decodes the part [region] of the stored, unrotated image (in its pixels), subsampled by
     * [sampleSize]. The result is not rotated. Null when the image cannot be decoded.
     */
    fun getBitmap(region: Rect, sampleSize: Int): Bitmap? {
        // Video frames have no stream, so they always take the whole-frame path below.
        if (type != Type.VIDEO) {
            @Suppress("DEPRECATION")
            val decoder = try {
                // use closes the stream once the region decoder has been created.
                openStream()?.use { BitmapRegionDecoder.newInstance(it, false) }
            } catch (e: IOException) {
                null // The format has no region decoder (GIF, BMP).
            }
            if (decoder != null) {
                return try {
                    decoder.decodeRegion(region, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                } finally {
                    decoder.recycle()
                }
            }
        }
        // Otherwise the whole image is decoded at the sample size and the region is cut out.
        val whole = decode(sampleSize) ?: return null
        // Maps the region to sampled pixels. Left and top round down, right and bottom round up,
        // so partly covered pixels stay in. Example: 5..11 with sample size 4 gives 1..3.
        val part = Rect(
            region.left / sampleSize,
            region.top / sampleSize,
            (region.right + sampleSize - 1) / sampleSize,
            (region.bottom + sampleSize - 1) / sampleSize
        )
        // intersect clips the part to the decoded image; a region wholly outside it gives null.
        if (!part.intersect(0, 0, whole.width, whole.height)) return null
        return Bitmap.createBitmap(whole, part.left, part.top, part.width(), part.height())
    }

    private fun openStream(): InputStream? = when (type) {
        Type.URI -> Decoder.getInputStream(uri)
        // A resource is opened through its android.resource Uri, like any other content.
        Type.RESOURCE -> Decoder.getInputStream(Decoder.resourceToUri(null, resourceId))
        Type.VIDEO -> null
    }

    private fun videoFrame(): Bitmap? {
        // Only reached for VIDEO sources.
        val retriever = video!!.createMetadataRetriever()
        try {
            // Milliseconds become microseconds in Long arithmetic, so large times do not overflow
            // Int. OPTION_CLOSEST_SYNC returns the nearest key frame, not the exact time.
            return retriever.getFrameAtTime(timeInMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            // Released in finally, so the retriever is freed even when no frame comes back.
            retriever.release()
        }
    }

    /** The unrotated image, subsampled by [sampleSize]. */
    private fun decode(sampleSize: Int): Bitmap? = if (type == Type.VIDEO) {
        videoFrame()?.let { frame ->
            if (sampleSize == 1) {
                frame
            } else {
                // A frame cannot be subsampled while decoding, so it is scaled down instead, to at
                // least 1 pixel per side.
                Bitmap.createScaledBitmap(frame, max(1, frame.width / sampleSize), max(1, frame.height / sampleSize), true)
            }
        }
    } else {
        // BitmapFactory uses a power of two for inSampleSize, rounding other values down.
        openStream()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize }) }
    }

    private fun rotate(bitmap: Bitmap, rotation: Int): Bitmap {
        // Multiples of 360, including 0 and negative ones, return the same bitmap and not a copy.
        if (rotation % 360 == 0) return bitmap
        val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also {
            // The input is recycled only when createBitmap made a new bitmap.
            if (it !== bitmap) bitmap.recycle()
        }
    }

    private fun readHeader(): Header {
        if (type == Type.VIDEO) {
            // A video frame has no header, so its size needs a full frame decode.
            val frame = videoFrame()
            return Header(ImageFileFormat.UNSUPPORTED, ImageSize(frame?.width ?: 0, frame?.height ?: 0))
        }
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // inJustDecodeBounds reads only the size and MIME type. A failed read leaves -1 sides,
        // which are clamped to 0 below, so the size reads as zero.
        openStream()?.use { BitmapFactory.decodeStream(it, null, options) }
        val width = max(0, options.outWidth)
        val height = max(0, options.outHeight)
        val format = ImageFileFormat.fromMimeType(options.outMimeType)
        val rotation = when (format) {
            // GIF, BMP and UNSUPPORTED are never rotated.
            ImageFileFormat.JPEG, ImageFileFormat.PNG, ImageFileFormat.WEBP, ImageFileFormat.HEIF -> readExifRotation()
            else -> 0
        }
        // For 90 and 270 degrees the shown width and height are the stored height and width.
        return Header(format, if (rotation % 180 == 0) ImageSize(width, height, rotation) else ImageSize(height, width, rotation))
    }

    /** The rotation in degrees of the EXIF orientation tag, 0 when there is none. */
    private fun readExifRotation(): Int {
        val orientation = try {
            when {
                // From API 24 ExifInterface reads a stream. Below that it needs a file path, so
                // content and resource images give rotation 0.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> openStream()?.use { ExifInterface(it) }
                // The scheme check implies uri is not null here.
                type == Type.URI && uri?.scheme == ContentResolver.SCHEME_FILE -> ExifInterface(uri.path!!)
                else -> null
            }?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            // An unreadable EXIF block counts as no rotation.
            null
        }
        return when (orientation) {
            // Transverse and transpose are mirrored rotations; only their rotation is kept and the
            // mirroring is dropped.
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSPOSE -> 270
            else -> 0
        }
    }

    /**
     * Equal when the sources are the same, not when the pixels are. Fields a type does not use
     * keep their defaults, so they still match.
     */
    override fun equals(other: Any?): Boolean = this === other || (
        other is ImageSource &&
            type == other.type &&
            uri == other.uri &&
            resourceId == other.resourceId &&
            video == other.video &&
            timeInMs == other.timeInMs
        )

    /**
     * Hashes the same fields that equals compares.
     */
    override fun hashCode(): Int =
        ((31 * type.hashCode() + (uri?.hashCode() ?: 0)) * 31 + resourceId) * 31 + (video?.hashCode() ?: 0) * 31 + timeInMs

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The type ordinal goes first, so CREATOR knows which fields follow; reordering Type
        // changes what parceled data means.
        dest.writeInt(type.ordinal)
        when (type) {
            Type.URI -> dest.writeParcelable(uri, flags)
            Type.RESOURCE -> dest.writeInt(resourceId)
            Type.VIDEO -> {
                dest.writeParcelable(video, flags)
                dest.writeInt(timeInMs)
            }
        }
    }

    companion object {

        /** An image source of the file or content [uri]; a null Uri gives a source without image. */
        fun create(uri: Uri?): ImageSource = ImageSource(Type.URI, uri = uri)

        /** An image source of the drawable (or raw) resource [resourceId] of the app. */
        fun create(@DrawableRes resourceId: Int): ImageSource = ImageSource(Type.RESOURCE, resourceId = resourceId)

        /** An image source of the frame of [video] at [timeInMs] milliseconds (the closest key frame). */
        fun create(video: VideoSource, timeInMs: Int): ImageSource = ImageSource(Type.VIDEO, video = video, timeInMs = timeInMs)

        @JvmField
        val CREATOR: Parcelable.Creator<ImageSource> = object : Parcelable.Creator<ImageSource> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(source: Parcel): ImageSource = when (Type.values()[source.readInt()]) {
                Type.URI -> ImageSource(Type.URI, uri = source.readParcelable(Uri::class.java.classLoader))
                Type.RESOURCE -> ImageSource(Type.RESOURCE, resourceId = source.readInt())
                Type.VIDEO -> ImageSource(
                    Type.VIDEO,
                    video = source.readParcelable(VideoSource::class.java.classLoader),
                    timeInMs = source.readInt()
                )
            }

            override fun newArray(size: Int): Array<ImageSource?> = arrayOfNulls(size)
        }
    }
}
