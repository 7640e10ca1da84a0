package ly.img.android.pesdk.backend.layer.base

import androidx.annotation.WorkerThread
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * This is a layer with animations and a changeable view port.
 *
 * Use only render() method on this layer! Do not control the invalidation flags.
 *
 * @param [stateHandler] The state handler of this context.
 */
abstract class GlLayer(stateHandler: StateHandler) : GlLayerBase(stateHandler) {

    /**
     * Returns if this background item has been initialized
     *
     * @return Use if this layer has been initialized
     */
    val isSetupDone: Boolean
        get() = !needSetup

    var isIncomplete = false
        private set

    private var needBlocksInit = true
    protected var needSetup = true

    /**
     * Drops the gl context detection object.
     */
    protected fun finalize() {
        glContextDestroyDetectionDummy = null
    }

    override fun onActivated() {
        super.onActivated()
        // Activation and deactivation both change what is drawn, so a new frame is requested.
        render()
    }

    override fun onDeactivated() {
        super.onDeactivated()
        render()
    }

    open fun onRebound() {}

    /**
     * Called each time after the gl setup has been done successfully.
     */
    @WorkerThread
    protected open fun afterGlSetupDone() {}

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
     * @param requested the object of everything which is needed to render this frame.
     * @return true if the current buffer can be cached, false otherwise
     */
    @WorkerThread
    fun glDrawLayer(requested: Requested): Boolean {
        isIncomplete = false

        if (needBlocksInit) {
            needBlocksInit = false
            needSetup = true
            // Detects GL context loss or rebinding; either resets setup so resources are rebuilt,
            // and a rebind also forwards to this layer's onRebound.
            glContextDestroyDetectionDummy = object : GlObject() {
                override fun onRelease() {
                    needBlocksInit = true
                    needSetup = true
                }

                override fun onRebound() {
                    super.onRebound()
                    needBlocksInit = true
                    needSetup = true
                    this@GlLayer.onRebound()
                }
            }
            // Setup blocks are initialized before glSetup so their values are ready for it.
            setupBlocks.forEach { it.init() }
        }

        if (needSetup) {
            needSetup = !glSetup()
            if (!needSetup) {
                // Runs only on the draw where glSetup first succeeds after a reset, not on every
                // frame.
                afterGlSetupDone()
            }
        }

        if (!needSetup) {
            if (shouldDrawLayer()) {
                onDrawLayer(requested)
            }
            // Returns true even when shouldDrawLayer skipped drawing, unless the layer flagged
            // itself incomplete.
            return !isIncomplete
        }

        return false
    }

    /**
     * Checks the important factors and flags to decide whether the layer should be drawn or not.
     *
     * @return true if the layer should be drawn
     */
    protected open fun shouldDrawLayer(): Boolean {
        return true
    }

    @WorkerThread
    protected abstract fun onDrawLayer(requested: Requested)

    private var glContextDestroyDetectionDummy: GlObject? = null
}
