/*
 * Writes the edited image as a JPEG, either as one bitmap or as a grid of tiles rendered with
 * OpenGL. startExport picks the output size and tile grid from free memory and the GPU texture
 * limit. For tiled export it writes a native JPEG header with the source Exif straight into the
 * output; for small images it opens a temporary file instead. processChunk then runs once per step
 * in row-major order: it requests a tile, draws it into the preview, and for tiled export hands
 * the rendered framebuffer to native code that appends it to the open stream. finishingExport
 * closes the stream, or copies the temporary file plus Exif into the output.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.media.ExifInterface
import android.opengl.GLES20
import ly.img.android.opengl.EGLLogWrapper
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.programs.GlProgramShiftOrderAndConvertToYUV
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.exif.Exify
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.ui.utils.MemoryUtility
import ly.img.android.pesdk.utils.ExifUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import kotlin.io.createTempFile
import kotlin.io.use
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt

class RoxSaverJPEG(saveOperation: RoxSaveOperation) : AbstractRoxSaver(saveOperation) {

    private val transformSettings by stateHandlerResolve<TransformSettings>()
    private val saveSettings by stateHandlerResolve<PhotoEditorSaveSettings>()
    private val saveState by stateHandlerResolve<EditorSaveState>()
    private val progressState by stateHandlerResolve<ProgressState>()
    private val showState by stateHandlerResolve<EditorShowState>()
    private val loadSettings by stateHandlerResolve<LoadSettings>()

    /**
     * Area of the source image being exported; every chunk rect is offset from its top-left. It is
     * set in startExport, so it must not be read before that runs.
     */
    lateinit private var cropRect: MultiRect
    /**
     * For tiled export, the final output, left open from header writing until finishingExport. For
     * single-chunk export, a stream into nativeEncodeTempFile.
     */
    lateinit private var outputStream: OutputStream

    private var exportQuality = 0
    private var exportWidth: Int = 0
    private var exportHeight: Int = 0

    private var chunkWidth: Int = 0
    private var chunkHeight: Int = 0
    private var chunksPerLine: Int = 0
    private var chunksLineCount: Int = 0
    /**
     * Source pixels per output pixel. It is 1 unless the aspect has a fixed size; for example, a
     * 4000-wide crop exported 2000 wide gives 2.
     */
    private var sampling = 1f

    /**
     * Number of processChunk calls expected; the step index stepCount - 1 returns DONE.
     */
    private var stepCount = 0
    private var exportInOneChunk = false

    private val prepareTexture by SetupInit(true) { GlFrameBufferTexture() }
    private val previewChunkRect by SetupInit(true) { GlRect() }
    private val previewTexture by SetupInit(true) { GlFrameBufferTexture() }

    private val colorShiftGlProgram by SetupInit(true) { GlProgramShiftOrderAndConvertToYUV() }
    private val shapeDraw by SetupInit(true) { GlProgramShapeDraw() }

    private var nativeEncodeTempFile: File? = null

    /**
     * Scratch byte array passed to all three native calls.
     */
    private val buffer = ByteArray(1024 * 8)

    override fun startExport() {
        // load the native encoder library
        lazyLoadNativeLib

        cropRect = transformSettings.obtainFitRect(transformSettings.obtainImageTransformation())

        // A fifth of the free memory; the row count divides the raw 4-bytes-per-pixel image size
        // by this budget.
        val maxChunkMemory: Long = MemoryUtility.maxFreeMemory / 5

        val maxTextureSize = GlTexture.getMaxTextureSize().toLong()
        // For a 4096 texture limit: sqrt(4096 * 4096 / 2) is about 2896.3, floored to 2896, then
        // halved to 1448.
        val maxSafeChunkSize: Double = floor(sqrt(maxTextureSize * maxTextureSize / 2.0)) / 2.0

        exportQuality = saveSettings.jpegQuality

        if (transformSettings.aspectConfig.isHasFixedSize) {
            exportWidth = transformSettings.aspectConfig.cropWidth
            exportHeight = transformSettings.aspectConfig.cropHeight
            sampling = (cropRect.width.roundToInt() / exportWidth.toFloat())
        } else {
            exportWidth = cropRect.width.roundToInt()
            exportHeight = cropRect.height.roundToInt()
            sampling = 1f
        }

        // Images under 64 pixels on either side skip tiling and are compressed as a single bitmap.
        if (exportWidth < 64 || exportHeight < 64) {
            exportInOneChunk = true
            chunksPerLine = 1
            chunksLineCount = 1
            chunkWidth = exportWidth
            chunkHeight = exportHeight
        } else {
            exportInOneChunk = false

            // Column count follows the texture limit, row count the memory budget. For example,
            // 6000x4000 with a 50,000,000-byte budget needs 96,000,000 bytes, giving 2 rows before
            // butMin(3) is applied.
            chunksPerLine = ceil(exportWidth / maxSafeChunkSize).toInt().butMin(3)
            chunksLineCount = ceil(exportWidth * exportHeight * 4.0 / maxChunkMemory).toInt().butMin(3)

            chunkHeight = ceil(exportHeight / chunksLineCount.toFloat()).toInt()

            // When the width is a multiple of 8, chunk height is rounded up to a multiple of 8,
            // for example 334 to 336.
            if (exportWidth % 8 == 0) {
                chunkWidth = ceil(exportWidth / chunksPerLine.toFloat()).toInt()
                chunkHeight += (8 - chunkHeight % 8) % 8
            } else {
                chunkWidth = ceil(exportWidth / chunksPerLine.toFloat()).toInt()
                // Otherwise it is rounded up to a multiple of 64, for example a height of 200 in 3
                // rows gives 67, which becomes 128.
                chunkHeight += (64 - chunkHeight % 64) % 64
                // Steps back one multiple of 64 if the rounding pushed the height past the safe
                // texture size.
                if (chunkHeight > maxSafeChunkSize)
                    chunkHeight -= 64

                // Rounding can leave rows missing at the bottom, or trailing rows wholly below the
                // image, so the row count is recomputed from the rounded height.
                if (chunkHeight * chunksLineCount != exportHeight) {
                    // With the example above, 128 * 3 = 384 is not 200, so the row count becomes
                    // ceil(200 / 128) = 2.
                    chunksLineCount = ceil(exportHeight / chunkHeight.toFloat()).toInt()
                }
            }
        }

        stepCount = chunksLineCount * chunksPerLine
        if (!exportInOneChunk) {
            // The header is first written to a temporary file so that writeExif can read it as a
            // JPEG stream and merge the source Exif in front of the tile data.
            val headerTempFile = createTempFile()
            FileOutputStream(headerTempFile).use { outputStream ->
                writeHeader(
                    outputStream,
                    buffer,
                    exportWidth,
                    exportHeight,
                    chunkWidth,
                    chunkHeight,
                    exportQuality
                )
            }

            FileInputStream(headerTempFile).use { headerInputStream ->
                val exifMode = saveSettings.exifMode

                exifMode.setExifTagValue(Exify.TAG.ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toShort())

                // Throws if no output URI has been set.
                val outputUri =
                    saveState.outputUri!!

                // If no output stream can be created, the header file is deleted and the export
                // fails.
                outputStream =
                    Encoder.createOutputStream(outputUri) ?: run {
                        headerTempFile.delete()
                        throw IllegalStateException("The output can not be opened.")
                    }

                // Only the Exif source stream is closed here; outputStream stays open for the
                // tiles appended by processChunk.
                Decoder.getInputStream(loadSettings.source).use { exifSourceInputStream ->
                    exifMode.writeExif(
                        exifSourceInputStream,
                        headerInputStream,
                        outputStream,
                        false
                    )
                }

                loadSettings.source?.also { ExifUtils.printRedactionWarning(it) }
            }

            // Once merged into the output, the header file is no longer needed.
            headerTempFile.delete()
        } else {
            // The single bitmap is compressed into this file first, so the Exif can be merged in
            // finishingExport.
            nativeEncodeTempFile = createTempFile().also { tempFile ->
                outputStream = FileOutputStream(tempFile)
            }
        }
    }

    /**
     * Maps a step index to its source rect in row-major order, scaled by sampling. For example,
     * with 3 chunks per line, step 4 is row 1, column 1, with its top-left one chunk width and one
     * chunk height past cropRect's corner.
     */
    private fun obtainChunkSource(iterationStep: Int): MultiRect {
        val row: Int = iterationStep / chunksPerLine
        val column: Int = iterationStep % chunksPerLine

        val width = chunkWidth * sampling
        val height = chunkHeight * sampling

        val left = cropRect.left + column * width
        val top = cropRect.top + row * height

        return MultiRect.obtain(left, top, left + width, top + height)
    }

    override fun startChunkBench() {}

    private fun isLastBufferInLine(iterationStep: Int): Boolean =
        iterationStep % chunksPerLine == chunksPerLine - 1


    override fun processChunk(
        iterationStep: Int
    ): ProcessResult {
        val chunk = obtainChunkSource(iterationStep)
        // Passing sampling lets the tile be rendered at output resolution from a larger source
        // area.
        val texture = requestTile(chunk, sampling)

        // The preview quad is positioned before the null check. The rect is recycled right after
        // setShape uses it, so it must not be used again.
        chunk.flipVertical()
        previewChunkRect.setShape(chunk, null, cropRect)
        chunk.recycle()

        if (texture == null) {
            // No tile available, go back to the init phase
            return ProcessResult.INIT_PHASE
        }

        if (exportInOneChunk) {
            // If the image is small no need for special treatment
            prepareTexture.copyFrom(texture, exportWidth, exportHeight)
            // The single-chunk path returns DONE at once, so only step 0 ever runs for small
            // images.
            prepareTexture.copyToBitmap().compress(
                Bitmap.CompressFormat.JPEG,
                exportQuality,
                outputStream
            )
            return ProcessResult.DONE
        }

        prepareTexture.apply {
            // Width and height are passed in swapped order. A failed draw is only printed, and
            // stopRecord in finally still ends recording, so export continues.
            changeSize(chunkHeight, chunkWidth)
            try {
                startRecord(true, 0)
                colorShiftGlProgram.use()
                colorShiftGlProgram.setUniformImage(texture)
                colorShiftGlProgram.blitToViewPort()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                stopRecord()
            }
        }

        previewTexture.apply {
            // The preview is drawn at the stage size, showing the current tile inside the crop
            // area.
            changeSize(showState.stageWidth, showState.stageHeight)
            try {
                startRecord(false, 0)
                previewChunkRect.enable(shapeDraw)
                shapeDraw.setUniformImage(texture)
                previewChunkRect.draw()
                previewChunkRect.disable()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                stopRecord()
            }
        }
        // Progress counts from 1, so the last step reports stepCount of stepCount.
        progressState.setExportProgress(0, stepCount, iterationStep + 1)

        updatePreviewTexture(previewTexture)

        // Rebinds the chunk framebuffer and viewport, because the preview drawing above left a
        // different target bound.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prepareTexture.frameBufferId)
        prepareTexture.glViewport.enable(prepareTexture.textureWidth, prepareTexture.textureHeight)


        // Blocks until every queued GL command has finished, so the native read sees the completed
        // chunk.
        GLES20.glFinish()
        readChunkInSwappedOrder(outputStream, buffer)
        EGLLogWrapper.readGlError()

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        prepareTexture.glViewport.disable()

        // Any step at or past the last index ends the export.
        return if (iterationStep >= stepCount - 1) {
            ProcessResult.DONE
        } else {
            ProcessResult.PROCESSING
        }
    }

    override fun interruptChunkBench() {}

    override fun finishingExport() {
        // Tiled export appends the end data after the last chunk, then flushes and closes the
        // output.
        if (!exportInOneChunk) {
            writeEOF(outputStream, buffer)
            outputStream.flush()
            outputStream.close()
        } else {
            // The temporary stream is closed first, so its compressed bytes are complete before
            // the file is read back.
            outputStream.close()
            val exifMode = saveSettings.exifMode

            exifMode.setExifTagValue(Exify.TAG.ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toShort())

            val outputUri =
                saveState.outputUri!!

            // The output, the temporary JPEG and the Exif source are all closed by their use
            // blocks after writeExif finishes.
            Encoder.createOutputStream(outputUri).use { output ->
                FileInputStream(nativeEncodeTempFile).use { input ->
                    Decoder.getInputStream(loadSettings.source).use { exifSource ->
                        exifMode.writeExif(exifSource, input, output, true)
                    }
                }
            }

            loadSettings.source?.also { ExifUtils.printRedactionWarning(it) }

            nativeEncodeTempFile?.delete()
        }
    }

    companion object {
        /**
         * Accessing this in startExport loads the native library on first use; the lazy delegate
         * keeps that to once per process.
         */
        private val lazyLoadNativeLib by lazy {
            System.loadLibrary("rox")
        }
    }

    /**
     * Receives both the full size and the chunk size together with the JPEG quality.
     */
    private external fun writeHeader(
        outputStream: OutputStream,
        buffer: ByteArray,
        width: Int,
        height: Int,
        chunkWidth: Int,
        chunkHeight: Int,
        quality: Int
    )

    /**
     * Called only while prepareTexture's framebuffer is bound and its viewport enabled, after
     * glFinish.
     */
    private external fun readChunkInSwappedOrder(outputStream: OutputStream, buffer: ByteArray)

    private external fun writeEOF(outputStream: OutputStream, buffer: ByteArray)

}
