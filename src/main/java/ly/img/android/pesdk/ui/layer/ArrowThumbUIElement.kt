/*
 * Draws a touchable thumb image, decoded from a drawable resource, at its natural size. Its pivot
 * sits at its center or its bottom-center, depending on the alignment. Touch distance comes from
 * mapping the touch point into the element's local coordinates and measuring its distance from the
 * local origin.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.annotation.DrawableRes
import androidx.annotation.MainThread
import kotlin.jvm.JvmField
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

@MainThread
class ArrowThumbUIElement(
        val type: ArrowThumbUIElement.THUMB_ALIGNMENT,
        @DrawableRes paddingThumbRes: Int) : TouchableUIElement() {

    enum class THUMB_ALIGNMENT {
        CENTER, BOTTOM
    }

    companion object {
        @JvmField
        var MAIN_COLOR = Color.WHITE
    }

    /**
     * Read on each access, so changing MAIN_COLOR also affects thumbs that already exist.
     */
    override val mainColor get() = MAIN_COLOR

    private val paddingThumbBitmap: Bitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), paddingThumbRes)

    init {

        when (type) {
            THUMB_ALIGNMENT.CENTER -> {
                relativePivot[0] = 0.5F
                relativePivot[1] = 0.5F
            }
            THUMB_ALIGNMENT.BOTTOM -> {
                // BOTTOM puts the pivot at the bottom middle, so the image sits above its anchor
                // point.
                relativePivot[0] = 0.5F
                relativePivot[1] = 1F
            }
        }

        width = paddingThumbBitmap.width.toFloat()
        height = paddingThumbBitmap.height.toFloat()
        touchable = true
    }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        val localPos = TransformedVector.obtain()
        localPos.updateTransformation(localTransformation)
        localPos.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

        // Example: a local position of (3, 4) gives a distance of 5.
        val distance = VectorUtils.distance(0f, 0f, localPos.sourcePositionX, localPos.sourcePositionY)
        // The pooled vector is recycled only after its coordinates have been read into distance.
        localPos.recycle()
        return distance
    }

    override fun onDraw(canvas: Canvas) {
        // The destination rect equals the bitmap size, so the image is drawn unscaled.
        val rect = MultiRect.obtain(0, 0, paddingThumbBitmap.width, paddingThumbBitmap.height)
        canvas.drawBitmap(paddingThumbBitmap, null, rect, paint)
        rect.recycle()
    }

}
