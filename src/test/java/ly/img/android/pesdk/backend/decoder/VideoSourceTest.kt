/*
 * Checks VideoSource against a video track registered with Robolectric's media shadows, and
 * against a composition Uri that has no file behind it. The first test reads size, crop, frame
 * rate, duration and bit rate from the track. It then restores the source from a Parcel after the
 * shadow tracks are cleared. The second test reads the width, height and frame rate carried by the
 * composition Uri, and gets the same Uri back, also after a Parcel round trip.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoSourceTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Writes the source, rewinds the parcel to 0 so the read starts at its first byte, reads it
     * back through CREATOR, then recycles the parcel.
     */
    private fun parcelRoundTrip(source: VideoSource): VideoSource {
        val parcel = Parcel.obtain()
        source.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        return VideoSource.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun trackGivesItsFormatInfoAndComesBackFromAParcel() {
        StateHandler(context, SettingsList(IMGLYProduct.VESDK))
        val uri = Uri.parse("file:///clip.mp4")
        val format = MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply {
            // A 90 degree rotation turns 1920x1080 into the rotatedSize of 1080x1920 asserted
            // below.
            setInteger("rotation-degrees", 90)
            setInteger(MediaFormat.KEY_FRAME_RATE, 25)
            // 4,000,000 µs comes back as durationInSec 4, and after the Parcel as durationInUs
            // 4,000,000.
            setLong(MediaFormat.KEY_DURATION, 4_000_000L)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1000)
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, emptyMap()), format, ByteArray(8))

        val source = VideoSource.create(uri)
        assertTrue(source.isValidMediaFile() && source.hasVideo())
        val info = source.fetchFormatInfo()!!
        assertEquals(ImageSize(1080, 1920), info.rotatedSize)
        assertEquals(listOf(0, 0, 0, 0), listOf(info.cropTop, info.cropLeft, info.cropRight, info.cropBottom))
        assertEquals(25.0, info.frameRate, 0.0)
        assertEquals(4L, info.durationInSec)
        // A bit rate tag that is not a number reads as unknown.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_BITRATE, "n/a")
        // The tag n/a is not a number, so fetchBitrate gives -1.
        assertEquals(-1, source.fetchBitrate())

        // The restored source keeps its format info: it cannot read the track again.
        ShadowMediaExtractor.reset()
        val restored = parcelRoundTrip(source)
        assertEquals(source, restored)
        // The restored info still carries the rotation, the zero crop, the duration and the max
        // input size of 1000. The tracks were cleared before the round trip, so all of these came
        // through the Parcel.
        val back = restored.fetchFormatInfo()!!
        assertEquals(ImageSize(1080, 1920), back.rotatedSize)
        assertEquals(listOf(0, 0, 0, 0), listOf(back.cropTop, back.cropLeft, back.cropRight, back.cropBottom))
        assertEquals(4_000_000L, back.durationInUs)
        assertEquals(1000, back.native.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
    }

    @Test
    fun compositionUriGivesItsFormatAndComesBack() {
        val uri = LoadSettings.compositionSource(1280, 720, 30)
        val source = VideoSource.create(uri)
        val info = source.fetchFormatInfo()!!
        assertEquals(1280, info.width)
        assertEquals(720, info.height)
        assertEquals(30.0, info.frameRate, 0.0)
        // A composition has no video track, so hasVideo is false even though its format info
        // exists.
        assertFalse(source.hasVideo())
        assertEquals(uri, source.getSourceAsUri())
        // A composition has no file: its uri comes back from the parcelled format info alone.
        assertEquals(uri, parcelRoundTrip(source).getSourceAsUri())
    }
}
