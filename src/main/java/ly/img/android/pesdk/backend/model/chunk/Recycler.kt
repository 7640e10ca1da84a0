package ly.img.android.pesdk.backend.model.chunk

import android.util.Log

/**
 * A pool of up to [max] reusable objects, made by [factory] when the pool is empty. Usually the
 * companion object of the pooled class.
 */
open class Recycler<T : Recyclable>(private val max: Int, private val factory: () -> T) {
    /**
     * Every access to the pool is synchronized, so obtain and recycle can be called from any
     * thread.
     */
    private val pool = ArrayList<T>()

    /** Takes an object from the pool, or makes a new one. */
    fun obtain(): T = synchronized(pool) { pool.removeLastOrNull() } ?: factory()

    /**
     * Resets [t] with [Recyclable.onRecycle], puts it back into the pool (dropped when the pool is
     * full) and then recycles the chain that hung behind it.
     */
    fun recycle(t: T) {
        // The link is read and cleared before pooling, so a pooled object never holds the chain it
        // had.
        val next = t.alsoRecyclable
        t.alsoRecyclable = null
        t.onRecycle()
        synchronized(pool) {
            // A full pool drops the object and leaves it to the garbage collector.
            if (pool.size < max) pool.add(t)
        }
        // The chain is recycled only after t is back in the pool.
        next?.recycle()
    }

    /** Reports an object that was garbage collected instead of recycled (called from finalize). */
    fun wastedObjectDetected(t: T) {
        Log.w("Recycler", "${t.javaClass.simpleName} was garbage collected without being recycled")
    }
}
