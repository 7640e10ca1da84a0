package ly.img.android.opengl.canvas

import java.util.Collections
import java.util.WeakHashMap
import kotlin.reflect.KProperty

/**
 * Base of everything that owns GL resources. Each instance is registered weakly at construction;
 * when the GL context goes away ([GlObject.onGlContextDestroyed], called by the GL thread while the
 * context is still current) every live instance gets [onRelease], and when a new context comes up
 * ([GlObject.onGlContextCreated]) those instances get [onRebound]. One GL context is live at a time.
 */
abstract class GlObject {

    /**
     * Set only by a context loss, so onRebound skips objects created afterwards or released by
     * hand.
     */
    @Volatile
    private var releasedByContextLoss = false

    init {
        synchronized(instances) { instances.add(this) }
    }

    /** Frees the GL resources of this object; it may create them again on its next use. */
    protected abstract fun onRelease()

    /** Called on the GL thread when a new GL context replaces the one this object was released with. */
    protected open fun onRebound() {}

    /** Frees the GL resources of this object now (on the GL thread). */
    open fun releaseGlContext() {
        onRelease()
    }

    private fun releaseForContextLoss() {
        releasedByContextLoss = true
        // Goes through releaseGlContext so that subclass overrides also run on context loss.
        releaseGlContext()
    }

    private fun reboundIfReleased() {
        if (releasedByContextLoss) {
            releasedByContextLoss = false
            onRebound()
        }
    }

    /**
     * A property delegate whose value is made by [init] once per GL context: read in a new
     * context it is made again. A value set by hand holds until the context changes.
     */
    class GlContextBound<T>(private val init: () -> T) {
        /**
         * -1 never equals a generation, so the first read calls init.
         */
        private var generation = -1
        private var value: T? = null

        @Suppress("UNCHECKED_CAST")
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // The old value is replaced here, not released.
            if (generation != contextGeneration) {
                value = init()
                generation = contextGeneration
            }
            return value as T
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            generation = contextGeneration
        }
    }

    companion object {
        /**
         * Weak set: registering does not keep an object alive, and a collected object gets no
         * callbacks.
         */
        private val instances: MutableSet<GlObject> = Collections.newSetFromMap(WeakHashMap())

        /** Counts the GL contexts made so far; [GlContextBound] values belong to one of them. */
        @Volatile
        internal var contextGeneration = 0
            private set

        /**
         * Iterates a copy, so callbacks may create GlObjects, which lock and add to the set.
         */
        private fun snapshot(): List<GlObject> = synchronized(instances) { instances.toList() }

        /** A new GL context is current on the calling thread. */
        internal fun onGlContextCreated() {
            // Bumped before the rebound, so GlContextBound values read in onRebound are made
            // fresh.
            contextGeneration++
            snapshot().forEach { it.reboundIfReleased() }
        }

        /** The current GL context is about to be destroyed: every object frees its resources. */
        internal fun onGlContextDestroyed() {
            snapshot().forEach { it.releaseForContextLoss() }
        }
    }
}
