package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Limits drawing to a rect of the image: the current viewport shows the region given to [set],
 * and only the pixels of the rect inside it are drawn while the scissor is enabled.
 */
class GlClearScissor {
    private val imageRect = RectF()
    private val region = RectF()
    private val viewport = IntArray(4)

    /** Scissors to [imageRect] (image pixels, y down) in a viewport that shows [region]. */
    fun set(imageRect: RectF, region: RectF): GlClearScissor {
        this.imageRect.set(imageRect)
        this.region.set(region)
        return this
    }

    fun enable() {
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        // Viewport pixels per region unit: a 1000-wide viewport over a 500-wide region gives 2.
        val scaleX = viewport[2] / region.width()
        val scaleY = viewport[3] / region.height()
        // floor and ceil widen the rect to whole pixels, so partly covered edge pixels are kept.
        val left = floor((imageRect.left - region.left) * scaleX).toInt()
        val right = ceil((imageRect.right - region.left) * scaleX).toInt()
        // GL rows count from the bottom.
        val bottom = floor((region.bottom - imageRect.bottom) * scaleY).toInt()
        val top = ceil((region.bottom - imageRect.top) * scaleY).toInt()
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        // glScissor takes window coordinates, hence the viewport origin. A negative size is a GL
        // error, so it is clamped to 0.
        GLES20.glScissor(viewport[0] + left, viewport[1] + bottom, maxOf(0, right - left), maxOf(0, top - bottom))
    }

    fun disable() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
    }
}
