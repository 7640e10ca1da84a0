package ly.img.android.pesdk.backend.model.constant

/**
 * Where the result is written.
 */
enum class OutputType {
    /** A file in the app's cache folder. */
    TEMP,

    /** A new entry of the media gallery. */
    GALLERY_URI,

    /** The uri the user has set. */
    USER_URI
}
