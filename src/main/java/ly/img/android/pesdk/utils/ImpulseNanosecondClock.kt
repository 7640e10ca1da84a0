package ly.img.android.pesdk.utils

import android.os.SystemClock

/**
 * A play clock in nanoseconds. While [running], [time] advances with the elapsed real time from
 * the last start impulse. With a range set (max above min), set times are clamped into it and a
 * running time that passes the end wraps around to the range start, as a looping preview does.
 */
class ImpulseNanosecondClock {

    /** True while the clock advances. */
    @get:Synchronized
    var running: Boolean = false
        private set

    private var minTime: Long = 0
    /**
     * A max of -1 with a min of 0 means there is no range.
     */
    private var maxTime: Long = -1

    // The time at the last impulse, and the elapsed real time of that impulse.
    private var impulseTime: Long = 0
    private var impulseAt: Long = 0

    private val hasRange: Boolean get() = maxTime > minTime

    /** The current time in nanoseconds. */
    val time: Long
        @Synchronized get() {
            val raw = if (running) impulseTime + (now() - impulseAt) else impulseTime
            // Example: with range 0 to 10 s, a raw time of 13 s reads as 3 s. A raw time equal to
            // max stays at max.
            return if (hasRange && raw > maxTime) minTime + (raw - minTime) % (maxTime - minTime) else raw
        }

    private fun now(): Long = SystemClock.elapsedRealtimeNanos()

    private fun clamp(value: Long): Long = when {
        // The lower bound applies even without a range.
        value < minTime -> minTime
        hasRange && value > maxTime -> maxTime
        else -> value
    }

    /** Sets the time to [time] and keeps the clock running or paused as it is. */
    @Synchronized
    fun update(time: Long) {
        impulseTime = clamp(time)
        // Resetting the impulse makes a running clock advance from the new time.
        impulseAt = now()
    }

    /** Starts the clock from its current time; a running clock keeps running. */
    @Synchronized
    fun start() {
        if (!running) {
            // impulseTime is kept, so a paused clock resumes where it stopped.
            impulseAt = now()
            running = true
        }
    }

    /** Starts the clock from [time]. */
    @Synchronized
    fun start(time: Long) {
        update(time)
        running = true
    }

    /** Stops the clock at its current time. */
    @Synchronized
    fun pause() {
        // The time is read while still running, so the elapsed (and wrapped) time is kept.
        impulseTime = time
        running = false
    }

    /** Stops the clock at [time]. */
    @Synchronized
    fun pause(time: Long) {
        update(time)
        running = false
    }

    /** Sets the range of the time from [min] to [max] (no upper bound when [max] is not above [min]), and moves the current time into it. */
    @Synchronized
    fun setRange(min: Long, max: Long) {
        // The current time is read under the old range, before the new one is set.
        val current = time
        minTime = min
        maxTime = max
        update(current)
    }
}
