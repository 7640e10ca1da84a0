package ly.img.android.pesdk.backend.operator.rox

import kotlin.reflect.KProperty
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.operator.rox.models.RequestResult
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * An operation that renders with OpenGL, on the GL thread. Before its first render, and again after
 * the GL context was lost, its [SetupInit] values are made anew and then [glSetup] runs; until
 * [glSetup] returns true the operation gives no texture and its result is incomplete.
 *
 * A subclass implements [doOperation]: it pulls its input with [requestSourceAsTexture] (or
 * [sourceTextureAsRequestedOrNull]), draws, and returns the texture of its result (or null when it
 * drew straight into the bound target, as the screen operation does).
 */
abstract class RoxGlOperation : RoxOperation() {

    /**
     * Filled by each SetupInit as the subclass properties are initialized, so setup runs in
     * declaration order.
     */
    private val setupBlocks = ArrayList<SetupInit<*>>()
    /**
     * True from the start, so the first render sets everything up.
     */
    private var needSetup = true

    /**
     * Delegate for a GL object of the operation: `val shape by SetupInit { GlRect() }`. [initializer]
     * runs again at every GL setup, before [glSetup] (or at the first read, if that comes before),
     * so the value always belongs to the current GL context.
     */
    inner class SetupInit<T>(private val initializer: () -> T) {
        private var value: Any? = null
        /**
         * Kept apart from value because an initializer may return null.
         */
        private var isSet = false

        init {
            // Registers with the outer operation when made, so any SetupInit, not only a delegated
            // property, is made again after a context loss.
            setupBlocks.add(this)
        }

        internal fun setup() {
            value = initializer()
            isSet = true
        }

        internal fun release() {
            (value as? GlObject)?.releaseGlContext()
            isSet = false
        }

        internal fun setupIfNeeded() {
            if (!isSet) setup()
        }

        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            setupIfNeeded()
            return value as T
        }
    }

    /**
     * Sets up what the operation needs in the GL context. Called on the GL thread before a render,
     * after the [SetupInit] values were made, and again on each render until it returns true.
     *
     * @return true if the setup is done.
     */
    open fun glSetup(): Boolean = true

    /**
     * Called when the GL context is lost or this operation is released: the GL objects of the
     * [SetupInit] values are released, and they and [glSetup] are made again before the next
     * render. Subclasses that override it call super.
     */
    override fun onRelease() {
        needSetup = true
        setupBlocks.forEach { it.release() }
    }

    /**
     * Renders this operation for [requested] (its region, sampling, transformation and preview
     * flag) on the GL thread.
     *
     * @return the texture of the result, sized [Requested.width] x [Requested.height], or null if
     * nothing is handed on.
     */
    abstract fun doOperation(requested: Requested): GlTexture?

    override fun doRequest(requested: Requested, result: RequestResult) {
        if (needSetup) {
            // Skips values already made by an early read, so none is made twice for one context.
            setupBlocks.forEach { it.setupIfNeeded() }
            // glSetup is retried on every render until it returns true. The SetupInit values are
            // not made again meanwhile.
            needSetup = !glSetup()
        }
        if (needSetup) {
            // Not set up yet, so no texture is set and the result reports incomplete.
            flagAsIncomplete()
        } else {
            // A null texture leaves the result without one.
            doOperation(requested)?.let { result.setResult(it) }
        }
    }

    /**
     * The texture that the operation before this one gives for [requested], or null if there is
     * no operation before this one or it gave no texture.
     */
    fun sourceTextureAsRequestedOrNull(requested: Requested): GlTexture? {
        val result = requestSource(requested) ?: return null
        val texture = if (result.hasResult()) result.asGlTexture() else null
        // The pooled result is recycled here, so callers get only the texture.
        result.recycle()
        return texture
    }

    /**
     * The texture that the operation before this one gives for [requested]. Without one (no
     * operation before this one, or it is not set up yet) it is a cleared, transparent texture of
     * the requested size, and this operation is flagged incomplete.
     */
    fun requestSourceAsTexture(requested: Requested): GlTexture =
        sourceTextureAsRequestedOrNull(requested)
            ?: GlFrameBufferTexture.tempFrameBufferTexture(requested.width, requested.height).also {
                // Starting a cleared recording and drawing nothing leaves the texture transparent.
                it.startRecord(true, 0)
                it.stopRecord()
                flagAsIncomplete()
            }
}
