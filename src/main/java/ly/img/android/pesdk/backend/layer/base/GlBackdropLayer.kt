package ly.img.android.pesdk.backend.layer.base

import android.opengl.GLES20
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.constant.CanvasMode
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * This is a layer with a stable view port untouched by masks and crop.
 *
 * @param [stateHandler] The state handler of this context.
 */
abstract class GlBackdropLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    /**
     * Reset at the start of every glDrawLayer; only flagAsIncomplete sets it during a draw.
     */
    var isIncomplete = false
        private set

    private var needBlocksInit = true
    private var needSetup = true
    private var fullStage: GlShape? = null
    private var shapeDraw: GlProgramShapeDraw? = null

    @CallSuper
    override fun glSetup(): Boolean {
        fullStage = GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA,
                useIndex = true
        )
        shapeDraw = GlProgramShapeDraw()
        return true
    }

    /**
     * When current buffer used here is incomplete or invalid. This flag should be set.
     * This will prevent caching of the current buffer and the layer will be rendered again the next time.
     */
    fun flagAsIncomplete() {
        isIncomplete = true
    }

    /**
     * Used to draw this layer into the current gl context.
     *
     * @param requested  The object of everything which is needed to render this frame.
     * @param [backgroundTexture] The last buffer texture to render on.
     */
    @WorkerThread
    fun glDrawLayer(requested: Requested, backgroundTexture: GlTexture?): Boolean {
        isIncomplete = false

        if (needBlocksInit) {
            needBlocksInit = false
            needSetup = true
            // This object exists only to notice loss or rebinding of the GL context; either event
            // forces setup blocks and glSetup to run again on the next draw.
            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRelease() {
                    needBlocksInit = true
                    needSetup = true
                }

                override fun onRebound() {
                    super.onRebound()
                    needBlocksInit = true
                    needSetup = true
                }
            }
            // Setup blocks run before glSetup, so glSetup can read their values.
            setupBlocks.forEach { it.init() }
        }

        if (needSetup)
            // glSetup is retried on every draw until it returns true; until then nothing is drawn
            // and false is returned.
            needSetup = !glSetup()

        if (!needSetup) {

            // Draws the current background buffer to this buffer.
            // Needed if the layer has some transparency inside and is not complete widescreen.
            if ((showState.hasCanvasMode(CanvasMode.DISABLE_CROP) && backgroundTexture != null)) {

                fullStage!!.enable(shapeDraw!!)
                shapeDraw!!.setUniformImage(backgroundTexture)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                fullStage!!.disable()
            }

            onDrawLayer(requested, backgroundTexture)

            // False keeps this buffer from being cached when the layer flagged itself incomplete
            // while drawing.
            return !isIncomplete
        }
        return false
    }

    protected abstract fun onDrawLayer(requested: Requested, backgroundTexture: GlTexture?)

    abstract fun needBackdrop(): Boolean

    private var glContextDestroyDetectionDummy: GlObject? = null

}
