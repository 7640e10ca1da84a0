package ly.img.android.pesdk.backend.model.constant

/**
 * When the editor writes its result.
 */
enum class OutputMode {
    /** The result is always exported. */
    EXPORT_ALWAYS
}
