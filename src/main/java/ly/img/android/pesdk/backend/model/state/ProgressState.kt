package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * Progress of the running export.
 */
class ProgressState : ImglyState() {

    /** The phase of the export that [exportProgress] belongs to. */
    var exportPhase = 0
        private set

    /** Done part of the phase, from 0 to 1. */
    var exportProgress = 0f
        private set

    /**
     * [current] of [max] steps of [phase] are done; sends [Event.EXPORT_PROGRESS].
     */
    fun setExportProgress(phase: Int, max: Int, current: Int) {
        exportPhase = phase
        // A max of 0 or less gives 0 instead of dividing by zero. 3 of 4 gives 0.75, and current
        // is not clamped to max.
        exportProgress = if (max > 0) current / max.toFloat() else 0f
        dispatchEvent(Event.EXPORT_PROGRESS)
    }

    @ImglyEvents
    object Event {
        const val EXPORT_PROGRESS = "ProgressState.EXPORT_PROGRESS"
    }
}
