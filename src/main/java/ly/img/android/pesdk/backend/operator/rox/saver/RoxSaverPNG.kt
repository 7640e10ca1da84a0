/*
 * Exports the edited image as one PNG file. startExport fixes the output size and opens a stream
 * to the save state's output URI. processChunk renders the crop region through a PNG-preparation
 * shader into a framebuffer texture, reads the pixels into a bitmap and compresses it into that
 * stream. Because processChunk relies on the size and stream set by startExport, startExport must
 * run first.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import java.io.OutputStream
import kotlin.io.use
import kotlin.math.roundToInt
import ly.img.android.opengl.programs.GlProgramPreparePNGData
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMax

/**
 * This executes the saving logic for PNG images
 *
 * @see RoxSaveOperation
 */
class RoxSaverPNG(saveOperation: RoxSaveOperation) :
    AbstractRoxSaver(saveOperation) {
    // Helpers
    private val showState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }
    private val transformSettings by lazy { stateHandler.getStateModel(TransformSettings::class.java) }

    private val saveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }

    // Export Settings
    private var exportWidth = 0
    private var exportHeight = 0

    // Tmp Data
    private val prepareTexture by SetupInit(true) {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_NEAREST)
        }
    }

    // OpenGL Objects
    private val colorShiftGlProgram by SetupInit(true) { GlProgramPreparePNGData() }


    private var outputStream: OutputStream? = null

    override fun startExport() {
        // Create export size
        val fullCropRect = showState.getCropRegion(MultiRect.obtain())
        // The crop's own size is passed along with each side capped at
        // GlTexture.maxFrameBufferSize, so the export never exceeds what a framebuffer can hold.
        val maxRect = MultiRect.generateCenteredRect(
            fullCropRect.width,
            fullCropRect.height,
            fullCropRect.width.toDouble().butMax(GlTexture.maxFrameBufferSize.toDouble()),
            fullCropRect.height.toDouble().butMax(GlTexture.maxFrameBufferSize.toDouble())
        )

        when {
            // A fixed-size aspect config takes priority: its crop width and height are used as is,
            // without the framebuffer cap.
            transformSettings.aspectConfig.isHasFixedSize -> {
                exportWidth = transformSettings.aspectConfig.cropWidth
                exportHeight = transformSettings.aspectConfig.cropHeight
            }
            else -> {
                exportWidth = maxRect.width.roundToInt()
                exportHeight = maxRect.height.roundToInt()
            }
        }
        // Both rects come from a pool and are handed back once their sizes have been copied into
        // the fields.
        maxRect.recycle()
        fullCropRect.recycle()

        // Init encoder
        val outputUri = saveState.outputUri
        // Without an output URI the stream stays null, so processChunk renders but writes nothing.
        if (outputUri != null) {
            outputStream = Encoder.createOutputStream(outputUri)
        }
    }

    override fun startChunkBench() {

    }

    override fun processChunk(iterationStep: Int): ProcessResult {
        val chunkScissor = transformSettings.getCropRect(MultiRect.obtain())

        val tile = requestTile(chunkScissor)
        chunkScissor.recycle()
        // A missing tile ends this call with INIT_PHASE instead of DONE, before any rendering or
        // encoding.
        if (tile == null) return ProcessResult.INIT_PHASE

        updatePreviewTexture(tile)

        prepareTexture.run {
            // Sizing the target to the export dimensions makes the blit scale the tile to the
            // output size.
            changeSize(exportWidth, exportHeight)

            // The finally block always ends recording, and a shader error is only printed, so
            // encoding still reads whatever the texture holds.
            try {
                startRecord(true, 0)
                colorShiftGlProgram.use()
                colorShiftGlProgram.setUniformImage(tile)
                colorShiftGlProgram.blitToViewPort()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                stopRecord()
            }
        }

        // Encode to file
        outputStream?.use {
            val compressBuffer = prepareTexture.copyToRaw().data
            val bitmap = Bitmap.createBitmap(
                compressBuffer,
                exportWidth,
                exportHeight,
                Bitmap.Config.ARGB_8888
            )
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            bitmap.recycle()
        }

        // The whole crop is handled as one tile, so one successful pass completes the export.
        return ProcessResult.DONE
    }

    override fun interruptChunkBench() {
    }

    override fun finishingExport() {
        outputStream = null
    }
}
