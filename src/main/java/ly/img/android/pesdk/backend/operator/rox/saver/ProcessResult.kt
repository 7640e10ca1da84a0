package ly.img.android.pesdk.backend.operator.rox.saver

/**
 * What one [AbstractRoxSaver.processChunk] step came to.
 */
enum class ProcessResult {
    /** The data is not ready yet: the same step runs again. */
    INIT_PHASE,

    /** The step is done: the next one follows. */
    PROCESSING,

    /** The output is complete. */
    DONE
}
