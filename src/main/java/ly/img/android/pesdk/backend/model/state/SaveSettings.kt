package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Environment
import android.os.Parcel
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ExportSettings (keep state).
 */
abstract class SaveSettings @JvmOverloads constructor(
        parcel: Parcel? = null
) : ImglySettings(parcel) {
    // ------------------------------------------- EVENTS ----------------------------------------
    @ImglyEvents
    object Event {
        /**
         * This prefix, not the class name, forms the event strings, so changing it renames
         * OUTPUT_URI and JPEG_QUALITY for every listener.
         */
        private const val CLASS = "AbstractSaveSettings"

        /** Is called when the output uri has changed. */
        const val OUTPUT_URI = "$CLASS.OUTPUT_URI"
        /** Adjust quality of JPEG image for saving. */
        const val JPEG_QUALITY = "$CLASS.JPEG_QUALITY"
    }

    private val outputFolderDelegate = ValueImp<String?>(
            null, String::class.java, RevertStrategy.NONE, true, arrayOf(),
            null, null, null, null, null
    )
    private val outputNameDelegate = ValueImp<String?>(
            null, String::class.java, RevertStrategy.NONE, true, arrayOf(),
            null, null, null, null, null
    )

    /**
     * Only this value lists an event, so assigning outputUri raises OUTPUT_URI; the folder, name,
     * mode, format and type setters raise none.
     */
    private val outputUriDelegate = ValueImp<Uri?>(
            null, Uri::class.java, RevertStrategy.NONE, true, arrayOf(Event.OUTPUT_URI),
            null, null, null, null, null
    )
    private val outputModeDelegate = ValueImp(
            OutputMode.EXPORT_ALWAYS,
            OutputMode::class.java, RevertStrategy.NONE, true, arrayOf(),
            null, null, null, null, null)
    private val exportFormatDelegate = ValueImp(
            ExportFormat.AUTO,
            ExportFormat::class.java, RevertStrategy.NONE, true, arrayOf(),
            null, null, null, null, null
    )

    /**
     * TEMP is the starting output type, matching what setOutputToTemp sets.
     */
    private val outputTypeValueDelegate = ValueImp(
            OutputType.TEMP,
            OutputType::class.java, RevertStrategy.NONE, true, arrayOf(),
            null, null, null, null, null
    )

    /**
     * Returns the path to the folder where the finished photo will be saved.
     */
    var outputFolder by outputFolderDelegate

    /**
     * Returns the name of the file that will be saved.
     *
     * ---
     *
     * Note: You can specify a date format by surrounding chars with < and >. Call
     * [SaveSettings.convertFileName] to replace them with the actual value.
     *
     * For example the following name:
     * `img_<yyyy-MM-dd HH:mm:ss>.jpg` will be converted to `img_2019-01-31 23:59:59.jpg`.
     *
     */
    var outputName by outputNameDelegate
    /**
     * Returns the URI of the file that will be saved.
     */
    var outputUri by outputUriDelegate
        /**
         * Private setter: the outputUri can change only through the setOutputTo functions, which
         * keep it consistent with outputTypeValue.
         */
        private set

    /**
     * Use this to force the editor to export the final image.
     *
     * Default is [OutputMode.EXPORT_ALWAYS].
     */
    var outputMode by outputModeDelegate

    /**
     * Use this to define the format of the output file.
     *
     * Default value is [ExportFormat.AUTO]
     */
    var exportFormat by exportFormatDelegate
        protected set

    /**
     * Kept private so the type changes only together with outputUri in the setOutputTo functions.
     */
    private var outputTypeValue by outputTypeValueDelegate

    /**
     * Get the currently set output type.
     */
    val outputType: OutputType
        get() = outputTypeValue

    /**
     * This can be used to move the final image to a specified image folder on the storage.
     *
     * To give the path to the gallery use [Environment.DIRECTORY_DCIM], which is also the default.
     *
     * @param folder The target folder the image should be moved to on the device.
     * @param name Set a file name, when null is set "vid_<yyyy_MM_dd_HH_mm_ss>" for VESDK and
     * "img_<yyyy_MM_dd_HH_mm_ss>" otherwise will be used.
     */
    @JvmOverloads
    fun setOutputToGallery(folder: String = Environment.DIRECTORY_DCIM, name: String? = null) {
        // The default name holds a <...> date pattern, which convertFileName expands; for example
        // "img_<yyyy_MM_dd_HH_mm_ss>" becomes "img_2019_01_31_23_59_59".
        val fileName = name ?: if (product == IMGLYProduct.VESDK) {
            "vid_<yyyy_MM_dd_HH_mm_ss>"
        } else {
            "img_<yyyy_MM_dd_HH_mm_ss>"
        }

        outputFolder = folder
        outputName = fileName
        outputTypeValue = OutputType.GALLERY_URI
        // A gallery target has no user Uri, so any earlier one is cleared, which also raises
        // OUTPUT_URI.
        outputUri = null
    }


    /**
     * This will save the final image to a temporary folder.
     *
     * This is the default value.
     */
    fun setOutputToTemp() {
        // Folder and name are left as they were; only the type and Uri reset.
        outputTypeValue = OutputType.TEMP
        outputUri = null
    }

    /**
     * This can be used when the final image should be saved to a custom Uri.
     */
    fun setOutputToUri(outputUri: Uri) {
        // The type is set before the Uri, so OUTPUT_URI listeners already see USER_URI.
        outputTypeValue = OutputType.USER_URI
        this.outputUri = outputUri
    }

    /**
     * Always false, so these settings never count as changed from their defaults.
     */
    override fun hasNonDefaults(): Boolean = false

    override fun clone(): Any = super.clone()

    /** Manage Static logic that is shared across all instances of SaveSettings. */
    companion object {
        /**
         * Set the locale to format the output filename.
         *
         * [Locale.US] is default.
         */
        @JvmStatic
        var locale: Locale = Locale.US

        /**
         * Convert the string surrounded by < and > chars. Using these surrounded chars as date
         * parser like the char rules of [SimpleDateFormat].
         *
         * > For example the input string `video_<yyyy-MM-dd>` would return the date like
         * > `video_2019-12-31`.
         */
        @JvmStatic
        var convertFileName: (String) -> String = { fileName: String ->
            "[<]([^<]*)[>]".toRegex().replace(fileName) { result ->
                if (result.groupValues.size > 1) {
                    // Group 1 is the text between < and >; the pattern excludes <, so "a<b<c>"
                    // matches only "<c>".
                    val dateFormat = result.groupValues[1]
                    // Uses the shared companion locale, so changing it affects the file names of
                    // every instance; an invalid pattern makes SimpleDateFormat throw.
                    val sdf = SimpleDateFormat(dateFormat, locale)
                    // Each match formats its own new Date, so two patterns in one name may show
                    // slightly different times.
                    sdf.format(Date())
                } else ""
            }
        }
    }
}
