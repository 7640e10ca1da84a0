/*
 * Checks AudioSource against tracks and metadata registered with Robolectric's media shadows. The
 * feed helper registers a track for a Uri, and each test then builds a source from that same Uri.
 * The tests cover format info, metadata and a Parcel round trip, PCM decoding through a shadow
 * codec, the choice of channel mode, and a container with only video. JUnit makes a new instance
 * for each test, so init builds a fresh StateHandler before every test body.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.AudioFormat
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioSourceTest {
    private val context = RuntimeEnvironment.getApplication()

    init {
        StateHandler(context)
    }

    /**
     * The shadow extractor finds the track by the data source built from uri with no headers, so
     * the source must be created from the same Uri. The default content is 8 zero bytes.
     */
    private fun feed(uri: Uri, format: MediaFormat, bytes: ByteArray = ByteArray(8)) =
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, emptyMap()), format, bytes)

    /**
     * Flattens the format info into a list in the order of the expected list, taking the max input
     * size from the native MediaFormat.
     */
    private fun AudioSource.FormatInfo.summary() =
        listOf(mimeType, bitRate, sampleRate, channelCount, channelMode, durationInSeconds, native.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))

    @Test
    fun aacTrackGivesItsFormatInfoAndMetadataAndComesBackFromAParcel() {
        val uri = Uri.parse("file:///song.m4a")
        feed(uri, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2).apply {
            setInteger(MediaFormat.KEY_BIT_RATE, 96000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096)
            // A duration of 3,000,000 µs is expected back as durationInSeconds 3, and the 2
            // channels as CHANNEL_OUT_STEREO.
            setLong(MediaFormat.KEY_DURATION, 3_000_000L)
        })
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band")

        val source = AudioSource.create(uri)
        assertTrue(source.hasAudio())
        val expected = listOf("audio/mp4a-latm", 96000, 44100, 2, AudioFormat.CHANNEL_OUT_STEREO, 3, 4096)
        assertEquals(expected, source.fetchFormatInfo()!!.summary())
        assertEquals(AudioSource.Metadata("Band", null, "Song"), source.fetchMetadata())

        // The restored source keeps its format info: it cannot read the track again.
        ShadowMediaExtractor.reset()
        val parcel = Parcel.obtain()
        source.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val restored = AudioSource.CREATOR.createFromParcel(parcel)
        assertEquals(source, restored)
        assertEquals(expected, restored.fetchFormatInfo()!!.summary())
    }

    @Test
    fun pcmBytesComeBackAsTheSameLittleEndianShorts() {
        val uri = Uri.parse("file:///tone.m4a")
        // 0x0102 and 0x1234 have distinct high and low bytes, so a wrong byte order would show.
        // For example, 0x0102 (258) is written little-endian as 02 01, and read big-endian it
        // would come back as 0x0201 (513).
        val samples = shortArrayOf(1, -2, 0x1234, Short.MIN_VALUE, Short.MAX_VALUE, 300, -300, 0, 42, 0x0102)
        val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .also { it.asShortBuffer().put(samples) }.array()
        feed(uri, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), bytes)
        // 8-byte buffers: the 20 bytes pass the decoder in three pieces.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(8, 8) { input, output -> output.put(input) })

        // Equality shows that the decoded pieces are joined in order, with none lost, and that
        // each byte pair is read little-endian.
        assertArrayEquals(samples, AudioSource.create(uri).createPCMAudioData().readSamples())
    }

    @Test
    fun channelModeFallsBackByChannelCountUnlessTheTrackHasAMask() {
        // Builds a format with count channels, adds a channel-mask only when mask is given, and
        // returns the mode parseFormatInfo picks.
        val mode = { count: Int, mask: Int? ->
            val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, count)
            mask?.let { format.setInteger("channel-mask", it) }
            AudioSource.parseFormatInfo(format, 0).channelMode
        }
        assertEquals(AudioFormat.CHANNEL_OUT_MONO, mode(1, null))
        assertEquals(AudioFormat.CHANNEL_OUT_5POINT1, mode(6, null))
        assertEquals(AudioFormat.CHANNEL_OUT_7POINT1_SURROUND, mode(8, null))
        assertEquals(AudioFormat.CHANNEL_OUT_DEFAULT, mode(9, null))
        // The mask wins over the count: without a mask, two channels give stereo in the first
        // test.
        assertEquals(AudioFormat.CHANNEL_OUT_FRONT_CENTER, mode(2, AudioFormat.CHANNEL_OUT_FRONT_CENTER))
    }

    @Test
    fun containerWithoutAudioIsValidButHasNoAudio() {
        val uri = Uri.parse("file:///silent.mp4")
        feed(uri, MediaFormat.createVideoFormat("video/avc", 640, 480))
        // The only track is video, yet the file counts as valid when checked through an
        // AudioSource made from a VideoSource.
        assertTrue(AudioSource.create(VideoSource.create(uri)).isValidMediaFile())
        val source = AudioSource.create(uri)
        assertFalse(source.hasAudio())
        assertNull(source.fetchFormatInfo())
        assertNull(source.createMediaExtractor())
    }
}
