package ly.img.android.pesdk.backend.model.chunk

/**
 * Collects pooled objects in a chain, so that one [recycle] call returns all of them. The chain
 * starts at the mark itself; [last] is its current end.
 */
class RecyclerMark private constructor() : Recyclable {
    override var alsoRecyclable: Recyclable? = null

    /** The end of the chain; new objects are linked behind it. */
    var last: Recyclable = this

    /** Links [recyclable] to the end of the chain. */
    fun add(recyclable: Recyclable) {
        // Each new object is linked after the current end, so one recycle of the mark walks all of
        // them in the order they were added.
        last.alsoRecyclable = recyclable
        last = recyclable
    }

    /** Recycles the mark and every object chained to it. */
    override fun recycle() {
        recycle(this)
    }

    override fun onRecycle() {
        // Recycler.recycle has already cleared the link, so the end falls back to the mark itself
        // for the next use.
        last = this
    }

    /**
     * At most 100 marks are pooled.
     */
    companion object : Recycler<RecyclerMark>(100, { RecyclerMark() })
}
