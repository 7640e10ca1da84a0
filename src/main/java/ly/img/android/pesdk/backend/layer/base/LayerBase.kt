package ly.img.android.pesdk.backend.layer.base

import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.MainThread
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Base of all layers. It holds the [EditorShowState] and the UI density, and registers the layer
 * for the events of its `@OnEvent` methods.
 *
 * The registration is posted to the main thread, so it happens once the subclass is fully built;
 * the event accessor then replays the events that fired before (its init call). [onDetached]
 * unregisters the layer, [onAttached] registers it again.
 *
 * @param stateHandler The state handler of this context.
 */
abstract class LayerBase(private val stateHandler: StateHandler) : LayerI {

    /**
     * The show state of the editor: stage, image rect and the image-to-screen transformation.
     */
    val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)

    /**
     * Display density: px per dp.
     */
    val uiDensity: Float = PESDK.getAppResource().displayMetrics.density

    /**
     * True if this layer draws a UI (through [UILayer.onDrawUI]) that [postInvalidateUi] redraws.
     */
    var willDrawUi = false

    /**
     * Set by [postInvalidateUi]: the UI of this layer needs a redraw. The host that draws the UI
     * clears it when it draws.
     */
    @Volatile
    var isUiInvalid = false

    /**
     * Called by [postInvalidateUi] on the calling thread; the host sets it to invalidate its view.
     */
    @Volatile
    var onUiInvalidated: (() -> Unit)? = null

    /**
     * Read on the main thread by the posted registration, so a layer detached before that post
     * runs is never registered.
     */
    @Volatile
    private var isListening = true

    init {
        // Registration waits for the main thread, so it runs after the subclass constructor has
        // set up the fields its event methods use.
        ThreadUtils.postToMainThread(Runnable {
            if (isListening) stateHandler.registerSettingsEventListener(this)
        })
    }

    /**
     * Asks the host for a redraw of this layer's UI.
     */
    @AnyThread
    fun postInvalidateUi() {
        // The flag is set before the callback, so a host that reacts at once already sees the UI
        // as invalid.
        isUiInvalid = true
        onUiInvalidated?.invoke()
    }

    @CallSuper
    override fun onAttached(): Boolean {
        isListening = true
        stateHandler.registerSettingsEventListener(this)
        return true
    }

    @CallSuper
    override fun onDetached(): Boolean {
        // Cleared before unregistering, so a registration still waiting in the init post is
        // skipped.
        isListening = false
        stateHandler.unregisterSettingsEventListener(this)
        return true
    }

    override fun onSizeChanged(width: Int, height: Int) {}

    @MainThread
    override fun onActivated() {}

    @MainThread
    override fun onDeactivated() {}
}
