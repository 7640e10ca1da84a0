package ly.img.android.pesdk.backend.model.constant

/**
 * The export formats of a photo.
 */
enum class ImageExportFormat(val exportFormat: ExportFormat) {
    /**
     * Each constant maps to the ExportFormat of the same name.
     */
    AUTO(ExportFormat.AUTO),
    JPEG(ExportFormat.JPEG),
    PNG(ExportFormat.PNG)
}
