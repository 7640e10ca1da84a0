package ly.img.android.pesdk.backend.model

/**
 * Told when the time range of a [CompositionPart] it listens to changes.
 */
interface CompositionPartUpdateListener {
    /**
     * Called on the thread that called setTrim; read the new range from part.
     */
    fun onCompositionPartTrimUpdated(part: CompositionPart)
}
