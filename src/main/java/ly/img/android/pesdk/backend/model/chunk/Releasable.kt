package ly.img.android.pesdk.backend.model.chunk

/**
 * Something that holds resources until [release] is called.
 */
interface Releasable {
    /** Frees the held resources. */
    fun release()
}
