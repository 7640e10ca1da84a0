package ly.img.android.pesdk.backend.layer.base

import android.graphics.Rect
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * A layer of the editor: it is told about the stage and image size, gets the touches while it is
 * active and is attached to or detached from the layer list.
 */
interface LayerI {

    /**
     * Sets the rect of the image on the stage, in screen pixels.
     */
    fun setImageRect(rect: Rect)

    /**
     * Called on the main thread for each touch event while the layer is active.
     */
    fun onMotionEvent(event: TransformedMotionEvent)

    /**
     * @return true if the layer takes the click of this event.
     */
    fun doRespondOnClick(event: TransformedMotionEvent): Boolean

    /**
     * @return true if the layer can be selected by a touch on it.
     */
    fun isSelectable(): Boolean

    /**
     * @return true if the layer's content is placed relative to the crop rect, false if it is
     * placed relative to the whole image or the screen.
     */
    fun isRelativeToCrop(): Boolean

    /**
     * Called when the layer's settings are added to the layer list.
     */
    fun onAttached(): Boolean

    /**
     * Called when the layer's settings are removed from the layer list.
     */
    fun onDetached(): Boolean

    /**
     * Called when the stage size changes, in screen pixels.
     */
    fun onSizeChanged(width: Int, height: Int)

    /**
     * Called when the layer becomes the active (edited) layer.
     */
    fun onActivated()

    /**
     * Called when the layer stops being the active layer.
     */
    fun onDeactivated()
}
