package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import kotlin.reflect.KProperty
import ly.img.android.PESDK
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * This is an abstract class for all the gl based layers
 *
 * @param [stateHandler] The state handler of this context.
 */
abstract class GlLayerBase(stateHandler: StateHandler) : LayerBase(stateHandler) {

    /**
     * Marker for a SetupInit whose initializer has not yet run; it is not of type T, so reading
     * value before init throws.
     */
    object UNINITIALIZED_VALUE

    protected inner class SetupInit<T>(internal var initializer: () -> T) {
        init {
            // Registering at construction lets every setup block be initialized by the owning
            // layer when GL setup begins.
            setupBlocks.add(this)
        }

        @Suppress("UNCHECKED_CAST")
        val value: T
            get() {
                // Throws when the value is still the uninitialized marker or the initializer
                // returned null.
                return _value as? T
                        ?: throw NullPointerException("null cannot be cast to non-null type T of ly.img.android.pesdk.backend.layer.base.GlLayerBase.SetupInit")
            }

        private var _value: Any? = UNINITIALIZED_VALUE

        override fun toString(): String {
            return value.toString()
        }

        fun init() {
            // Runs again after each GL context reset, replacing the previous value.
            _value = initializer.invoke()
        }

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            return value
        }
    }

    /**
     * A copy of the world transformation; it is updated in place when the show state reports a
     * transformation change.
     */
    protected var imageToScreenUITransformation: Transformation = showState.obtainWorldTransformation()

    /**
     * Evaluated once; a layer created without a preview display stays headless.
     */
    protected val isHeadlessRenderer: Boolean by lazy { showState.currentPreviewDisplay == null }

    /**
     * Returns the needed resource object for layer. This requires a preinitialized PESDK
     *
     * @return the resource object
     */
    val resources: Resources
        get() = PESDK.getAppResource()

    @Volatile
    private var renderIdle = true
    @Volatile
    private var hasBusyRedrawRequest = false

    /**
     * Posted to the main thread after each render request; it marks rendering idle again and runs
     * a single deferred render if any requests came in meanwhile.
     */
    private val postIdle = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            renderIdle = true
            if (hasBusyRedrawRequest) {
                hasBusyRedrawRequest = false
                render()
            }
        }
    }

    /**
     * Triggers the calculation of the new state and backend frame.
     * A request made while a render is pending is deferred until the main thread has handled the previous one.
     *
     * thread: any Thread
     */
    @AnyThread
    open fun render() {
        // At most one request is sent per main thread cycle; further calls in the same cycle only
        // set the busy flag, so bursts merge into one extra render.
        if (renderIdle) {
            renderIdle = false
            if (willDrawUi)
                postInvalidateUi()
            showState.callPreviewDirty()
            ThreadUtils.postToMainThread(postIdle)
        } else {
            hasBusyRedrawRequest = true
            // The idle runnable may have checked the flag just before it was set.
            if (renderIdle) render()
        }
    }

    /**
     * Called when the world transformation was changed.
     *
     * @param showState The object where the changes was made
     *
     * thread: main ONLY
     */
    @MainThread
    @OnEvent("EditorShowState.TRANSFORMATION")
    open fun onWorldTransformationChanged(showState: EditorShowState) {
        showState.obtainWorldTransformation().let {
            // The obtained transformation is pooled, so its values are copied and it is recycled
            // right away.
            imageToScreenUITransformation.set(it)
            it.recycle()
        }
    }

    /**
     * Sub classes should implement this method. This is called on the main thread each time a touch event happens.
     *
     * @param event the modified motion event
     */
    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {
        // Nothing to do. Extend this method
    }

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return false
    }

    override fun isSelectable(): Boolean {
        return true
    }

    /**
     * Sets up gl elements. This method will be called every time until it is successful.
     * This will be only called from the gl thread.
     *
     * @return      To overwrite this return true if init was successful and false if not.
     */
    @WorkerThread
    abstract fun glSetup(): Boolean

    /**
     * Filled by SetupInit constructors; the subclasses initialize every entry before calling
     * glSetup.
     */
    protected val setupBlocks = mutableListOf<SetupInit<*>>()
}
