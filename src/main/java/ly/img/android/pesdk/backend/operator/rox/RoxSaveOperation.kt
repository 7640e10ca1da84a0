package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.AbstractRoxSaver
import ly.img.android.pesdk.backend.operator.rox.saver.ProcessResult
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverJPEG
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverPNG

/**
 * The sink of the export chain: writes the photo with a [RoxSaverJPEG] or [RoxSaverPNG], as
 * [EditorSaveState.exportFormat] says, one step per `render(false)`. The first render of an
 * export (after [EditorSaveState.startExport]) starts the saver and sends `EXPORT_START`; the
 * render whose step is done ends the file, leaves export mode and sends `EXPORT_DONE`.
 */
class RoxSaveOperation : RoxGlOperation() {

    private val saveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    private val progressState by lazy { stateHandler.getStateModel(ProgressState::class.java) }
    private val transformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }

    private var saver: AbstractRoxSaver? = null
    private var step = 0

    /**
     * The latest picture of the running export (set by its saver), for a display of its progress.
     */
    var previewTexture: GlTexture? = null
        internal set

    init {
        // Each render has to reach doOperation to advance the export by one step, so its result is
        // not cached.
        canCache = false
    }

    override fun doOperation(requested: Requested): GlTexture? {
        // The first render of an export creates the saver; later renders reuse it until DONE
        // clears it.
        val saver = saver ?: startSaver()
        saver.startChunkBench()
        val result = saver.processChunk(step)
        saver.interruptChunkBench()
        when (result) {
            // The step stays unchanged, so the same step runs again on the next render.
            ProcessResult.INIT_PHASE -> {}
            ProcessResult.PROCESSING -> step++
            ProcessResult.DONE -> {
                // The file is ended before the setup values are released and before EXPORT_DONE is
                // sent. Clearing the saver makes the next export start a new one.
                saver.finishingExport()
                saver.releaseSetupValues()
                this.saver = null
                previewTexture = null
                // Progress ends at 1, after starting at 0 in startSaver.
                progressState.setExportProgress(0, 1, 1)
                saveState.isInExportMode = false
                saveState.dispatchEvent(PhotoEditorSaveSettings.Event.EXPORT_DONE)
            }
        }
        // The output goes to a file, so this operation gives no texture to the chain.
        return null
    }

    private fun startSaver(): AbstractRoxSaver {
        val saver = if (saveState.exportFormat == ExportFormat.PNG) RoxSaverPNG(this) else RoxSaverJPEG(this)
        this.saver = saver
        // Each export counts its steps from 0.
        step = 0
        saveState.dispatchEvent(PhotoEditorSaveSettings.Event.EXPORT_START)
        progressState.setExportProgress(0, 1, 0)
        saver.startExport()
        return saver
    }

    /**
     * Renders [rect] (in the oriented image) at [sampling] through the export chain.
     *
     * @return the texture, or null if the chain gave none or an incomplete one.
     */
    internal fun requestTile(rect: MultiRect, sampling: Float): GlTexture? {
        val transformation = transformSettings.obtainImageTransformation()
        val request = Request.obtain()
        request.setIsPreviewMode(false)
        request.setTransformation(transformation)
        request.setRegion(rect, sampling, 0)
        transformation.recycle()
        val result = requestSource(request)
        request.recycle()
        // An incomplete result counts as none, so the saver retries the step.
        val texture = if (result != null && result.isComplete && result.hasResult()) result.asGlTexture() else null
        // The result is recycled only after the texture was taken from it.
        result?.recycle()
        return texture
    }
}
