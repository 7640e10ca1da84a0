package ly.img.android.pesdk.utils

import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write

/**
 * An ordered set that holds its elements weakly. Read by index between [readLock] and [readUnlock],
 * while adding waits.
 */
class WeakSet<T> {
    private val lock = ReentrantReadWriteLock()
    private val elements = ArrayList<WeakReference<T>>()

    /**
     * Adds the element unless this very instance is already in the set.
     */
    fun addOnceStrict(element: T) = lock.write {
        // Collected entries are dropped before the identity check, so dead references do not pile
        // up.
        elements.removeAll { it.get() == null }
        if (elements.none { it.get() === element }) {
            elements.add(WeakReference(element))
        }
    }

    /**
     * Drops the collected elements and locks the set for reading.
     *
     * @return true if the set was locked and [readUnlock] has to be called; false if it is empty.
     */
    fun readLock(): Boolean {
        lock.write {
            elements.removeAll { it.get() == null }
            // Returns with no lock held, so readUnlock must not be called for it.
            if (elements.isEmpty()) return false
            // Taking the read lock while the write lock is held is a permitted downgrade. Once the
            // write lock is released, writers wait until readUnlock.
            lock.readLock().lock()
        }
        return true
    }

    fun readUnlock() {
        lock.readLock().unlock()
    }

    /**
     * @return the element at the index, or null past the end.
     */
    operator fun get(index: Int): T? = elements.getOrNull(index)?.get()
}
