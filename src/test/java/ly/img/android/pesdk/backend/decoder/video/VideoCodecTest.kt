/*
 * Tests video codec selection and NativeVideoDecoder against four AVC shadow codecs that
 * registerCodecs adds before each test: two encoders (1920x1080 and 1080x1920) and two decoders
 * (1280x720 and 1920x1080). Each decoder test creates a StateHandler, registers a shadow extractor
 * track for a file URI and a pass-through shadow decoder that copies each input buffer to its
 * output. It then drives NativeVideoDecoder frame by frame, by presentation time or by raw data.
 * The selection tests call the MediaUtils.Video helpers directly and check the codec name and
 * output size they return.
 */
package ly.img.android.pesdk.backend.decoder.video

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.DecoderSupportStatus
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.utils.MediaUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * MediaCodecListCompat caches the codec list for the whole process, so every test of this class
 * registers the same codecs, and no other test class lists codecs.
 */
@RunWith(RobolectricTestRunner::class)
class VideoCodecTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test sees the same four codecs in the same order, as the
     * process-wide codec cache needs.
     */
    @Before
    fun registerCodecs() {
        // A shadow codec's getCodecInfo() is the first one listed, so the landscape encoder comes first.
        addCodec("enc.landscape", 1920, 1080, isEncoder = true)
        addCodec("enc.portrait", 1080, 1920, isEncoder = true)
        // Decoders are matched by their maximum size: 1280x720 fits here, but 1920x1080 and
        // 1080x1920 need dec.big.
        addCodec("dec.small", 1280, 720, isEncoder = false)
        addCodec("dec.big", 1920, 1080, isEncoder = false)
    }

    /**
     * Builds one AVC codec entry whose size limit comes from the width and height of its media
     * format, with High profile at level 5.1 and surface input, and adds it to the shadow codec
     * list.
     */
    private fun addCodec(name: String, maxWidth: Int, maxHeight: Int, isEncoder: Boolean) {
        val level = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileHigh
            level = CodecProfileLevel.AVCLevel51
        }
        val capabilities = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", maxWidth, maxHeight))
            .setIsEncoder(isEncoder)
            .setProfileLevels(arrayOf(level))
            .setColorFormats(intArrayOf(COLOR_FormatSurface))
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(isEncoder).setCapabilities(capabilities).build()
        )
    }

    /**
     * Three samples go through a pass-through decoder with 64-byte buffers. Each of the first
     * three decodeNextFrame calls gives one frame callback and returns true. The fourth call finds
     * the stream ended, returns false and gives no callback.
     */
    @Test
    fun passThroughDecoderGivesOneCallbackPerFrameAndFalseAtTheEnd() {
        // The handler is only constructed; the test never references it.
        StateHandler(context, SettingsList(IMGLYProduct.VESDK))
        val uri = Uri.parse("file:///clip.mp4")
        val format = MediaFormat.createVideoFormat("video/avc", 1280, 720)
        // 192 bytes, which the test expects to come out as exactly three frames through the
        // 64-byte buffers of the codec config below.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri, emptyMap()), format, ByteArray(3 * 64) { it.toByte() })
        ShadowMediaCodec.addDecoder("dec.small", ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })

        val decoder = NativeVideoDecoder(VideoSource.create(uri))
        // Without a surface the status goes no further than CONTAINER_SUPPORTED; once a surface is
        // set it reaches CODEC_SUPPORTED.
        assertEquals(DecoderSupportStatus.CONTAINER_SUPPORTED, decoder.supportStatus)
        decoder.surface = Surface(SurfaceTexture(0))
        assertEquals(DecoderSupportStatus.CODEC_SUPPORTED, decoder.supportStatus)

        // Kotlin evaluates the left side of `to` first, so frames is read after decodeNextFrame
        // returns and each pair holds the callback count for that one call.
        val steps = List(4) {
            var frames = 0
            decoder.decodeNextFrame { frames++ } to frames
        }
        assertEquals(listOf(true to 1, true to 1, true to 1, false to 0), steps)
        decoder.release()
    }

    /**
     * One decoder is built on the second clip directly, and another is built on the first clip and
     * then switched to the second through source. Asked for 30 000 µs, both must land on the same
     * frame, at presentation time 0.
     */
    @Test
    fun newDecoderAndSwappedDecoderFetchTheSameFrameForTheSameTime() {
        StateHandler(context, SettingsList(IMGLYProduct.VESDK))
        val clips = listOf("first", "second").map { Uri.parse("file:///$it.mp4") }
        clips.forEach {
            // At 30 frames per second a frame lasts about 33 333 µs, so a request for 30 000 µs
            // still falls within the frame at 0.
            val format = MediaFormat.createVideoFormat("video/avc", 1280, 720).apply { setInteger(MediaFormat.KEY_FRAME_RATE, 30) }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, it, emptyMap()), format, ByteArray(2 * 64))
        }
        ShadowMediaCodec.addDecoder("dec.small", ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })

        // The shadow extractor times every sample at 0: 30 ms is within one frame of it.
        val frameAt30Ms = { decoder: NativeVideoDecoder ->
            decoder.surface = Surface(SurfaceTexture(0))
            var reached: Long? = null
            decoder.decodeFrameAt(30_000) { reached = it.presentationTimeUs }
            decoder.release()
            reached
        }
        val fresh = NativeVideoDecoder(VideoSource.create(clips[1]))
        // Reassigning source after construction is the path under test; its result must match the
        // decoder built on clips[1] directly.
        val swapped = NativeVideoDecoder(VideoSource.create(clips[0])).apply { source = VideoSource.create(clips[1]) }
        assertEquals(listOf(0L, 0L), listOf(fresh, swapped).map(frameAt30Ms))
    }

    @Test
    fun rawDataAfterASourceChangeComesFromTheNewCodec() {
        StateHandler(context, SettingsList(IMGLYProduct.VESDK))
        // Clip 1 (1280x720) holds the bytes 1, clip 2 (1920x1080) the bytes 2.
        val clips = listOf(1280 to 720, 1920 to 1080).mapIndexed { index, (width, height) ->
            Uri.parse("file:///clip$width.mp4").also {
                // Each clip is filled with a single byte value (1 for the first clip, 2 for the
                // second), so the first byte of any output shows which clip it came from.
                val data = ByteArray(64) { (index + 1).toByte() }
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, it, emptyMap()), MediaFormat.createVideoFormat("video/avc", width, height), data)
            }
        }
        // Both decoders are registered, so the switch to the 1920x1080 clip can find a decoder
        // large enough for it.
        listOf("dec.small", "dec.big").forEach { ShadowMediaCodec.addDecoder(it, ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) }) }

        val decoder = NativeVideoDecoder(VideoSource.create(clips[0]))
        // Calls pullNextRawData up to ten times, because a single call may deliver no data. It
        // stops pulling once a chunk has arrived and returns that chunk's first byte, or null if
        // no chunk arrived.
        val firstByte = {
            var first: Byte? = null
            repeat(10) { if (first == null) decoder.pullNextRawData { _, data -> first = data[0] } }
            first
        }
        assertEquals(1.toByte(), firstByte())
        // The 1920x1080 clip needs dec.big: a new codec, whose output is read from now on.
        decoder.source = VideoSource.create(clips[1])
        // Reading 2 here shows that output comes from the codec opened for the new source, not
        // from the codec of the old one.
        assertEquals(2.toByte(), firstByte())
        decoder.release()
    }

    @Test
    fun decoderIsChosenBySizeInEitherOrientation() {
        // The last argument is a list of codec names to skip; listOfNotNull turns a null into an
        // empty list.
        val find = { width: Int, height: Int, without: String? ->
            MediaUtils.Video.findVideoDecoderCodec("video/avc", width, height, 30.0, listOfNotNull(without).toMutableList())
        }
        assertEquals("dec.small", find(1280, 720, null))
        assertEquals("dec.big", find(1920, 1080, null))
        assertEquals("dec.big", find(1080, 1920, null))
        // With dec.big skipped, no remaining decoder is large enough for 1080x1920, so the search
        // returns null.
        assertNull(find(1080, 1920, "dec.big"))
    }

    /**
     * In pixels, 1440x1080 is 1 555 200 and 1080x810 is 874 800. The landscape encoder wins, and
     * the output keeps the 4:3 aspect instead of taking the encoder's full 1920x1080.
     */
    @Test
    fun encoderOfTheCommentExampleKeepsTheMostPixels() {
        // 4000x3000 fits 1920x1080 as 1440x1080, but 1080x1920 only as 1080x810.
        val info = MediaUtils.Video.configureVideoEncoder(4000, 3000, 10_000_000, 30, 1)
        assertEquals("enc.landscape", info.codec.name)
        assertEquals(1440 to 1080, info.width to info.height)
    }

    @Test
    fun encoderSearchEndsWithAnErrorWhenNoEncoderTakesTheType() {
        val search = FutureTask { MediaUtils.Video.configureVideoEncoder(640, 480, 1_000_000, 30, 1, "video/hevc") }
        // On a daemon thread, a search that never returns cannot keep the JVM alive. get would
        // then time out after 10 s with a TimeoutException, which is not the expected
        // ExecutionException, so the test would fail.
        Thread(search).apply { isDaemon = true }.start()
        // Not even the default encoder takes the type: the search gives up instead of trying again and again.
        assertThrows(ExecutionException::class.java) { search.get(10, TimeUnit.SECONDS) }
    }
}
