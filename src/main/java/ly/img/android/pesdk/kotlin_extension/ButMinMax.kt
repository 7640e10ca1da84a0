@file:JvmName("ButMinMax")

package ly.img.android.pesdk.kotlin_extension

import kotlin.math.max
import kotlin.math.min

// butMin(x, m): x, but never less than m (= max). butMax(x, m): x, but never more than m (= min).

fun butMin(value: Int, min: Int): Int = max(value, min)

fun butMin(value: Long, min: Long): Long = max(value, min)

fun butMax(value: Long, max: Long): Long = min(value, max)

@JvmName("intButMin")
fun Int.butMin(min: Int): Int = max(this, min)

/**
 * This returns a Float: 3.butMin(2.5f) is 3.0f.
 */
fun Int.butMin(min: Float): Float = max(this.toFloat(), min)

fun Int.butMax(max: Int): Int = min(this, max)

@JvmName("longButMin")
fun Long.butMin(min: Long): Long = max(this, min)

/**
 * As infix it reads `x butMin 0f`.
 */
infix fun Float.butMin(min: Float): Float = max(this, min)

fun Double.butMax(max: Double): Double = min(this, max)
