package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper

/**
 * A one-shot timer on the main thread: each [setTimeOut] restarts it, so a burst of calls ends in
 * one callback with the last value.
 */
class TimeOutObject<T> {
    private val handler = Handler(Looper.getMainLooper())
    private var callback: Callback<T>? = null
    private var value: T? = null

    private val timeOut = Runnable {
        // The cast is unchecked; value is set before setTimeOut posts this runnable.
        @Suppress("UNCHECKED_CAST")
        callback?.onTimeOut(value as T)
    }

    fun setCallback(callback: Callback<T>): TimeOutObject<T> {
        this.callback = callback
        return this
    }

    fun setTimeOut(milliseconds: Int, value: T) {
        this.value = value
        // Dropping the pending run first leaves one callback for a burst of calls, carrying the
        // latest value.
        handler.removeCallbacks(timeOut)
        handler.postDelayed(timeOut, milliseconds.toLong())
    }

    interface Callback<T> {
        fun onTimeOut(value: T)
    }
}
