package ly.img.android.pesdk.backend.model.chunk

/**
 * An object that goes back to a pool when it is no longer used. Objects can be chained through
 * [alsoRecyclable]: recycling one also recycles the chain behind it.
 */
interface Recyclable {
    /** The next object of the chain, recycled together with this one. */
    var alsoRecyclable: Recyclable?

    /** Returns this object (and its chain) to its pool; it must not be used afterwards. */
    fun recycle()

    /** Resets the state of this object before it goes back to the pool. */
    fun onRecycle()
}
