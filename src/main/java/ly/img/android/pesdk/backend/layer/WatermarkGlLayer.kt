/*
 * Draws a square texture, centered on the visible image area, into the current framebuffer.
 * glSetup creates the scissor, layer shape, texture and shader program and uploads the bitmap;
 * GlLayer.glDrawLayer calls it before onDrawLayer, which the lateinit fields require. Each frame,
 * onDrawLayer computes the square's corners from the fit rect, converts them into texture and
 * vertex coordinates relative to the requested region, and draws one triangle strip. The float
 * arrays are reused buffers that each frame overwrites.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import ly.img.android.PESDK
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerShape
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * This layer draws the watermark centered on the preview.
 *
 * @param stateHandler The reference to the state handler of this UI
 */
@SuppressLint("ViewConstructor")
class WatermarkGlLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {

    /**
     * Texture corners (0,0), (0,1), (1,0), (1,1), in the order the four-vertex triangle strip
     * uses.
     */
    private val texturePosData = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    /**
     * Four x/y pairs that onDrawLayer fills and normalizes to vertex coordinates (-1 to 1).
     */
    private val layerPosData = FloatArray(8)
    /**
     * Four x/y pairs for the square's corners, later normalized to texture coordinates (0 to 1) of
     * the requested region.
     */
    private val backgroundTexturePosData = FloatArray(8)

    private val imageRect = Rect()
    private val imageRectF = RectF()

    private lateinit var layerShape: GlLayerShape
    private lateinit var scissor: GlClearScissor
    private lateinit var texture: GlImageTexture
    private lateinit var programLayerDraw: GlProgramShapeDraw
    /**
     * Looked up once at construction; onDrawLayer reads the fit rect from it each frame.
     */
    private var transformSettings: TransformSettings = stateHandler.getStateModel(TransformSettings::class.java)

    init {
        // Keeps GlLayerBase.render() from posting a UI invalidation, so it only marks the preview
        // dirty.
        willDrawUi = false
    }

    /**
     * Calculates the destination rect for the watermark texture on the given context rect.
     * The watermark should be a square on top of the context rect centered
     *
     * @param contextRect Context rect to create center the texture on
     * @return The rect that holds the texture positions
     */
    @AnyThread
    fun getTextureDestinationRect(contextRect: RectF): MultiRect {
        val size = 512.0
        // The generated 512-by-512 based rect is moved so its center equals the context rect's
        // center; the caller owns the returned MultiRect and must recycle it.
        return MultiRect.generateCenteredRect(MultiRect.obtain(), size, size, contextRect.width(), contextRect.height(), false).setCenter(contextRect.centerX(), contextRect.centerY())
    }

    override fun glSetup(): Boolean {
        scissor = GlClearScissor()
        layerShape = GlLayerShape(GlShape.FILL_VIEWPORT_VERTICES_DATA, false)
        texture = GlImageTexture().apply {
            setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        }
        // Must run after the texture is created, since loadTexture hands the bitmap to it.
        loadTexture()

        programLayerDraw = GlProgramShapeDraw()

        // Returning true clears needSetup in GlLayer, so setup is not retried.
        return true
    }

    @WorkerThread
    override fun onDrawLayer(requested: Requested) {
        val fitImageVisible = transformSettings.obtainFitRect(requested.transformation)
        val imageVisibleInFB = requested.region

        // Restricts drawing to the visible image within the framebuffer region until the scissor
        // is disabled at the end.
        scissor.set(fitImageVisible, imageVisibleInFB)
                .enable()

        getTextureDestinationRect(fitImageVisible).run {
            getEdges(backgroundTexturePosData)
            recycle()
        }
        fitImageVisible.recycle()

        Transformation.obtain().run {
            mapPoints(backgroundTexturePosData)
            recycle()
        }

        // Copies the corners so the same positions can be normalized twice: once as texture
        // coordinates, once as vertex positions.
        System.arraycopy(backgroundTexturePosData, 0, layerPosData, 0, 8)

        // Normalize the coordinates to the texture cords (0 to 1)
        GlShape.normalizeToTextureCords(backgroundTexturePosData, requested.region)
        // Normalize the coordinates to the vertex cords (-1 to 1)
        GlShape.normalizeToVertexCords(layerPosData, requested.region)
        // Update the vertices
        layerShape.updateVerticesData(layerPosData, texturePosData, backgroundTexturePosData)
        layerShape.enable(programLayerDraw)
        programLayerDraw.setUniformImage(texture)
        // Four vertices, matching the eight floats per array.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        layerShape.disable()

        scissor.disable()
    }

    override fun render() {
        super.render()
    }

    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {
    }

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return false
    }

    override fun isRelativeToCrop(): Boolean {
        return false
    }

    @WorkerThread
    private fun loadTexture() {
        MultiRect.obtain(0, 0, 512, 512).let {
            // The rect is recycled right after checkFitting, and the returned bitmap is what gets
            // uploaded.
            val bitmap = PESDK.checkFitting(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888), it, 0f, 0f)
            it.recycle()

            texture.setBitmap(bitmap)
        }
    }

    override fun setImageRect(rect: Rect) {
        imageRect.set(rect)
        imageRectF.set(imageRect)
    }
}
