package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF
import ly.img.android.pesdk.backend.model.constant.RectEdge
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/**
 * A pooled [RectF]. [obtain] takes an empty rect from the pool, [permanent] makes one that is
 * never recycled.
 */
class MultiRect private constructor() : RectF(), Recyclable {
    /**
     * Link used when a RecyclerMark chains this rect, so recycling the mark also recycles it.
     */
    override var alsoRecyclable: Recyclable? = null

    /**
     * Negative when right is left of left, for example after a flip.
     */
    val width: Float
        get() = right - left

    val height: Float
        get() = bottom - top

    /** Sets all values to 0. */
    fun reset() {
        // setEmpty sets all four sides to 0, so the rect sits at the origin with no size.
        setEmpty()
    }

    /** Grows the rect by [margin] on every side. */
    fun addMargin(margin: Float) {
        left -= margin
        top -= margin
        right += margin
        bottom += margin
    }

    /**
     * Changes the size to [width] x [height]. The corner [pivot] stays in place; with null the
     * top-left corner does.
     */
    fun setSize(width: Float, height: Float, pivot: RectEdge?) {
        // Example: (0, 0, 10, 10) with setSize(4, 4, BOTTOM_RIGHT) keeps the corner (10, 10) and
        // becomes (6, 6, 10, 10).
        val edge = pivot ?: RectEdge.TOP_LEFT
        val x = edgeX(edge)
        val y = edgeY(edge)
        // The size is applied from the top-left corner first; the offset below then moves the
        // pivot corner back to where it was.
        right = left + width
        bottom = top + height
        offset(x - edgeX(edge), y - edgeY(edge))
    }

    /** Swaps top and bottom. */
    fun flipVertical() {
        // Afterwards top is below bottom, so height is negative until the sides are flipped back.
        val oldTop = top
        top = bottom
        bottom = oldTop
    }

    /** Replaces this rect by the bounds of itself mapped by [transformation]. */
    fun mapRectWith(transformation: Transformation) {
        // Matrix.mapRect stores the axis-aligned bounds of the mapped corners, so after a rotation
        // the rect grows to the bounding box.
        transformation.mapRect(this)
    }

    /** Widens the rect to whole numbers: left and top down, right and bottom up. */
    fun roundOut() {
        // Example: (0.2, 0.7, 3.1, 4.0) becomes (0, 0, 4, 4), which never shrinks the covered
        // area.
        left = floor(left)
        top = floor(top)
        right = ceil(right)
        bottom = ceil(bottom)
    }

    /** Rounds every value to the nearest whole number. */
    fun roundValues() {
        // Math.round rounds halves up: 2.5 becomes 3 and -2.5 becomes -2.
        left = Math.round(left).toFloat()
        top = Math.round(top).toFloat()
        right = Math.round(right).toFloat()
        bottom = Math.round(bottom).toFloat()
    }

    /** Moves the rect, keeping its size, so that its center is at ([x], [y]). */
    fun setCenter(x: Float, y: Float): MultiRect {
        offset(x - centerX(), y - centerY())
        return this
    }

    /**
     * Moves the rect, keeping its size, so that its corner [edge] is at ([x], [y]); with null its
     * center is.
     */
    fun setEdgeOffsetTo(edge: RectEdge?, x: Float, y: Float) {
        if (edge == null) {
            setCenter(x, y)
        } else {
            offset(x - edgeX(edge), y - edgeY(edge))
        }
    }

    /**
     * Writes the four corners as x, y pairs into [dst] (8 values), in the order top-left,
     * bottom-left, top-right, bottom-right.
     */
    fun getEdges(dst: FloatArray) {
        // The order differs from the RectEdge order; readers of dst must use this layout, and dst
        // needs at least 8 values.
        dst[0] = left
        dst[1] = top
        dst[2] = left
        dst[3] = bottom
        dst[4] = right
        dst[5] = top
        dst[6] = right
        dst[7] = bottom
    }

    private fun edgeX(edge: RectEdge) = when (edge) {
        RectEdge.TOP_LEFT, RectEdge.BOTTOM_LEFT -> left
        RectEdge.TOP_RIGHT, RectEdge.BOTTOM_RIGHT -> right
    }

    private fun edgeY(edge: RectEdge) = when (edge) {
        RectEdge.TOP_LEFT, RectEdge.TOP_RIGHT -> top
        RectEdge.BOTTOM_LEFT, RectEdge.BOTTOM_RIGHT -> bottom
    }

    /**
     * Returns the rect to the companion pool; it must not be used afterwards.
     */
    override fun recycle() {
        recycle(this)
    }

    /**
     * Pooled rects are cleared, so obtain always gives an empty rect.
     */
    override fun onRecycle() {
        setEmpty()
    }

    /**
     * The pool keeps at most 1000 rects; rects recycled beyond that are left to the garbage
     * collector.
     */
    companion object : Recycler<MultiRect>(1000, { MultiRect() }) {
        /** A new rect outside the pool, for fields that keep it. */
        fun permanent() = MultiRect()

        fun obtain(left: Float, top: Float, right: Float, bottom: Float): MultiRect =
            obtain().apply { set(left, top, right, bottom) }

        fun obtain(left: Int, top: Int, right: Int, bottom: Int): MultiRect =
            obtain(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

        // Copies the values of src; the pooled rect is not tied to src afterwards.
        fun obtain(src: RectF): MultiRect = obtain().apply { set(src) }

        /** Obtains a rect and chains it to [mark]. */
        fun obtainIn(mark: RecyclerMark, left: Int, top: Int, right: Int, bottom: Int): MultiRect =
            obtain(left, top, right, bottom).also { mark.add(it) }

        /** True if [a] and [b] overlap (touching edges do not count). */
        fun intersects(a: RectF, b: RectF): Boolean = RectF.intersects(a, b)

        /**
         * Obtains a rect of [width] x [height] scaled, keeping its aspect, to fit into
         * [maxWidth] x [maxHeight] and centred in (0, 0, maxWidth, maxHeight).
         */
        fun generateCenteredRect(width: Double, height: Double, maxWidth: Double, maxHeight: Double): MultiRect =
            centered(obtain(), width, height, maxWidth, maxHeight, true)

        /** The same with a Float size. */
        fun generateCenteredRect(width: Float, height: Float, maxWidth: Double, maxHeight: Double): MultiRect =
            centered(obtain(), width.toDouble(), height.toDouble(), maxWidth, maxHeight, true)

        /**
         * Sets [target] to a rect of [width] x [height], scaled to fit (keeping its aspect) into
         * [viewWidth] x [viewHeight] if [scaleToFit], and centred in (0, 0, viewWidth, viewHeight).
         * Returns [target].
         */
        fun generateCenteredRect(
            target: MultiRect,
            width: Double,
            height: Double,
            viewWidth: Float,
            viewHeight: Float,
            scaleToFit: Boolean
        ): MultiRect = centered(target, width, height, viewWidth.toDouble(), viewHeight.toDouble(), scaleToFit)

        private fun centered(
            target: MultiRect,
            width: Double,
            height: Double,
            viewWidth: Double,
            viewHeight: Double,
            scaleToFit: Boolean
        ): MultiRect {
            // Width and height must be above 0, otherwise the scale becomes infinite or NaN.
            val scale = if (scaleToFit) min(viewWidth / width, viewHeight / height) else 1.0
            // Example: 200 x 100 fitted into 100 x 100 gives scale 0.5 and the rect (0, 25, 100,
            // 75).
            val w = width * scale
            val h = height * scale
            // Without scaleToFit, a rect larger than the view gets a negative left and top, so it
            // stays centred and overflows on both sides.
            target.set(
                ((viewWidth - w) / 2).toFloat(),
                ((viewHeight - h) / 2).toFloat(),
                ((viewWidth + w) / 2).toFloat(),
                ((viewHeight + h) / 2).toFloat()
            )
            return target
        }
    }
}
