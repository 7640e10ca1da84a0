package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Color
import androidx.annotation.AnyThread
import androidx.annotation.ColorInt
import androidx.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.roundToInt
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * State of the colour pipette: its position on the stage, the preview block of pixels around it
 * (written by the render thread, drawn by the UI), the picked [color] and the [smoothColor] that
 * eases toward it.
 */
class ColorPipetteState : ImglyState() {

    /** True while the pipette is in use: the preview reads the colour under it. */
    @Volatile
    var isInEditMode = false

    /** The picked colour: the centre pixel of the last preview taken ([takeColorFromPreview]). */
    @ColorInt
    @Volatile
    var color: Int = Color.WHITE
        private set

    /** A colour that eases toward [color] with each [updateSmoothColor]. */
    @ColorInt
    @Volatile
    var smoothColor: Int = Color.WHITE
        private set

    /** X position of the pipette in stage pixels. */
    @Volatile
    var positionX = 0f
        private set

    /** Y position of the pipette in stage pixels. */
    @Volatile
    var positionY = 0f
        private set

    /**
     * Kept apart from the coordinates, because (0, 0) is also a valid position.
     */
    @Volatile
    private var hasPosition = false

    /**
     * Atomic, so a request made while the colour is being taken is not lost, and getAndSet clears
     * it in one step.
     */
    private val colorDirty = AtomicBoolean(false)

    /**
     * Guards preview, previewPixels and their size; setPreview writes them on the render thread
     * while the UI draws.
     */
    private val previewLock = ReentrantLock()
    private var preview: Bitmap? = null
    private var previewPixels = IntArray(0)
    private var previewWidth = 0
    private var previewHeight = 0

    /** Moves the pipette, in stage pixels. */
    @AnyThread
    fun setPosition(x: Float, y: Float) {
        positionX = x
        positionY = y
        hasPosition = true
    }

    /** @return true once a position was set. */
    fun hasInitialPosition(): Boolean = hasPosition

    /** Asks the next preview frame to take the colour under the pipette. */
    @AnyThread
    fun setColorDirtyFlag() {
        colorDirty.set(true)
    }

    /** @return true if the colour should be taken, and clears that request. */
    @AnyThread
    fun getAndRemoveColorDirtyFlag(): Boolean = colorDirty.getAndSet(false)

    /**
     * Sets the preview: [width] x [height] ARGB colours, rows top to bottom.
     */
    @WorkerThread
    fun setPreview(argb: IntArray, width: Int, height: Int) {
        previewLock.withLock {
            // The bitmap is reused while the size stays the same; argb must hold at least width *
            // height values.
            val bitmap = preview?.takeIf { it.width == width && it.height == height }
                ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { preview = it }
            bitmap.setPixels(argb, 0, width, 0, 0, width, height)
            // A copy of the pixels is kept, so the centre colour can be read without touching the
            // bitmap.
            if (previewPixels.size != width * height) previewPixels = IntArray(width * height)
            System.arraycopy(argb, 0, previewPixels, 0, width * height)
            previewWidth = width
            previewHeight = height
        }
    }

    /**
     * Locks the preview and returns it (null before the first one). Call [unlockPreview] after
     * drawing it, also when it returned null.
     */
    fun lockPreview(): Bitmap? {
        // The lock is held until unlockPreview, and setPreview waits for it, so the bitmap cannot
        // change while it is drawn.
        previewLock.lock()
        return preview
    }

    /** Releases the lock of [lockPreview]. */
    fun unlockPreview() {
        previewLock.unlock()
    }

    /**
     * Takes the centre pixel of the preview as [color] and eases [smoothColor] one step toward it.
     * Does nothing before the first preview.
     */
    @WorkerThread
    fun takeColorFromPreview() {
        previewLock.withLock {
            // Returns before the first preview, so color and smoothColor stay unchanged.
            if (previewWidth == 0 || previewHeight == 0) return
            // Example: a 5 x 5 preview reads index 2 * 5 + 2 = 12; with even sides, such as 4 x 4,
            // index 10 is the lower right of the middle four pixels.
            color = previewPixels[(previewHeight / 2) * previewWidth + previewWidth / 2]
        }
        // Runs after the lock is released, so easing never blocks the preview.
        updateSmoothColor()
    }

    /** Moves each channel of [smoothColor] a part of the way toward [color]. */
    @AnyThread
    fun updateSmoothColor() {
        // Each volatile value is read once, so all four channels ease between the same two
        // colours.
        val from = smoothColor
        val to = color
        smoothColor = Color.argb(
            ease(Color.alpha(from), Color.alpha(to)),
            ease(Color.red(from), Color.red(to)),
            ease(Color.green(from), Color.green(to)),
            ease(Color.blue(from), Color.blue(to))
        )
    }

    /** A step from [from] toward [to]; the last small steps snap, so it reaches [to]. */
    private fun ease(from: Int, to: Int): Int {
        val difference = to - from
        // Without the snap, a difference of 1 would move 0.25, which rounds to 0, and the colour
        // would never arrive. Example: from 0 to 100 the steps are 25, then 44. Each step lies
        // between from and to, so every channel stays within 0..255.
        return if (abs(difference) <= SNAP_DIFFERENCE) to else from + (difference * SMOOTH_FACTOR).roundToInt()
    }

    private companion object {
        /** Part of the remaining way that [updateSmoothColor] moves. */
        const val SMOOTH_FACTOR = 0.25f

        /** Channel differences up to this are closed at once. */
        const val SNAP_DIFFERENCE = 2
    }
}
