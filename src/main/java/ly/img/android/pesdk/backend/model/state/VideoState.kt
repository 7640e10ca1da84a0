/*
 * Holds the shared playback state of a video editor: whether the video plays, seeks or trims, the
 * current frame time, the duration and the selected composition part. A preview clock
 * (ImpulseNanosecondClock) carries the preview time. It is started or paused whenever the playing,
 * buffering or seek flags change, and its range is bounded by the selected part or else by the
 * trim settings. State changes dispatch names from Event, and incoming load, trim and export
 * events reset or re-bound the clock.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ImpulseNanosecondClock

open class VideoState : ImglyState(), CompositionPartUpdateListener {

    private val loadState by lazy { getStateModel<LoadState>() }
    private val trimSettings by lazy { getStateModel<TrimSettings>() }
    private val previewPlayTimer = ImpulseNanosecondClock()

    var videoNotReady = true
        private set

    /**
     * Listens to the selected part so that trim changes on that part re-bound the preview clock
     * through onCompositionPartTrimUpdated.
     */
    var selectedPart: CompositionPart? = null
        set(newModel) {
            // Only a real change swaps listeners, so only the current part reports trim updates
            // and VIDEO_SELECTED fires once per change.
            if (field != newModel) {
                field?.removeListener(this)
                field = newModel
                newModel?.also { part ->
                    part.addListener(this)
                    onCompositionPartTrimUpdated(part)
                    // A running clock is reset to 0, while a paused clock jumps to the part's
                    // global start.
                    when (previewPlayTimer.running) {
                        true -> previewPlayTimer.update(0)
                        else -> previewPlayTimer.update(part.globalStartInNano)
                    }
                } ?: run {
                    // With no part selected, the clock range falls back to the trim settings.
                    disableTemporaryRange()
                    previewPlayTimer.update(0)
                }
                dispatchEvent(Event.VIDEO_SELECTED)
            }
        }

    val previewPlayTimeInNano: Long
        get() = previewPlayTimer.time

    /**
     * Be aware that this time might not be the global time
     */
    val framePresentationTimeInNano: Long
        get() = resultFramePresentationTimeInNano + trimSettings.startTimeInNanoseconds

    @Deprecated("Replaced by framePresentationTimeInNano", ReplaceWith("framePresentationTimeInNano"))
    val presentationTimeInNanoseconds: Long get() = framePresentationTimeInNano

    /**
     * Relative to the trim start, so a value of 2 s with a trim start of 5 s yields
     * framePresentationTimeInNano of 7 s. PRESENTATION_TIME fires only on a change.
     */
    var resultFramePresentationTimeInNano: Long = 0
        set(value) {
            if (field != value) {
                field = value
                dispatchEvent(Event.PRESENTATION_TIME)
            }
        }

    @Deprecated("Replaced by durationInNano", ReplaceWith("durationInNano"))
    val durationInNanoseconds: Long get() = durationInNano

    /**
     * -1 marks the duration as unknown. Each read retries the fetch from the video source until it
     * yields a value, so without a source the result stays -1.
     */
    var durationInNano: Long = -1
        get() {
            if (field == -1L) {
                field = loadState.videoSource?.fetchFormatInfo()?.durationInNano ?: -1L
            }
            return field
        }

    private var playing = true

    /**
     * Reports not playing while audio is buffering, even if playback was requested.
     */
    val isPlaying: Boolean get() = playing && !waitForAudioBuffer

    /**
     * Temporary range of the selected part. A maxTimeInNano of 0 or less means no part range is
     * active, which lets the trim events re-bound the clock.
     */
    private var minTimeInNano: Long = 0
    private var maxTimeInNano: Long = 0

    /**
     * Volatile because it may be read and written from different threads.
     */
    @Volatile
    var hasNextFrame: Boolean = true

    var inTrimMode: Boolean = false
        private set

    var inSeekMode: Boolean = false
        private set

    @Deprecated("Replaced by seekTimeInNano", ReplaceWith("seekTimeInNano"))
    var seekTimeInNanoseconds: Long
        get() = seekTimeInNano
        set(value) {
            seekTimeInNano = value
        }

    /**
     * Every assignment, even of the same value, moves the clock and dispatches REQUEST_SEEK.
     */
    var seekTimeInNano: Long = -1L
        set(value) {
            field = value
            previewPlayTimer.update(value)
            dispatchEvent(Event.REQUEST_SEEK)
        }

    /**
     * The buffering flag changes isPlaying, so the clock is re-synced at once.
     */
    var waitForAudioBuffer: Boolean = false
        set(value) {
            field = value
            updatePreviewPlayTimerState()
        }

    @OnEvent("LoadSettings.SOURCE")
    protected fun onSourceChanged() {
        // Reset old calculated time to invalidate timer
        durationInNano = -1L
        // Clearing the selection restores the trim range on the clock and fires VIDEO_SELECTED.
        selectedPart = null
    }

    fun notifyVideoIsReadyToPlay() {
        // Only the first ready call rewinds the clock to 0, keeping the current play state.
        // VIDEO_READY fires on every call.
        if (videoNotReady) {
            updatePreviewTime(0)
            videoNotReady = false
        }
        dispatchEvent(Event.VIDEO_READY)
    }

    fun notifyVideoIsBroken(video: CompositionPart) {
        // A failure of the loaded source itself marks decoding as unsupported in LoadState. A
        // failure of any other part only dispatches VIDEO_BROKEN.
        if (loadState.videoSource == video.videoSource) {
            loadState.notifyVideoDecodingIsUnsupported()
            dispatchEvent(Event.SOURCE_VIDEO_BROKEN)
        } else {
            dispatchEvent(Event.VIDEO_BROKEN)
        }
    }

    @JvmOverloads
    fun updatePreviewTime(time: Long, playing: Boolean = this.isPlaying) {
        if (playing) {
            previewPlayTimer.start(time)
        } else {
            previewPlayTimer.pause(time)
        }
    }

    /**
     * This will Pause/Stop the video and Pause the preview timer
     *
     * @param isTrim True if the requester is trim UI
     * @param pauseVideo True set the playing of the video to false
     */
    @JvmOverloads
    open fun startSeek(pauseVideo: Boolean = true, isTrim: Boolean = false) {
        // If not playing, the clock is already paused. With pauseVideo false, only the clock
        // pauses, and playing stays true so that stopSeek resumes it.
        if (isPlaying) {
            if (pauseVideo) {
                stopVideo() // this pause this playTimer too and set playing to false
            } else {
                previewPlayTimer.pause()
            }
        }

        inSeekMode = true
        inTrimMode = isTrim

        dispatchEvent(Event.SEEK_START)
    }

    open fun stopSeek() {
        inSeekMode = false
        inTrimMode = false
        // The clock restarts only if isPlaying still holds after the seek.
        updatePreviewPlayTimerState()

        dispatchEvent(Event.SEEK_STOP)
    }

    /**
     * Sync between [playing] [inSeekMode] and [previewPlayTimer]
     */
    private fun updatePreviewPlayTimerState() {
        if (isPlaying && !inSeekMode)
            previewPlayTimer.start()
        else
            previewPlayTimer.pause()
    }

    open fun startVideo() {
        playing = true
        updatePreviewPlayTimerState()
        dispatchEvent(Event.VIDEO_START)
    }

    open fun stopVideo() {
        playing = false
        updatePreviewPlayTimerState()
        dispatchEvent(Event.VIDEO_STOP)
    }

    open fun wantNextFrame() {
        dispatchEvent(Event.REQUEST_NEXT_FRAME)
    }

    /**
     * Restricts the clock to the given global bounds while a part is selected.
     */
    private fun enableTemporaryRange(minTimeNanoSec: Long, maxTimeNanoSec: Long) {
        minTimeInNano = minTimeNanoSec
        maxTimeInNano = maxTimeNanoSec
        previewPlayTimer.setRange(minTimeInNano, maxTimeInNano)
    }

    private fun disableTemporaryRange() {
        minTimeInNano = 0
        // -1 marks that no temporary range is active, which re-enables onVideoTrimLengthChanges.
        maxTimeInNano = -1
        previewPlayTimer.setRange(
                trimSettings.startTimeInNanoseconds,
                trimSettings.endTimeInNanoseconds
        )
    }

    /**
     * The part argument is not used. The bounds come from selectedPart, and nothing happens when
     * no part is selected.
     */
    override fun onCompositionPartTrimUpdated(part: CompositionPart) {
        selectedPart?.also { selection ->
            enableTemporaryRange(selection.globalStartInNano, selection.globalEndInNano)
        }
    }

    @OnEvent(
            "TrimSettings.START_TIME",
            "TrimSettings.END_TIME",
            "TrimSettings.MIN_TIME",
            "TrimSettings.MAX_TIME",
            "LoadState.SOURCE_INFO"
    )
    protected fun onVideoTrimLengthChanges() {
        // A selected part's range takes priority, so trim changes apply only while none is active.
        if (maxTimeInNano <= 0) {
            previewPlayTimer.setRange(
                    trimSettings.startTimeInNanoseconds,
                    trimSettings.endTimeInNanoseconds
            )
        }
    }

    @OnEvent("EditorSaveState.EXPORT_START")
    protected fun onStartExport() {
        // Export rewinds the clock, re-allows frames and zeroes the result time, which fires
        // PRESENTATION_TIME if the time was non-zero.
        updatePreviewTime(0)
        hasNextFrame = true
        resultFramePresentationTimeInNano = 0L
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "VideoState"

        const val REQUEST_NEXT_FRAME = "$CLASS.REQUEST_NEXT_FRAME"
        const val REQUEST_SEEK = "$CLASS.REQUEST_SEEK"
        const val PRESENTATION_TIME = "$CLASS.PRESENTATION_TIME"
        const val SEEK_START = "$CLASS.SEEK_START"
        const val SEEK_STOP = "$CLASS.SEEK_STOP"
        const val VIDEO_START = "$CLASS.VIDEO_START"
        const val VIDEO_STOP = "$CLASS.VIDEO_STOP"
        const val VIDEO_SELECTED = "$CLASS.VIDEO_SELECTED"
        const val VIDEO_READY = "$CLASS.VIDEO_READY"
        const val VIDEO_BROKEN = "$CLASS.VIDEO_BROKEN"
        const val SOURCE_VIDEO_BROKEN = "$CLASS.SOURCE_VIDEO_BROKEN"
    }
}
