package ly.img.android.pesdk.utils

import java.util.WeakHashMap

/**
 * A set of callbacks held weakly: a callback that nothing else holds drops out by itself.
 */
open class WeakCallSet<T> {
    /**
     * Keys are compared with equals, so two equal callbacks are stored once.
     */
    private val callbacks = WeakHashMap<T, Unit>()

    fun add(callback: T) {
        synchronized(callbacks) { callbacks[callback] = Unit }
    }

    fun remove(callback: T) {
        synchronized(callbacks) { callbacks.remove(callback) }
    }

    /**
     * Calls the action for each living callback.
     */
    fun forEach(action: (T) -> Unit) {
        // The keys are copied under the lock and called outside it. A callback may then add or
        // remove callbacks during forEach without a deadlock or a concurrent modification error.
        synchronized(callbacks) { callbacks.keys.toList() }.forEach(action)
    }
}
