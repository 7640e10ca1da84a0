package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.utils.WeakCallSet

/**
 * A part of a video composition: its [videoSource], placed from [globalStartInNano] to
 * [globalEndInNano] on the composition's time line. A new range set with [setTrim] is told to
 * the listeners, which are held weakly.
 */
class CompositionPart(val videoSource: VideoSource, globalStartInNano: Long, globalEndInNano: Long) {
    /**
     * Listeners are held weakly, so one kept by nothing else can be dropped without
     * removeListener.
     */
    private val listeners = WeakCallSet<CompositionPartUpdateListener>()

    var globalStartInNano = globalStartInNano
        private set

    var globalEndInNano = globalEndInNano
        private set

    /**
     * Both ends are set before any listener is told, so a listener always sees the whole new
     * range.
     */
    fun setTrim(globalStartInNano: Long, globalEndInNano: Long) {
        this.globalStartInNano = globalStartInNano
        this.globalEndInNano = globalEndInNano
        listeners.forEach { it.onCompositionPartTrimUpdated(this) }
    }

    fun addListener(listener: CompositionPartUpdateListener) = listeners.add(listener)

    fun removeListener(listener: CompositionPartUpdateListener) = listeners.remove(listener)
}
