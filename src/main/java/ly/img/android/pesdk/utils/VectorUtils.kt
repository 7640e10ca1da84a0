package ly.img.android.pesdk.utils

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Helpers for points in the plane (y pointing down, angles clockwise in degrees).
 */
object VectorUtils {
    /** The distance between (x1, y1) and (x2, y2). */
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float = hypot(x2 - x1, y2 - y1)

    /**
     * The direction from (x2, y2) to (x1, y1) in degrees, in -180 until 180: 0 along +x, 90 along
     * +y. Adding 180 gives the direction from the first point to the second.
     */
    fun getAngle(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        // atan2 takes y before x and measures from (x2, y2). The point (0, 1) seen from (0, 0)
        // gives 90.
        val angle = Math.toDegrees(atan2((y1 - y2).toDouble(), (x1 - x2).toDouble())).toFloat()
        // atan2 can return exactly 180, which is folded to -180 to keep the range half-open.
        return if (angle >= 180f) angle - 360f else angle
    }
}
