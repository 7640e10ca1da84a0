package ly.img.android.pesdk.backend.operator.rox.saver

import kotlin.reflect.KProperty
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.ui.activity.StateHandlerAware

/**
 * Writes the result of one export into a file, step by step, on the GL thread. The
 * [RoxSaveOperation] makes one saver per export and calls [startExport], then per render
 * [startChunkBench], [processChunk] (the same step again after [ProcessResult.INIT_PHASE]) and
 * [interruptChunkBench], and once a step is [ProcessResult.DONE], [finishingExport].
 */
abstract class AbstractRoxSaver(private val saveOperation: RoxSaveOperation) : StateHandlerAware {

    override val stateHandler: StateHandler
        get() = saveOperation.stateHandler

    /**
     * Every SetupInit of this saver adds itself here when it is constructed, so releaseSetupValues
     * reaches each one.
     */
    private val setupValues = ArrayList<SetupInit<*>>()

    /**
     * Delegate for a value of the export, made at its first read (on the GL thread). With
     * [releaseAfterExport] its GL object is released when the export is done.
     */
    inner class SetupInit<T>(private val releaseAfterExport: Boolean, private val init: () -> T) {
        private var value: Any? = null
        // This flag is kept apart from the value, so a null result counts as made and init runs
        // only once.
        private var isSet = false

        init {
            // An inner class can reach the list of its own saver, which ties each delegate to the
            // saver that made it.
            setupValues.add(this)
        }

        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // There is no lock here: reads are expected on the GL thread only.
            if (!isSet) {
                value = init()
                isSet = true
            }
            return value as T
        }

        internal fun release() {
            // Values not marked for release stay made. A released value is made again by the next
            // read.
            if (isSet && releaseAfterExport) {
                (value as? GlObject)?.releaseGlContext()
                value = null
                isSet = false
            }
        }
    }

    /**
     * Releases the [SetupInit] values made to be released after the export.
     */
    internal fun releaseSetupValues() {
        setupValues.forEach { it.release() }
    }

    /**
     * Renders [rect] of the image (in the oriented image, see
     * [ly.img.android.pesdk.backend.model.state.TransformSettings.obtainImageTransformation]),
     * [sampling] image pixels per output pixel, through the export chain.
     *
     * @return the texture, or null while the chain is not ready (the step should be tried again).
     */
    fun requestTile(rect: MultiRect, sampling: Float = 1f): GlTexture? = saveOperation.requestTile(rect, sampling)

    /**
     * Shows [texture] as the latest picture of the export.
     */
    fun updatePreviewTexture(texture: GlTexture) {
        saveOperation.previewTexture = texture
    }

    /** Sets up the export: its size, its encoder and its output. */
    abstract fun startExport()

    /** Called before the step of a render. */
    abstract fun startChunkBench()

    /** Writes step [iterationStep] of the export. */
    abstract fun processChunk(iterationStep: Int): ProcessResult

    /** Called after the step of a render. */
    abstract fun interruptChunkBench()

    /** Ends the file once the last step is done. */
    abstract fun finishingExport()
}
