package ly.img.android.pesdk.backend.model.state

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * State of the photo export: whether one runs, in which format and where it writes. The events
 * it goes with are [PhotoEditorSaveSettings.Event.EXPORT_START] and `EXPORT_DONE`.
 */
class EditorSaveState : ImglyState() {

    private val saveSettings by lazy { getStateModel(PhotoEditorSaveSettings::class.java) }
    private val loadState by lazy { getStateModel(LoadState::class.java) }

    /**
     * True from [startExport] until the export is done.
     */
    var isInExportMode = false
        /**
         * Set back when the export ends, from elsewhere in the module.
         */
        internal set

    /**
     * Where the export writes, resolved by [startExport] from the [PhotoEditorSaveSettings]
     * output: a new file in the app cache (TEMP), a new media store entry (GALLERY_URI) or the
     * caller's uri (USER_URI).
     */
    var outputUri: Uri? = null
        private set

    /**
     * The format the export writes: the one set, or for AUTO that of the source (PNG stays PNG,
     * anything else becomes JPEG).
     */
    val exportFormat: ExportFormat
        get() = when (saveSettings.exportFormat) {
            // With no image source, AUTO becomes JPEG.
            ExportFormat.AUTO -> if (loadState.imageSource?.imageFormat == ImageFileFormat.PNG) ExportFormat.PNG else ExportFormat.JPEG
            else -> saveSettings.exportFormat
        }

    /**
     * Starts an export: resolves [outputUri] and enters export mode. The editor's render loop and
     * the headless RenderService call it before they render the export chain.
     */
    fun startExport() {
        // The format is resolved once, so the extension and the MIME type always agree.
        val isPng = exportFormat == ExportFormat.PNG
        val extension = if (isPng) ".png" else ".jpg"
        outputUri = when (saveSettings.outputType) {
            // createTempFile adds a unique part to the name, so each export gets a new file.
            OutputType.TEMP -> Uri.fromFile(File.createTempFile("export", extension, IMGLY.appContext.cacheDir))
            OutputType.GALLERY_URI -> {
                // The extension is added only when the converted name does not already end with
                // it.
                val name = SaveSettings.convertFileName(saveSettings.outputName.orEmpty()).let {
                    if (it.endsWith(extension)) it else it + extension
                }
                // Without a folder, the export goes to DCIM.
                val folder = saveSettings.outputFolder ?: Environment.DIRECTORY_DCIM
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, if (isPng) "image/png" else "image/jpeg")
                    // From Android Q on, the media store takes a path relative to the storage
                    // root; before that it needs an absolute path in DATA, and the folder must
                    // already exist.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                    } else {
                        val file = File(Environment.getExternalStoragePublicDirectory(folder), name)
                        file.parentFile?.mkdirs()
                        put(MediaStore.MediaColumns.DATA, file.absolutePath)
                    }
                }
                // The images collection takes only DCIM and Pictures; other folders go in the files one.
                val collection = if (folder.startsWith(Environment.DIRECTORY_DCIM) || folder.startsWith(Environment.DIRECTORY_PICTURES)) {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                } else {
                    MediaStore.Files.getContentUri("external")
                }
                // insert returns null when the entry cannot be made, and outputUri is then null.
                IMGLY.appContext.contentResolver.insert(collection, values)
            }
            // Used as set; it is null when no uri was given.
            OutputType.USER_URI -> saveSettings.outputUri
        }
        // Set only after the uri is resolved, so an exception above leaves the state out of export
        // mode.
        isInExportMode = true
    }
}
