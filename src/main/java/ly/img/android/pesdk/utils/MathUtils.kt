package ly.img.android.pesdk.utils

/**
 * Small number helpers.
 */
object MathUtils {
    /** [value] limited to [min]..[max]. */
    fun clamp(value: Float, min: Float, max: Float): Float = value.clamp(min, max)
}

/** This value limited to [min]..[max]: [min] if below it, [max] if above it. */
fun Float.clamp(min: Float, max: Float): Float = when {
    // If min is above max, the min check comes first, so the result can be above max.
    this < min -> min
    this > max -> max
    else -> this
}
