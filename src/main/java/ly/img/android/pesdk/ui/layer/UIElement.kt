package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.annotation.MainThread
import kotlin.math.abs
import kotlin.math.max
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Base of the UI elements drawn on a [Canvas] in screen pixels.
 *
 * An element has an inner (local) space from (0, 0) to ([worldWidth], [worldHeight]).
 * [localTransformation] places it in the parent space: the pivot ([relativePivot], in fractions of
 * the size) goes to ([x], [y]), turned by [rotation] degrees clockwise. The world transformation
 * (set by [setWorldTransformation], e.g. image to screen) scales the size: [worldWidth] is
 * [width] times its scale, but at least [minWorldWidth].
 */
@MainThread
abstract class UIElement {

    /** X position of the pivot in the parent space, in px. */
    var x = 0f

    /** Y position of the pivot in the parent space, in px. */
    var y = 0f

    /** The width in world units ([setSize]); px as long as no world transformation is set. */
    open var width = 0f

    /** The height in world units ([setSize]); px as long as no world transformation is set. */
    open var height = 0f

    /** Rotation around the pivot in degrees, clockwise. */
    open var rotation = 0f

    /** An invisible element is not drawn. */
    var visible = true

    /** The pivot in fractions of the size: (0, 0) is the top-left corner, (0.5, 0.5) the centre. */
    val relativePivot = FloatArray(2)

    /** The same array as [relativePivot]. */
    val pivotPoint: FloatArray
        get() = relativePivot

    /** Minimum of [worldWidth] in px. */
    var minWorldWidth = 0f

    /** Minimum of [worldHeight] in px. */
    var minWorldHeight = 0f

    /** Another minimum of [worldHeight] in px, which subclasses raise for their handles. */
    var minHeight = 0f

    /** Display density: px per dp. */
    val uiDensity: Float = PESDK.getAppResource().displayMetrics.density

    /** The paint of this element. */
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** The colour of the element without contrast correction. */
    open val mainColor: Int
        get() = paint.color

    private val worldTransformation = Transformation.permanent()
    private val local = Transformation.permanent()
    /**
     * These objects are rewritten on each read of localTransformation or
     * invertedLocalTransformation, so a reference held across reads changes.
     */
    private val invertedLocal = Transformation.permanent()

    /** The width in px: [width] scaled by the world transformation, at least [minWorldWidth]. */
    open var worldWidth: Float
        get() = max(width * worldTransformation.scale, minWorldWidth)
        set(value) {
            // The minimum is not undone here. With scale 2 and minWorldWidth 50, setting 40 stores
            // width 20, yet reading gives back 50.
            width = value / worldTransformation.scale
        }

    /** The height in px: [height] scaled by the world transformation, at least [minWorldHeight] and [minHeight]. */
    open var worldHeight: Float
        get() = max(height * worldTransformation.scale, max(minWorldHeight, minHeight))
        set(value) {
            // The same holds as for worldWidth: the minimums are applied only on reading.
            height = value / worldTransformation.scale
        }

    /**
     * Maps the inner space (0..[worldWidth], 0..[worldHeight]) to the parent space. Computed on
     * each read, so changes of the pivot array are taken into account.
     */
    val localTransformation: Transformation
        get() = local.apply {
            // The pivot moves to the origin first. With worldWidth 100 and pivot 0.5, the shift is
            // -50.
            setTranslate(-relativePivot[0] * worldWidth, -relativePivot[1] * worldHeight)
            // Rotating before the last translation turns the element around its pivot, not around
            // (x, y) of the parent.
            postRotate(rotation)
            postTranslate(x, y)
        }

    /** The inverse of [localTransformation]. */
    val invertedLocalTransformation: Transformation
        get() = invertedLocal.also { localTransformation.invert(it) }

    /**
     * Sets the world transformation, whose scale turns [width] and [height] into px, and calls
     * [onDirtyWorld].
     */
    fun setWorldTransformation(transformation: Transformation) {
        worldTransformation.set(transformation)
        // This runs after the new scale is set, so subclasses read the new worldWidth and
        // worldHeight.
        onDirtyWorld()
    }

    /** Sets [width] and [height] in world units. */
    open fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    /** Called after the world transformation changed. */
    protected open fun onDirtyWorld() {}

    /**
     * A pooled vector (recycle it) from the inner space of this element to its world (the space
     * of [x] and [y]): set the destination to a screen position to read the local one.
     */
    fun obtainLocalToWorldTransformedVector(): TransformedVector =
        TransformedVector.obtain().also { it.updateTransformation(localTransformation) }

    /** The pooled bounds (recycle them) of the inner space, mapped into the parent space. */
    fun obtainLocalBounds(): MultiRect =
        MultiRect.obtain(0f, 0f, worldWidth, worldHeight).also { it.mapRectWith(localTransformation) }

    /** Draws this element, placed by [localTransformation], unless it is invisible. */
    fun draw(canvas: Canvas) {
        if (!visible) return
        // save and restore keep the concat from reaching elements drawn later on the same canvas.
        canvas.save()
        canvas.concat(localTransformation)
        onDraw(canvas)
        canvas.restore()
    }

    /** Draws the element in its inner space. */
    protected abstract fun onDraw(canvas: Canvas)

    /**
     * Tints the element black or white, against the reference colour, if [mainColor] is too close
     * to it in luminance; otherwise removes the tint.
     */
    open fun makeContrastTo(contrastReferanceColor: Int) {
        val referenceLuminance = Color.luminance(contrastReferanceColor)
        // Example: mainColor luminance 0.9 against reference 0.6 differs by 0.3, which is below
        // 0.5, so the element is tinted black because 0.6 > 0.5.
        paint.colorFilter = if (abs(Color.luminance(mainColor) - referenceLuminance) < MIN_LUMINANCE_CONTRAST) {
            // SRC_IN keeps the drawn alpha and replaces only the colour.
            PorterDuffColorFilter(if (referenceLuminance > 0.5f) Color.BLACK else Color.WHITE, PorterDuff.Mode.SRC_IN)
        } else {
            null
        }
    }

    /** Removes the tint of [makeContrastTo]. */
    open fun resetContrast() {
        paint.colorFilter = null
    }

    private companion object {
        /**
         * A luminance difference below this counts as too little contrast.
         */
        const val MIN_LUMINANCE_CONTRAST = 0.5f
    }
}
