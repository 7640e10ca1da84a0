package ly.img.android

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import kotlin.math.min
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Entry point of the photo editor product.
 */
object PESDK {
    @JvmStatic
    fun getAppContext(): Context = IMGLY.getAppContext()

    @JvmStatic
    fun getAppResource(): Resources = IMGLY.getAppResource()

    /**
     * The licence mark that the watermark layer shows. No licence is unlocked here, so the check
     * always holds: the mark, a filled semi-transparent grey circle inscribed in [rect] moved by
     * ([x], [y]), is set into the pixels of [bitmap] (mutable), which is returned.
     */
    @JvmStatic
    fun checkFitting(bitmap: Bitmap, rect: MultiRect, x: Float, y: Float): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // One int per pixel, row by row; width * height must fit in an Int.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val centerX = rect.centerX() + x
        val centerY = rect.centerY() + y
        // Inscribed circle: a 200 x 100 rect gives a radius of 50.
        val radius = min(rect.width, rect.height) / 2f
        for (row in 0 until height) for (column in 0 until width) {
            // Pixel centres lie at half coordinates, so a pixel is marked when its centre lies
            // inside the circle.
            val dx = column + 0.5f - centerX
            val dy = row + 0.5f - centerY
            // The pixel is replaced, not blended: alpha 0x99 and 0x88 in each colour channel.
            if (dx * dx + dy * dy <= radius * radius) pixels[row * width + column] = 0x99888888.toInt()
        }
        // setPixels throws on an immutable bitmap.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }
}
