package ly.img.android.pesdk.backend.decoder

/**
 * The file format of an image source, [UNSUPPORTED] when it is unknown.
 */
enum class ImageFileFormat {
    UNSUPPORTED,
    JPEG,
    PNG,
    WEBP,
    GIF,
    BMP,
    HEIF;

    /**
     * The MIME type is lower-cased before matching; a null type (no readable header) gives
     * UNSUPPORTED.
     */
    companion object {
        /** The format of a decoder MIME type (BitmapFactory.Options.outMimeType). */
        internal fun fromMimeType(mimeType: String?): ImageFileFormat = when (mimeType?.lowercase()) {
            "image/jpeg" -> JPEG
            "image/png" -> PNG
            "image/webp" -> WEBP
            "image/gif" -> GIF
            "image/bmp", "image/x-ms-bmp" -> BMP
            "image/heif", "image/heic" -> HEIF
            else -> UNSUPPORTED
        }
    }
}
