package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

/** This duration, given in [from], converted to [to] (truncating, like [TimeUnit.convert]). */
fun Long.convert(from: TimeUnit, to: TimeUnit): Long = to.convert(this, from)
