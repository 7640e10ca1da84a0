package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Base for UI objects that can respond to touches.
 * These objects have a [canRespondToTouchAt] method that works the same way
 * as the [isTouchInsideTolerance] but also requires the element to be [touchable].
 */
@MainThread
abstract class TouchableUIElement : UIElement() {
    /**
     * Defines a Identification of UIElement.
     */
    var id = -1

    /**
     * If true this UIElement can respond to input touches
     */
    var touchable = false

    /**
     * Returns if a point (X,Y) inside the object or the touch tolerance
     *
     * @param screenPos A interleaved (each 2nd) position in pixels to get the point
     * @return True if the point is inside the element shape
     * @see isTouchInsideTolerance(FloatArray)
     * @see getTouchDistanceInPixel
     */
    fun canRespondToTouchAt(screenPos: FloatArray): Boolean = canRespondToTouchAt(screenPos[0], screenPos[1])

    /**
     * Returns if a point (X,Y) inside the object or the touch tolerance
     *
     * @param screenPosX: The x position in pixels to get the point
     * @param screenPosY: The y position in pixels to get the point
     * @return True if the point is inside the element shape
     * @see isTouchInsideTolerance(Float, Float)
     * @see getTouchDistanceInPixel
     */
    fun canRespondToTouchAt(screenPosX: Float, screenPosY: Float): Boolean {
        // The vector is obtained from a pool and must be recycled after use; the result is stored
        // first so the vector is not read after recycle.
        val vector = obtainLocalToWorldTransformedVector()

        // Only the destination (screen) position is set; the local-to-world mapping of the vector
        // supplies the matching local position to the overloads that take a vector.
        vector.setDestinationPosition(screenPosX, screenPosY)
        val result = canRespondToTouchAt(vector)
        // Recycled before returning, as the vector-based overload does not keep a reference to it.
        vector.recycle()

        return result
    }

    /**
     * Returns if a point (X,Y) inside the object or the touch tolerance
     *
     * @param vectorPos a transformed vector with the points in pixel
     * @return is true (default) if the point is inside the element shape or the touch tolerance and the element [touchable] is true
     * @see getTouchDistanceInPixel
     * @see isTouchInsideTolerance
     */
    internal open fun canRespondToTouchAt(vectorPos: TransformedVector): Boolean =
            touchable && isTouchInsideTolerance(vectorPos)

    /**
     * Returns the shortest distance to this UI Object in pixel unit.
     * If *touchable* is false it gives [Float.MAX_VALUE] back instead.
     *
     * @param screenPos a interleaved (each 2nd) position in pixels to get the point
     * @return the shortest distance to the object edge in pixel
     */
    fun getTouchDistanceInPixel(screenPos: FloatArray): Float = getTouchDistanceInPixel(screenPos[0], screenPos[1])

    /**
     * Returns the shortest distance to this UI Object in pixel unit.
     * If *touchable* is false it gives [Float.MAX_VALUE] back instead.
     *
     * @param screenPosX the x position in pixels to get the point
     * @param screenPosY the y position in pixels to get the point
     * @return the shortest distance to the object edge in pixel
     */
    fun getTouchDistanceInPixel(screenPosX: Float, screenPosY: Float): Float {
        val vector = obtainLocalToWorldTransformedVector()

        // Same obtain, set and recycle pattern as canRespondToTouchAt; the distance is read before
        // the vector goes back to the pool.
        vector.setDestinationPosition(screenPosX, screenPosY)
        val result = getTouchDistanceInPixel(vector)
        vector.recycle()

        return result
    }

    /**
     * Returns if the current position (x,y) should handle by this view
     *
     * @param screenPos a interleaved (each 2nd) position in pixels to get the point
     * @return True if the point is inside the element shape or the touch tolerance
     */
    fun isTouchInsideTolerance(screenPos: FloatArray): Boolean = isTouchInsideTolerance(screenPos[0], screenPos[1])

    /**
     * Returns if the current position (x,y) should handle by this view
     *
     * @param screenPosX: The x position in pixels to get the point
     * @param screenPosY: The y position in pixels to get the point
     * @return True if the point is inside the element shape or the touch tolerance
     */
    open fun isTouchInsideTolerance(screenPosX: Float, screenPosY: Float): Boolean {
        val vector = obtainLocalToWorldTransformedVector()

        // This path ignores touchable in its own check, but getTouchDistanceInPixel still returns
        // Float.MAX_VALUE when touchable is false.
        vector.setDestinationPosition(screenPosX, screenPosY)
        val result = isTouchInsideTolerance(vector)
        vector.recycle()

        return result
    }

    /**
     * Returns the distance to this UI Object in pixel unit.
     * If *touchable* is false it gives [Float.MAX_VALUE] back instead.
     *
     * @param vectorPos a transformed vector with the points in pixel
     * @return the distance to the object edge in pixel
     */
    internal open fun getTouchDistanceInPixel(vectorPos: TransformedVector): Float {
        return if (touchable) {
            // getTouchDistance returns the distance in the element's local space; mapRadius
            // through the inverted local transformation turns it into screen pixels so it can be
            // compared with the density-scaled tolerance.
            invertedLocalTransformation.mapRadius(getTouchDistance(vectorPos))
        } else {
            // Float.MAX_VALUE keeps non-touchable elements last when callers pick the nearest
            // element by distance, and fails the tolerance test in isTouchInsideTolerance.
            Float.MAX_VALUE
        }
    }

    /**
     * The same as [isTouchInsideTolerance] but with a [TransformedVector].
     *
     * @param vectorPos a transformed vector with the points in pixel
     * @return True if the point is inside the element shape or the touch tolerance
     */
    internal open fun isTouchInsideTolerance(vectorPos: TransformedVector): Boolean {
        // Compares in pixels: the dp tolerance is scaled by uiDensity, e.g. 20dp at density 3
        // accepts distances up to 60px. A non-touchable element reports Float.MAX_VALUE, so it
        // never passes unless the tolerance itself is infinite.
        return TOUCH_TOLERANCE_IN_DP * uiDensity >= getTouchDistanceInPixel(vectorPos)
    }

    /**
     * This method calculate the Distance of the current point to the element.
     *
     * @param vectorPos the position to calculate the distance to the element
     * @return The distance to the TouchableUiElement
     */
    internal abstract fun getTouchDistance(vectorPos: TransformedVector): Float

    /**
     * TOUCH_TOLERANCE_IN_DP is a mutable static shared by every element, so changing it affects
     * all hit tests at once.
     */
    companion object {

        /**
         * The touch tolerance in dp
         */
        @JvmField
        var TOUCH_TOLERANCE_IN_DP = 20f
    }
}
