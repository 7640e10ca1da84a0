package ly.img.android.pesdk.backend.exif

import android.media.ExifInterface

/**
 * EXIF names used by the export.
 */
object Exify {

    /**
     * The EXIF tags the export sets itself, with their [ExifInterface] names.
     */
    enum class TAG(val tagName: String) {
        /**
         * tagName is the name ExifMode passes to ExifInterface.setAttribute.
         */
        ORIENTATION(ExifInterface.TAG_ORIENTATION)
    }
}
