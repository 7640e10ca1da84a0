package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.graphics.Rect
import androidx.annotation.MainThread
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * Base of the layers that draw a UI on top of the image with a [Canvas] in screen pixels.
 *
 * @param stateHandler The state handler of this context.
 */
abstract class UILayer(stateHandler: StateHandler) : LayerBase(stateHandler) {

    /**
     * Permanent because every read of transformation returns this same object; it is overwritten
     * on the next read, so copy it to keep a value.
     */
    private val imageToScreen = Transformation.permanent()

    /**
     * The image-to-screen transformation of the editor. It is read from the show state on each
     * access, so it is fresh without an event handler (a subclass's own event accessor would
     * shadow one of this class).
     */
    val transformation: Transformation
        get() = imageToScreen.also { current ->
            showState.obtainWorldTransformation().also { current.set(it) }.recycle()
        }

    /**
     * Every UI layer draws a UI, so postInvalidateUi always redraws it.
     */
    init {
        willDrawUi = true
    }

    /**
     * Draws the UI of this layer in screen pixels.
     */
    @MainThread
    abstract fun onDrawUI(canvas: Canvas)

    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {}

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean = false

    override fun setImageRect(rect: Rect) {}

    override fun isSelectable(): Boolean = false

    override fun onActivated() {
        super.onActivated()
        // The UI may look different while the layer is active, so a change either way asks the
        // host for a redraw.
        postInvalidateUi()
    }

    override fun onDeactivated() {
        super.onDeactivated()
        postInvalidateUi()
    }
}
