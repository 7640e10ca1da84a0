package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.ui.layer.RectUIElement

/**
 * The UI of the transform tool: the crop rect, with a handle at each corner, drawn over the image.
 * It is placed from the crop rect of the [TransformSettings] mapped to the screen, and placed again
 * when the image-to-screen transformation, the crop aspect or the rotation changes.
 *
 * @param stateHandler The state handler of this context.
 */
class TransformUILayer(stateHandler: StateHandler) : UILayer(stateHandler) {

    /**
     * LINE_COLOR is white with alpha 0xB3; toInt() is needed because the literal is beyond Int
     * range.
     */
    companion object {
        /** Colour of the crop rect's outline. */
        const val LINE_COLOR: Int = 0xB3FFFFFF.toInt()

        /** Stroke thickness of the crop rect and its corners, in dp. */
        const val EDGE_THICKNESS: Float = 2f
    }

    /**
     * Looked up once, when the layer is built.
     */
    private val transformSettings = stateHandler.getStateModel(TransformSettings::class.java)

    private val cropFrame = RectUIElement()
    private val topLeft = EdgeUIElement(EdgeUIElement.Type.TOP_LEFT)
    private val topRight = EdgeUIElement(EdgeUIElement.Type.TOP_RIGHT)
    private val bottomRight = EdgeUIElement(EdgeUIElement.Type.BOTTOM_RIGHT)
    private val bottomLeft = EdgeUIElement(EdgeUIElement.Type.BOTTOM_LEFT)
    /**
     * Also the draw order: the frame first, then the corners on top of it.
     */
    private val elements = listOf(cropFrame, topLeft, topRight, bottomRight, bottomLeft)

    /**
     * Called when the image-to-screen transformation changed, possibly off the main thread.
     */
    @AnyThread
    fun onTransformationUpdated(showState: EditorShowState) {
        // May run off the main thread, hence the lock and postInvalidateUi in placeOnCropRect.
        placeOnCropRect()
    }

    @MainThread
    fun onFitRectInvalidAfterAspectChange() {
        placeOnCropRect()
    }

    @MainThread
    fun onFitRectInvalidAfterRotation() {
        placeOnCropRect()
    }

    /**
     * Places the frame and its corners on the crop rect in screen pixels and asks for a redraw.
     */
    private fun placeOnCropRect() {
        // onDrawUI reads the same positions under this lock, so a frame never draws a half-moved
        // rect.
        synchronized(elements) {
            val fitRect = transformSettings.obtainFitRect(transformation)
            cropFrame.x = fitRect.centerX()
            cropFrame.y = fitRect.centerY()
            cropFrame.setSize(fitRect.width, fitRect.height)
            topLeft.x = fitRect.left
            topLeft.y = fitRect.top
            topRight.x = fitRect.right
            topRight.y = fitRect.top
            bottomRight.x = fitRect.right
            bottomRight.y = fitRect.bottom
            bottomLeft.x = fitRect.left
            bottomLeft.y = fitRect.bottom
            // Recycled after the last read; fitRect must not be used past this line.
            fitRect.recycle()
        }
        // Requested outside the lock, so drawing is not held up by it.
        postInvalidateUi()
    }

    override fun onDrawUI(canvas: Canvas) {
        synchronized(elements) {
            // Nothing is placed before the crop rect is known.
            if (cropFrame.width > 0f && cropFrame.height > 0f) {
                elements.forEach { it.draw(canvas) }
            }
        }
    }

    /**
     * The elements are placed in screen pixels, not relative to the crop.
     */
    override fun isRelativeToCrop(): Boolean = false
}
