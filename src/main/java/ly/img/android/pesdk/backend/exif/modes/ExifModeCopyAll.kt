package ly.img.android.pesdk.backend.exif.modes

import android.media.ExifInterface

/**
 * Keeps every EXIF tag of the source, except those that describe the source file's own layout
 * (sizes, strips, thumbnail) and the maker note, whose binary data does not survive the copy.
 */
class ExifModeCopyAll : ExifMode() {

    override fun copyTags(source: ExifInterface, target: ExifInterface) {
        // Only tags the source holds are set; the others keep what the target has.
        TAGS.forEach { tag -> source.getAttribute(tag)?.let { target.setAttribute(tag, it) } }
    }

    /**
     * SKIPPED must stay declared before TAGS, because companion properties initialize in order.
     * TAGS is built by reflection over the TAG_ constants; distinct drops aliases that share one
     * name.
     */
    private companion object {
        /**
         * These describe how the source file itself is stored; copied, they would contradict the
         * exported JPEG.
         */
        private val SKIPPED = setOf(
            ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_PIXEL_X_DIMENSION, ExifInterface.TAG_PIXEL_Y_DIMENSION,
            ExifInterface.TAG_BITS_PER_SAMPLE, ExifInterface.TAG_COMPRESSION,
            ExifInterface.TAG_PHOTOMETRIC_INTERPRETATION, ExifInterface.TAG_PLANAR_CONFIGURATION,
            ExifInterface.TAG_SAMPLES_PER_PIXEL, ExifInterface.TAG_Y_CB_CR_SUB_SAMPLING,
            ExifInterface.TAG_ROWS_PER_STRIP, ExifInterface.TAG_STRIP_OFFSETS, ExifInterface.TAG_STRIP_BYTE_COUNTS,
            ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT, ExifInterface.TAG_JPEG_INTERCHANGE_FORMAT_LENGTH,
            ExifInterface.TAG_NEW_SUBFILE_TYPE, ExifInterface.TAG_SUBFILE_TYPE,
            ExifInterface.TAG_THUMBNAIL_IMAGE_WIDTH, ExifInterface.TAG_THUMBNAIL_IMAGE_LENGTH,
            ExifInterface.TAG_THUMBNAIL_ORIENTATION, ExifInterface.TAG_MAKER_NOTE,
        )

        /** The names of all tags [ExifInterface] knows, less [SKIPPED]. */
        private val TAGS = ExifInterface::class.java.fields
            .filter { it.name.startsWith("TAG_") && it.type == String::class.java }
            .map { it.get(null) as String }
            .distinct() - SKIPPED
    }
}
