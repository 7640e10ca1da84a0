/*
 * The test checks that the video preview time stays inside the trim window. It also checks that an
 * EXPORT_START event resets playback to the start of the trim.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoStateTest {

    @Test
    fun playTimeFollowsTheTrimAndRestartsAtItsStartOnExport() {
        // The handler is built on a VESDK settings list.
        val handler = StateHandler(RuntimeEnvironment.getApplication(), SettingsList(IMGLYProduct.VESDK))
        val video = handler[VideoState::class.java]
        val trim = handler.getSettingsModel(TrimSettings::class.java)
        video.stopVideo()
        video.seekTimeInNano = 1_000_000_000L

        trim.endTimeInNanoseconds = 5_000_000_000L
        // The end is set first. The earlier seek of 1 s lies before the 2 s start, so the preview
        // time is clamped up to 2 s.
        trim.startTimeInNanoseconds = 2_000_000_000L
        assertEquals(2_000_000_000L, video.previewPlayTimeInNano)
        // A seek of 9 s lies past the 5 s end, so the preview time is clamped down to 5 s.
        video.seekTimeInNano = 9_000_000_000L
        assertEquals(5_000_000_000L, video.previewPlayTimeInNano)

        video.hasNextFrame = false
        video.resultFramePresentationTimeInNano = 7L
        // Dispatching EXPORT_START resets the preview and frame times to the 2 s trim start,
        // replacing the 7 ns set above, and marks a next frame as present.
        handler.dispatchEvent(PhotoEditorSaveSettings.Event.EXPORT_START, false)
        assertEquals(2_000_000_000L, video.previewPlayTimeInNano)
        assertTrue(video.hasNextFrame)
        assertEquals(2_000_000_000L, video.framePresentationTimeInNano)
    }
}
