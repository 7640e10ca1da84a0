/*
 * Draws a watermark image over each requested chunk of the source texture, sized and placed
 * relative to the visible region of the transformed image. doOperation fetches the source, and
 * when a watermark image is set it reloads a scaled bitmap into a GL texture if settings asked for
 * it or the visible region changed by at least CACHE_THRESHOLD. That reload runs in the background
 * for previews and synchronously for export. Until the first bitmap is uploaded, the source passes
 * through and the result is flagged incomplete. Settings events and glSetup reset the cached state
 * that decides when a reload happens.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20.GL_LINEAR
import ly.img.android.opengl.GlThreadRunner
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.constant.RectEdge
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

public open class RoxWatermarkOperation : RoxGlOperation() {

    /**
     * State models are looked up from stateHandler on first use and then reused.
     */
    private val watermarkSettingsLazy = lazy { stateHandler.getStateModel(WatermarkSettings::class.java) }
    private val transformSettingsLazy = lazy { stateHandler.getStateModel(TransformSettings::class.java) }
    private val watermarkSettings get() = watermarkSettingsLazy.value
    private val transformSettings get() = transformSettingsLazy.value

    private val shapeDrawProgram: GlProgramShapeDraw by SetupInit { GlProgramShapeDraw() }
    private val watermarkTexture: GlImageTexture by SetupInit { GlImageTexture.Create.LINEAR() }
    private val watermarkRect: GlRect by SetupInit { GlRect() }
    /**
     * Receives a copy of the source with the watermark drawn on top, and is returned instead of
     * the source when the watermark touches the chunk.
     */
    private val frameBufferTexture: GlFrameBufferTexture by SetupInit { GlFrameBufferTexture().apply { setBehave(GL_LINEAR) } }

    /**
     * Set only after a bitmap has been uploaded; while false, doOperation returns the source
     * unchanged.
     */
    private var isInitialTextureRendered: Boolean = false
    /**
     * Blocks a second load from starting while one is running; each return path of the task's run
     * clears it.
     */
    private var isWatermarkLoading: Boolean = false
    /**
     * -1 means no region is cached yet, which isCacheStale treats as stale.
     */
    private var cachedVisibleRegionWidth = -1F
    private var cachedVisibleRegionHeight = -1F
    private var cachedWatermarkImageSize: ImageSize? = null

    /**
     * Set by image and size events to force a reload even when the visible region has not changed.
     */
    private var needsRefresh: Boolean = false

    inner class LoadWatermarkBitmapTask : ThreadUtils.ReplaceThreadRunnable(
        "WatermarkRenderer" + System.identityHashCode(this@RoxWatermarkOperation)
    ) {
        override fun run() {
            val img = watermarkSettings.image ?: return run { isWatermarkLoading = false }

            // The image size is read from the image once and cached until the image changes or
            // glSetup runs.
            val aspect = cachedWatermarkImageSize?.aspect ?: img.size.also {
                cachedWatermarkImageSize = it
            }.aspect

            // The longer side gets maxSize. For example, size 0.2 on a 1000x800 region gives 160,
            // so aspect 2 yields 160x80 and aspect 0.5 yields 80x160.
            val maxSize = 1.0 * watermarkSettings.size * min(cachedVisibleRegionWidth, cachedVisibleRegionHeight)
            val (w, h) = if (aspect > 1f) maxSize to maxSize / aspect else maxSize * aspect to maxSize

            val imageBitmap = img.getBitmap(w.roundToInt(), h.roundToInt(), true)

            if (imageBitmap != null) {
                // Export calls run() directly on the GL thread, so it uploads immediately; the
                // preview worker uses the worker upload path.
                if (Thread.currentThread() is GlThreadRunner) {
                    watermarkTexture.setBitmap(imageBitmap)
                } else {
                    watermarkTexture.setBitmapFromWorker(imageBitmap)
                }

                // Only a non-null bitmap marks the texture ready and requests a new render; a null
                // bitmap leaves the previous state as it was.
                isInitialTextureRendered = true
                flagAsDirty()
            }

            isWatermarkLoading = false
        }
    }

    private val loadWatermarkBitmapTask = LoadWatermarkBitmapTask()

    override fun getEstimatedMemoryConsumptionFactor(): Float = 1.5f

    override fun doOperation(requested: Requested): GlTexture? {
        // Rects obtained below are chained onto this mark and recycled together before returning.
        val recycleStack = RecyclerMark.obtain()
        val request: Request = Request.generateSourceRequest(requested)
        val sourceTexture = requestSourceAsTexture(request)
        request.recycle()

        val texture = if (watermarkSettings.image == null) {
            sourceTexture
        } else {
            val visibleRegion = transformSettings.obtainFitRect(requested.transformation).also {
                recycleStack.last.alsoRecyclable = it
                recycleStack.last = it
            }
            val visibleRegionWidth = visibleRegion.width
            val visibleRegionHeight = visibleRegion.height

            // Loading requires no load in progress, plus either a pending refresh or a visible
            // region that changed enough.
            if (!isWatermarkLoading && (needsRefresh || isCacheStale(visibleRegion))) {
                isWatermarkLoading = true
                needsRefresh = false

                // The cache is written before loading because the task sizes the bitmap from these
                // dimensions.
                cachedVisibleRegionWidth = visibleRegionWidth
                cachedVisibleRegionHeight = visibleRegionHeight

                // Preview loads the bitmap in the background, export loads it synchronously.
                if (requested.isPreviewMode) {
                    loadWatermarkBitmapTask()
                } else {
                    loadWatermarkBitmapTask.run()
                }
            }

            if (isInitialTextureRendered.not()) {
                flagAsIncomplete()
                sourceTexture
            } else {
                val chunkRegion = requested.region
                val rect = obtainWatermarkRect(visibleRegion).also {
                    recycleStack.last.alsoRecyclable = it
                    recycleStack.last = it
                }

                // A chunk that misses the watermark skips the copy and draw entirely.
                if (MultiRect.intersects(chunkRegion, rect)) {
                    watermarkRect.setShape(rect, null, chunkRegion)

                    // The source is copied first so the watermark is drawn over the image content
                    // rather than onto an empty buffer.
                    frameBufferTexture.copyFrom(sourceTexture)

                    try {
                        frameBufferTexture.startRecord(false, 0)
                        watermarkRect.enable(shapeDrawProgram)
                        shapeDrawProgram.setUniformImage(watermarkTexture)
                        watermarkRect.draw()
                        watermarkRect.disable()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        frameBufferTexture.stopRecord()
                    }

                    frameBufferTexture
                } else {
                    sourceTexture
                }
            }
        }

        recycleStack.recycle()

        return texture
    }

    /**
     * With a threshold of 128, a cached width of 1000 stays fresh at 1100 (difference 100) but is
     * stale at 1130 (difference 130).
     */
    private fun isCacheStale(visibleRegion: MultiRect): Boolean {
        return cachedVisibleRegionWidth == -1F || cachedVisibleRegionHeight == -1F ||
                abs(visibleRegion.width - cachedVisibleRegionWidth) >= CACHE_THRESHOLD ||
                abs(visibleRegion.height - cachedVisibleRegionHeight) >= CACHE_THRESHOLD
    }

    /**
     * Builds the rect from the image dimensions and a square of side size × shorter visible side.
     * It then anchors the chosen corner at inset × shorter side in from the matching region
     * corner. For example, an 800 shorter side with inset 0.05 puts TOP_LEFT at left+40, top+40.
     * CENTER passes no edge and uses the region's center.
     */
    private fun obtainWatermarkRect(visibleRegion: MultiRect): MultiRect {
        val minSide = min(visibleRegion.width, visibleRegion.height)
        val marginPx = minSide * watermarkSettings.inset
        val wmSidePx = minSide * watermarkSettings.size.toDouble()
        // When no size is cached, the dimensions of the uploaded texture are used instead.
        val imgWidth = cachedWatermarkImageSize?.width?.toDouble() ?: watermarkTexture.width.toDouble()
        val imgHeight = cachedWatermarkImageSize?.height?.toDouble() ?: watermarkTexture.height.toDouble()
        val rect = MultiRect.generateCenteredRect(imgWidth, imgHeight, wmSidePx, wmSidePx)

        val edge: RectEdge?
        val x: Float
        val y: Float

        when (watermarkSettings.alignment) {
            WatermarkSettings.Alignment.CENTER -> {
                edge = null
                x = visibleRegion.centerX()
                y = visibleRegion.centerY()
            }
            WatermarkSettings.Alignment.TOP_LEFT -> {
                edge = RectEdge.TOP_LEFT
                x = visibleRegion.left + marginPx
                y = visibleRegion.top + marginPx
            }
            WatermarkSettings.Alignment.TOP_RIGHT -> {
                edge = RectEdge.TOP_RIGHT
                x = visibleRegion.right - marginPx
                y = visibleRegion.top + marginPx
            }
            WatermarkSettings.Alignment.BOTTOM_LEFT -> {
                edge = RectEdge.BOTTOM_LEFT
                x = visibleRegion.left + marginPx
                y = visibleRegion.bottom - marginPx
            }
            WatermarkSettings.Alignment.BOTTOM_RIGHT -> {
                edge = RectEdge.BOTTOM_RIGHT
                x = visibleRegion.right - marginPx
                y = visibleRegion.bottom - marginPx
            }
        }
        rect.setEdgeOffsetTo(edge, x, y)
        return rect
    }

    /**
     * A new image clears the cached size and the ready flag, then forces a reload through
     * invalidateImageSize.
     */
    @OnEvent("WatermarkSettings.IMAGE", doInitCall = false)
    fun invalidateImageSource() {
        cachedWatermarkImageSize = null
        isInitialTextureRendered = false
        invalidateImageSize()
    }

    @OnEvent("WatermarkSettings.SIZE", doInitCall = false)
    fun invalidateImageSize() {
        needsRefresh = true
        flagAsDirty()
    }

    /**
     * Only a re-render is needed here, because the rect is recomputed on every doOperation from
     * the current inset and alignment.
     */
    @OnEvent("WatermarkSettings.INSET", "WatermarkSettings.ALIGNMENT", doInitCall = false)
    fun invalidatePosition() {
        flagAsDirty()
    }

    /**
     * Resetting these values makes the next doOperation treat the cache as stale and load the
     * bitmap again.
     */
    override fun glSetup(): Boolean {
        isInitialTextureRendered = false
        isWatermarkLoading = false
        cachedVisibleRegionHeight = -1F
        cachedVisibleRegionWidth = -1F
        cachedWatermarkImageSize = null
        return true
    }

    companion object {
        /**
         * Mutable and exposed as a Java field; it is compared against absolute width and height
         * differences of the visible region.
         */
        @JvmField
        var CACHE_THRESHOLD = 128L
    }
}
