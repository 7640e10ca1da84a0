package ly.img.android.opengl

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/**
 * Pixels read back from a frame buffer: [data] holds one int per pixel, the RGBA bytes as read
 * by glReadPixels taken as a little-endian int (0xAABBGGRR), rows in GL order (row 0 = bottom).
 */
class GlRawBitmap(val width: Int, val height: Int) {

    /**
     * Sized once; a smaller read leaves the rest at 0.
     */
    val data = IntArray(width * height)

    /**
     * Reads the [readWidth] x [readHeight] pixels at ([x], [y]) of the bound frame buffer, whose
     * size is [limitWidth] x [limitHeight], into [data] (row stride [width]). Pixels outside the
     * frame buffer (x or y may be negative at the edges) are 0.
     */
    internal fun readFromBoundFrameBuffer(x: Int, y: Int, readWidth: Int, readHeight: Int, limitWidth: Int, limitHeight: Int) {
        // Clears earlier reads, so pixels outside the frame buffer come out as 0.
        data.fill(0)
        val left = max(x, 0)
        val bottom = max(y, 0)
        // Clipped to both the bitmap and the frame buffer. With x = -10, readWidth 100 and
        // limitWidth 50, left is 0 and right is 50, so 50 columns are read.
        val right = min(x + min(readWidth, width), limitWidth)
        val top = min(y + min(readHeight, height), limitHeight)
        if (right <= left || top <= bottom) return
        val w = right - left
        val h = top - bottom
        // Four bytes per pixel keeps rows tightly packed under the default pack alignment of 4.
        // Little-endian order puts R in the low byte.
        val buffer = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.LITTLE_ENDIAN)
        GLES20.glReadPixels(left, bottom, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer)
        val pixels = buffer.asIntBuffer()
        for (row in 0 until h) {
            pixels.position(row * w)
            // Offsets back into the unclipped area: with y = -3, the first read row lands at data
            // row 3.
            pixels.get(data, (bottom - y + row) * width + (left - x), w)
        }
    }

    /**
     * Writes the pixels to [dst] as Android colour ints (un-premultiplied ARGB), top row first,
     * as Bitmap.createBitmap(int[], ...) takes them.
     */
    fun copyToBitmapBuffer(dst: IntArray) {
        for (row in 0 until height) {
            // Flips the rows, since GL row 0 is the bottom and Android row 0 is the top.
            val src = (height - 1 - row) * width
            val out = row * width
            for (column in 0 until width) {
                dst[out + column] = toColor(data[src + column])
            }
        }
    }

    private fun toColor(pixel: Int): Int {
        val a = pixel ushr 24
        // Fully transparent pixels become 0 whatever their colour bytes hold.
        if (a == 0) return 0
        var r = pixel and 0xFF
        var g = (pixel shr 8) and 0xFF
        var b = (pixel shr 16) and 0xFF
        if (a != 255) {
            // Un-premultiplies with rounding, and min caps channels larger than alpha. Example: r
            // 64 at a 128 gives (16320 + 64) / 128 = 128.
            r = min(255, (r * 255 + a / 2) / a)
            g = min(255, (g * 255 + a / 2) / a)
            b = min(255, (b * 255 + a / 2) / a)
        }
        // Red moves from the low byte to bits 16..23, giving ARGB.
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
