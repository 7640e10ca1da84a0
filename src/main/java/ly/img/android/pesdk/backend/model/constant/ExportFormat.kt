package ly.img.android.pesdk.backend.model.constant

/**
 * The file format of the result.
 */
enum class ExportFormat {
    /** The format of the source. */
    AUTO,
    /**
     * EditorSaveState.exportFormat resolves AUTO to one of these two formats.
     */
    JPEG,
    PNG
}
