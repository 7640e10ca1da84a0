/*
 * Supplies the source image as a GL texture for the rox pipeline. It either passes through a
 * texture returned by sourceTextureAsRequestedOrNull, or reads the requested region out of a
 * GlSourceTileTexture into a temporary frame buffer. glSetup creates the tile texture and the
 * shared preview texture once, and uploadImageToTexture assigns a new source whenever the load
 * settings URI changes. Across calls, doOperation keeps pictureLoaded, compositionMode and
 * isNewSource to decide when to flag itself incomplete or dirty and when to tell LoadState the
 * source is preloaded. Preview requests also fill a square preview texture.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.net.Uri
import android.opengl.GLES20
import androidx.annotation.WorkerThread
import kotlin.math.min
import kotlin.math.roundToInt
import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlSourceTileTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.operator.rox.models.Requested

open class RoxLoadOperation : RoxGlOperation() {

    private val loadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
    private val saveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
    private val loadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }
    private var sourceUri: Uri? = null
    private lateinit var sourceTileTexture: GlSourceTileTexture

    override fun getEstimatedMemoryConsumptionFactor() = 1f
    /**
     * Set when GL resources are released and cleared again by the next preview request.
     */
    private var reloadNeeded = false
    private var pictureLoaded = false
    val previewShape by SetupInit { GlRect() }
    var compositionMode = false

    /**
     * True after each source change until the first complete load of an image, so
     * notifySourcePreloaded fires once per source.
     */
    var isNewSource = true

    override fun glSetup(): Boolean {
        // The texture objects are created on the first setup only, and later setups reuse them.
        if (!::sourceTileTexture.isInitialized) {
            sourceTileTexture = GlSourceTileTexture()

            sourceTileTexture.setOnUpdate {
                // Outside export mode, a tile update marks the operation dirty so it is redrawn.
                if (!saveState.isInExportMode) {
                    flagAsDirty()
                }
            }

            // Square preview thumbnail of 72 density-independent pixels
            previewTexture = GlFrameBufferTexture((72 * uiDensity).roundToInt(), (72 * uiDensity).roundToInt()).also {
                it.setBehave(GLES20.GL_LINEAR)
            }
        }
        // Setup succeeds only once the source info is ready; otherwise it returns false without
        // uploading.
        return if (loadState.isSourceInfoReady()) {
            uploadImageToTexture()
            true
        } else false
    }

    override fun onRelease() {
        super.onRelease()
        reloadNeeded = true
    }

    override fun doOperation(requested: Requested): GlTexture? {
        val preLoaderAnswer = sourceTextureAsRequestedOrNull(requested)
        // A non-null answer is returned as is, and compositionMode records that this path was
        // taken.
        if (preLoaderAnswer != null) {
            compositionMode = true
            if (requested.isPreviewMode) {
                val bufferTexture = previewTexture

                if (bufferTexture != null) {
                    // The preview piece is the largest square of the request; for example, 400×300
                    // becomes 300×300.
                    val pivotPreLoadedPiece = MultiRect.obtain(0, 0, requested.width, requested.height)
                        .also {
                            val size = min(it.width, it.height)
                            it.setSize(size, size, null)
                        }

                    bufferTexture.copyChunkOf(
                        preLoaderAnswer,
                        pivotPreLoadedPiece,
                        requested.width,
                        requested.height
                    )
                    pivotPreLoadedPiece.recycle()
                }
            }
            return preLoaderAnswer
        }

        // A full-resolution request made before an image has loaded marks the result incomplete.
        if (!requested.isPreviewMode && !pictureLoaded) {
            flagAsIncomplete()
        }

        if (compositionMode) {
            compositionMode = false
            // After a pass-through request, pictureLoaded is recomputed from whether the tile
            // texture has a source and the source type is an image.
            pictureLoaded = sourceTileTexture.hasSource() &&
                    loadState.sourceType == LoadState.SourceType.IMAGE
        }

        // check for ready loaded image
        if (!requested.isPreviewMode) {
            // Only non-preview requests trigger an upload from here.
            if (!sourceTileTexture.hasSource()) {
                uploadImageToTexture()
            }
        } else if (reloadNeeded) {
            reloadNeeded = false
        }

        val requestedTexture = GlFrameBufferTexture.tempFrameBufferTexture(requested.width, requested.height)
        requestedTexture.setBehave(GLES20.GL_LINEAR)

        // The third argument is true only for non-preview requests, and a false return marks the
        // result incomplete.
        val isComplete = sourceTileTexture.loadBufferedTexture(
            requested.region, requestedTexture,
            !requested.isPreviewMode
        )

        if (!isComplete) {
            flagAsIncomplete()
        } else if (isNewSource && pictureLoaded) {
            isNewSource = false
            loadState.notifySourcePreloaded()
        }


        if (requested.isPreviewMode) {
            val bufferTexture = previewTexture

            if (bufferTexture != null) {
                // The square is cut from the requested region; a 1000×600 region gives 600×600.
                val pivotPreviewPiece = MultiRect.obtain(requested.region)
                    // Calculate the square
                    .also {
                        val size = min(it.width, it.height)
                        it.setSize(size, size, null)
                    }

                sourceTileTexture.loadBufferedTexture(pivotPreviewPiece, bufferTexture, false)
                pivotPreviewPiece.recycle()
            }
        }

        // canCache is set to true in uploadImageToTexture for image sources; while it is false,
        // each run marks the operation dirty again.
        if (!canCache) {
            flagAsDirty()
        }

        return requestedTexture
    }

    @WorkerThread
    @OnEvent("EditorShowState.IMAGE_RECT", ignoreReverts = true, doInitCall = false)
    open fun uploadImageToTexture() {
        if (::sourceTileTexture.isInitialized) {

            val newUri = loadSettings.source
            if (sourceUri != newUri) {
                sourceUri = newUri
                when (loadState.sourceType) {
                    // A broken source shows a placeholder drawable and leaves pictureLoaded
                    // unchanged.
                    LoadState.SourceType.BROKEN -> {
                        val source = ImageSource.create(R.drawable.imgly_broken_or_missing_file)
                        sourceTileTexture.setSource(source, false)
                    }
                    LoadState.SourceType.VIDEO -> {
                        // A video source sets no tile source here.
                        pictureLoaded = false
                    }
                    else -> {
                        pictureLoaded = true
                        val source = ImageSource.create(loadSettings.source)
                        // The export mode flag is passed along with the new source.
                        sourceTileTexture.setSource(source, saveState.isInExportMode)
                        canCache = true
                    }
                }
                isNewSource = true
            }
        }
    }

    companion object {

        /**
         * Held in the companion, so all instances share one preview texture, bound to the GL
         * context.
         */
        var previewTexture by GlObject.GlContextBound { null as GlFrameBufferTexture? }

    }

}
