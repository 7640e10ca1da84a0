package ly.img.android.pesdk.ui.utils

/**
 * Memory figures of this process.
 */
object MemoryUtility {

    /**
     * The bytes the heap can still give: its maximum less what is in use.
     */
    val maxFreeMemory: Long
        get() = Runtime.getRuntime().let { it.maxMemory() - (it.totalMemory() - it.freeMemory()) }
}
