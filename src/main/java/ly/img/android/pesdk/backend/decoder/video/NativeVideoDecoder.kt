/*
 * Decodes video from a VideoSource by pairing an Android MediaExtractor, which supplies compressed
 * samples, with a MediaCodec that turns them into frames rendered to an optional Surface or copied
 * out as byte arrays. queueInput moves one sample from the extractor into the codec. drainOutput
 * or drainOutputRaw then takes one decoded buffer back out and reports it through a callback.
 * decodeFrameAt builds on decodeNextFrame and decides whether a seek is needed before decoding
 * forward. Codec and extractor access is serialized by releaseLock, and guarded paths return early
 * once isReleased is set. An IllegalStateException is handled by rebuilding the codec with
 * initDecoder.
 */
package ly.img.android.pesdk.backend.decoder.video

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Surface
import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.WorkerThread
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.BufferInfo
import ly.img.android.pesdk.backend.decoder.DecoderSupportStatus
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.backend.utils.MediaUtils
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.convert

/**
 * Construction throws InvalidVideoSource when the source yields no MediaExtractor or no format
 * info.
 */
@WorkerThread
@Suppress("MemberVisibilityCanBePrivate")
open class NativeVideoDecoder @Throws(InvalidVideoSource::class) constructor(
    source: VideoSource
) : MediaDecoder, Releasable {
    /**
     * This one instance is refilled by every dequeueOutputBuffer call, so a callback that receives
     * it must copy any values it needs before the next drain.
     */
    var bufferInfo: MediaCodec.BufferInfo = MediaCodec.BufferInfo()
    /**
     * Fair lock shared by every path that touches the codec or the extractor. It is reentrant, so
     * initDecoder can run inside an already-locked path.
     */
    var releaseLock: ReentrantLock = ReentrantLock(true)
    var isReleased = false
    private var isStartTriggered = false

    /**
     * Set false once queueInput reports INPUT_END. Both flags are reset to true by initDecoder and
     * seekTo.
     */
    var inputAvailable = true
    var outputAvailable = true
    /**
     * The input wrapper is rebuilt in initDecoder. The output wrapper is created lazily by
     * drainOutputRaw and cleared whenever the codec is rebuilt.
     */
    private var decoderInputBuffers: InputBufferCompat? = null
    private var decoderOutputBuffers: OutputBufferCompat? = null

    /**
     * The setter releases the previous extractor before storing the new one. Assigning the same
     * instance does nothing, so it is not released.
     */
    var extractor: MediaExtractor = source.createMediaExtractor() ?: throw InvalidVideoSource()
        set(value) {
            if (field != value) {
                field.release()
                field = value
            }
        }

    /**
     * Replaced when the codec reports an output format change, so the size and crop getters below
     * follow the decoder's actual output.
     */
    var currentFormat: VideoSource.FormatInfo = source.fetchFormatInfo()
        ?: throw InvalidVideoSource()

    val height get() = currentFormat.height
    val width get() = currentFormat.width

    val cropTop get() = currentFormat.cropTop
    val cropLeft get() = currentFormat.cropLeft
    val cropRight get() = currentFormat.cropRight
    val cropBottom get() = currentFormat.cropBottom

    /**
     * Re-reads the source, so the value is unaffected by output format changes. It is 0 when the
     * source gives no format info.
     */
    val originalHeight: Int get() = source.fetchFormatInfo()?.height ?: 0
    val originalWidth: Int get() = source.fetchFormatInfo()?.width ?: 0

    /**
     * Starts from the container check. initDecoder later moves it to CODEC_SUPPORTED or
     * CODEC_UNSUPPORTED.
     */
    var supportStatus: DecoderSupportStatus = when {
        source.isValidMediaFile() -> DecoderSupportStatus.CONTAINER_SUPPORTED
        else -> DecoderSupportStatus.UNKNOWN
    }

    val format: VideoSource.FormatInfo get() = currentFormat

    override fun streamingFormat(): MediaFormat = currentFormat.native

    /**
     * The setter releases the previous codec whenever a different instance, or null, is assigned.
     */
    @Volatile
    var mediaDecoder: MediaCodec? = null
        set(value) {
            if (field != value) {
                field?.release()
                field = value
            }
        }
    /**
     * Sorted set of every presentation time seen from the codec, seeded with 0. decodeFrameAt
     * queries it to find the next known frame time.
     */
    val seekTimingsInUs = TreeSet<Long>().also { it.add(0L) }

    /**
     * Size of buffers made by createSampleBuffer. It is refreshed when the source changes.
     */
    var bufferSize = currentFormat.bufferSize

    @SuppressLint("WrongConstant")
    override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        val sampleSize = extractor.readSampleData(buffer, 0)

        info.size = butMin(sampleSize, 0)
        info.flags = extractor.sampleFlags
        if (sampleSize < 0) {
            info.flags = info.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
        }

        info.presentationTimeUs = extractor.sampleTime
        info.offset = 0

        extractor.advance()
    }

    override fun createSampleBuffer(): ByteBuffer = ByteBuffer.allocate(bufferSize)

    /**
     * Returns the index of the first track whose MIME type starts with "video/". If no track
     * matches, it returns -2.
     */
    private fun findFirstVideoTrack(extractor: MediaExtractor): Int {
        for (trackId in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(trackId)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime?.startsWith("video/") == true) {
                return trackId
            }
        }
        return -2
    }

    /**
     * Switching sources happens under the lock. The setter swaps the extractor and format and
     * clears the seek timings and last time, so decodeFrameAt treats nothing as decoded. It then
     * recomputes the fetch offset and buffer size and rebuilds the codec. InvalidVideoSource is
     * not an IllegalStateException, so it propagates out of this setter.
     */
    var source: VideoSource = source
        set(value) {
            if (field != value) {
                releaseLock.withLock {
                    if (isReleased) return
                    try {
                        field = value
                        this.extractor = value.createMediaExtractor() ?: throw InvalidVideoSource()
                        currentFormat = value.fetchFormatInfo() ?: throw InvalidVideoSource()

                        seekTimingsInUs.clear()
                        lastPresentationTimeInUs = -1L

                        bufferSize = currentFormat.bufferSize

                        // Frames are fetched one frame duration earlier than requested
                        frameFetchOffsetInMicro = -VideoSource.framesDurationInNano(1, value.fetchFormatInfo()!!.frameRate)
                            .convert(TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS)
                        supportStatus = when {
                            value.isValidMediaFile() -> DecoderSupportStatus.CONTAINER_SUPPORTED
                            else -> DecoderSupportStatus.UNKNOWN
                        }
                        initDecoder()
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                        initDecoder()
                    }
                }
            }
        }

    /**
     * A repeated surface still proceeds while no codec exists, so setting a surface can create
     * one. Setting null only stores the field.
     */
    @Suppress("unused")
    var surface: Surface? = null
        set(value) {
            if (field != value || mediaDecoder == null) {
                field = value
                if (value != null) {
                    releaseLock.withLock {
                        if (isReleased) return
                        try {
                            val decoder = mediaDecoder
                            // On API 23 and up, a running codec can switch outputs in place. If
                            // that throws, the codec is reset and then rebuilt by initDecoder,
                            // which configures it with the new surface.
                            if (decoder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                try {
                                    decoder.setOutputSurface(value)
                                    return
                                } catch (ignored: Exception) {
                                    ignored.printStackTrace()
                                    mediaDecoder?.reset()
                                }
                            }
                            initDecoder()
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                            initDecoder()
                        }
                    }
                }
            }
        }

    /**
     * Fallback for instances that were never released. It stops the codec only if it was started,
     * then releases the codec and extractor without taking the lock.
     */
    @AnyThread
    @CallSuper
    @Suppress("unused")
    protected fun finalize() {
        if (isReleased.not()) {
            Log.e(this::class.java.simpleName, "Leak of resource. You need to call release()")

            mediaDecoder?.let { decoderHandler ->
                if (isStartTriggered) {
                    try {
                        decoderHandler.stop()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                try {
                    decoderHandler.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            decoderInputBuffers = null
            decoderOutputBuffers = null
            try {
                extractor.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * -1 means no frame has been decoded since construction or the last source change.
     */
    var lastPresentationTimeInUs: Long = -1L
    /**
     * Negative duration of one frame in microseconds. For example, if one frame lasts 40000 µs,
     * the offset is -40000, so a request at 1000000 targets 960000.
     */
    var frameFetchOffsetInMicro: Long = -VideoSource.framesDurationInNano(1, currentFormat.frameRate).convert(TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS)

    /**
     * Waits up to DECODER_OUTPUT_TIMEOUT µs for one decoded buffer. It returns false only when end
     * of stream is reached or the buffer lies past the upper bound. Timeouts and other status
     * codes return true, so callers keep looping.
     */
    inline fun drainOutput(firstFrameAfterUs: Long, lastFrameBeforeUs: Long, decoder: MediaCodec, onFrameReached: (MediaCodec.BufferInfo) -> Unit): Boolean {
        val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, DECODER_OUTPUT_TIMEOUT)
        if (decoderStatus >= 0) {
            // A negative lower bound or an upper bound of zero or less disables that limit. For
            // example, with firstFrameAfterUs 500000, a buffer at 460000 is released unrendered
            // and the callback is not called.
            val isAfterFirst = (firstFrameAfterUs < 0 || bufferInfo.presentationTimeUs >= firstFrameAfterUs)
            val isBeforeLast = (lastFrameBeforeUs <= 0 || bufferInfo.presentationTimeUs <= lastFrameBeforeUs)

            val doRender = bufferInfo.size != 0 && isAfterFirst && isBeforeLast
            // Partial frames are still rendered, but the callback only fires for complete frames.
            val isPartialFrame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (bufferInfo.flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0

            // Every dequeued time is recorded, including skipped ones, so later lookups know which
            // frames exist.
            seekTimingsInUs.add(bufferInfo.presentationTimeUs)

            // Passing true renders the buffer to the configured surface. Passing false drops it.
            decoder.releaseOutputBuffer(decoderStatus, doRender)
            if (doRender && (!isPartialFrame)) {
                onFrameReached(bufferInfo)
            }

            lastPresentationTimeInUs = bufferInfo.presentationTimeUs
            return (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && isBeforeLast
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The track index comes from the extractor's current sample.
            currentFormat = VideoSource.parseFormatInfo(decoder.outputFormat, extractor.sampleTrackIndex)
        }
        return true
    }

    /**
     * Copies each decoded buffer into a new array sized from bufferInfo and releases it without
     * rendering. It applies no time window and records no timings. The callback gets a
     * VideoBufferInfo copy because bufferInfo is reused.
     */
    private inline fun drainOutputRaw(decoder: MediaCodec, onFrameReached: (VideoBufferInfo, ByteArray) -> Unit): Boolean {
        val decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, DECODER_OUTPUT_TIMEOUT)
        if (decoderStatus >= 0) {
            val outputBuffers = decoderOutputBuffers ?: OutputBufferCompat(decoder).also {
                decoderOutputBuffers = it
            }

            val chunk = ByteArray(bufferInfo.size)
            outputBuffers.get(decoderStatus)?.run {
                get(chunk)
                clear()
            }

            decoder.releaseOutputBuffer(decoderStatus, false)

            onFrameReached(VideoBufferInfo(bufferInfo), chunk)

            return (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
        }
        return true
    }

    /**
     * Feeds at most one sample to the codec and returns one of the INPUT_ codes. The sample is
     * read straight into the codec's input buffer, with its time taken before advance().
     */
    fun queueInput(decoder: MediaCodec): Int {
        val inputBufIndex = decoder.dequeueInputBuffer(DECODER_INPUT_TIMEOUT)
        return if (inputBufIndex >= 0) {
            decoderInputBuffers?.get(inputBufIndex)?.let { buffer ->
                val chunkSize = extractor.readSampleData(buffer, 0)
                if (chunkSize >= 0) {
                    val timeInUs = extractor.sampleTime
                    decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, timeInUs, 0 /*flags*/)
                    extractor.advance()
                    INPUT_TAKEN
                } else {
                    // With no sample left, an empty buffer carrying the end-of-stream flag is
                    // queued so the codec can flush its remaining frames.
                    decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    INPUT_END
                }
            } ?: INPUT_END
        } else if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            INPUT_TIMEOUT
        } else {
            // Any other negative index from dequeueInputBuffer.
            INPUT_EVENT
        }
    }

    @Throws(IOException::class)
    override fun pullNextRawData(onFrameReached: (BufferInfo, ByteArray) -> Unit): Boolean {
        releaseLock.withLock {
            if (isReleased) return false
            try {
                if (mediaDecoder == null) {
                    initDecoder()
                }
                val decoder = mediaDecoder
                if (decoder == null) {
                    return false
                }

                if (inputAvailable) {
                    inputAvailable = queueInput(decoder) != INPUT_END

                    if (outputAvailable) {
                        outputAvailable = drainOutputRaw(decoder, onFrameReached)
                        return outputAvailable
                    }
                }
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                initDecoder()
            }
            return false
        }
    }

    /**
     * Counts consecutive INPUT_TIMEOUT results in decodeNextFrame. It is reset by any other result
     * and by initDecoder.
     */
    var timeOutRetries = 0

    /**
     * Builds, configures and starts a codec for currentFormat. The codec is found by name through
     * MediaUtils, and each name that fails is added to blockedDecoders so the next lookup skips
     * it. When no name is found, the lookup retries with mimeTypeTranslate. If that also finds
     * nothing, the platform default for the MIME type is used, marked by MIME_TYPE_DECODER.
     */
    fun initDecoder() {
        timeOutRetries = 0
        val format = currentFormat
        val blockedDecoders = ArrayList<String>()
        var videoDecoderCodecName: String? = null
        do {
            var decoder: MediaCodec? = null
            try {
                if (videoDecoderCodecName != null) {
                    blockedDecoders.add(videoDecoderCodecName)
                }
                videoDecoderCodecName = MediaUtils.Video.findVideoDecoderCodec(format.mimeType, format.width, format.height, format.frameRate, blockedDecoders)

                if (videoDecoderCodecName == null) {
                    val mimeType = format.mimeType.lowercase(Locale.getDefault())
                    // For example, video/dolby-vision with no matching codec is retried as HEVC.
                    mimeTypeTranslate[mimeType]?.let {
                        videoDecoderCodecName = MediaUtils.Video.findVideoDecoderCodec(it, format.width, format.height, format.frameRate, blockedDecoders)
                    }
                }

                decoder = if (videoDecoderCodecName != null) {
                    var codec: MediaCodec? = null

                    releaseLock.withLock {
                        if (isReleased) return@withLock
                        try {
                            @Suppress("SENSELESS_COMPARISON")
                            if (mediaDecoder?.name == videoDecoderCodecName) {
                                codec = mediaDecoder
                                codec?.run {
                                    if (this@NativeVideoDecoder.isStartTriggered) {
                                        this@NativeVideoDecoder.isStartTriggered = false
                                        stop()
                                    }
                                    reset()
                                }
                            }
                        } catch (ignored: Exception) {
                            ignored.printStackTrace()
                        }
                    }

                    codec ?: MediaCodec.createByCodecName(videoDecoderCodecName as String)
                } else {
                    // None of these decoder does work, try with the default codec
                    videoDecoderCodecName = MIME_TYPE_DECODER
                    MediaCodec.createDecoderByType(format.mimeType)
                }
                isStartTriggered = true

                // With a null surface, output stays in codec buffers, which drainOutputRaw reads.
                decoder.configure(format.native, surface /*null for no surface*/,
                    null /*crypto*/, 0 /*flags*/)
                decoder.start()

                // A fresh input wrapper is made for this codec. The output wrapper is dropped so
                // drainOutputRaw recreates it for the new codec.
                decoderInputBuffers = InputBufferCompat(decoder)
                decoderOutputBuffers = null

                supportStatus = DecoderSupportStatus.CODEC_SUPPORTED
                // Assigning a different instance releases the previous codec through the setter.
                mediaDecoder = decoder
            } catch (ignored: IllegalArgumentException) {
                decoder?.release()
                // In a do-while, continue jumps to the loop condition, which is true for any named
                // codec. So a failed named codec leads to another lookup, while a failed default
                // ends the loop as unsupported.
                if (videoDecoderCodecName != MIME_TYPE_DECODER) {
                    continue
                }
                supportStatus = DecoderSupportStatus.CODEC_UNSUPPORTED
                Log.e(this::class.java.simpleName, "No Decoder resource found, device do not fit the minimum requirements for this video format.")
                ignored.printStackTrace()
                mediaDecoder = null
            } catch (e: Exception) {
                e.printStackTrace()
                decoder?.release()
                if (videoDecoderCodecName != MIME_TYPE_DECODER) {
                    continue
                }
                supportStatus = DecoderSupportStatus.CODEC_UNSUPPORTED
                mediaDecoder = null
            }
            break
        } while (videoDecoderCodecName != MIME_TYPE_DECODER)

        // Lists the codecs that failed to start before a working one was found or the default was
        // tried.
        if (blockedDecoders.size > 0) {
            Log.e(this::class.java.simpleName,
                "Some decoder resources are blocked by the device or another Application." +
                    "The decoding is maybe slow, " +
                    "this can be a limitation of cheap devices, " +
                    "an issue with input video format, " +
                    "or an issue with another Application." +
                    "Sorry, but there is nothing ExampleVendor can do against it.\n" +
                    "Blocked decoders are: [\n${blockedDecoders.joinToString(separator = ",\n", transform = { it })}\n]")
        }
        // The new codec is fed from the extractor's current position.
        inputAvailable = true
        outputAvailable = true
    }

    /**
     * The flag is checked outside the lock and toggled inside it, before stop or start is called.
     */
    fun stopDecoder() {
        if (isStartTriggered) {
            releaseLock.withLock {
                if (isReleased) return
                try {
                    isStartTriggered = false
                    mediaDecoder?.stop()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    initDecoder()
                }
            }
        }
    }

    fun startDecoder() {
        if (!isStartTriggered) {
            releaseLock.withLock {
                if (isReleased) return
                try {
                    isStartTriggered = true
                    mediaDecoder?.start()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    initDecoder()
                }
            }
        }
    }

    /**
     * Worked example with offset -40000 and timeInUs 1000000: shifted is 960000 and the lookup
     * starts above 960001. If the smallest known time above that equals the last decoded time,
     * that frame is current and true is returned without decoding. Otherwise, if the last time is
     * ahead of 960000 or more than 1000000 µs behind it, the extractor first seeks to timeInUs.
     */
    inline fun decodeFrameAt(timeInUs: Long, onFrameReached: (MediaCodec.BufferInfo) -> Unit): Boolean {
        val shiftedTimeInUs = butMin(frameFetchOffsetInMicro + timeInUs, 0)
        val minFrameTimeInUs = butMin(shiftedTimeInUs + 1, 0)

        val currentFrameTimeInUs = lastPresentationTimeInUs
        val higherKnownFrameInUs = seekTimingsInUs.higher(minFrameTimeInUs)

        if (higherKnownFrameInUs == null || higherKnownFrameInUs != currentFrameTimeInUs) {
            if (currentFrameTimeInUs > shiftedTimeInUs || (shiftedTimeInUs - currentFrameTimeInUs) > 1000_000L) {
                Log.v(this::class.java.simpleName, "autoSeek $currentFrameTimeInUs > $timeInUs with diff ${currentFrameTimeInUs - timeInUs}us")
                seekTo(timeInUs)
            }

            // Decodes forward, reporting only frames at or after the shifted time.
            return decodeNextFrame(shiftedTimeInUs, -1, onFrameReached)

        }
        return true
    }

    @Throws(IOException::class)
    inline fun decodeNextFrame(firstFrameAfterUs: Long = -1, lastFrameBeforeUs: Long = -1, onFrameReached: (MediaCodec.BufferInfo) -> Unit): Boolean {
        var frameReached = false
        var decoderResourceReloaded = false
        while (frameReached.not() && isReleased.not() && inputAvailable) {
            releaseLock.withLock {
                if (isReleased) return false
                try {
                    val decoder = mediaDecoder ?: return false
                    val inputResult = queueInput(decoder)

                    if (inputResult == INPUT_TIMEOUT) {
                        // The post-increment compares the old count, so the 101st consecutive
                        // timeout triggers recovery. The first time, the codec is rebuilt and the
                        // extractor rewound to the sync sample before firstFrameAfterUs. The
                        // second time, both flags are cleared and decoding gives up.
                        if (timeOutRetries++ >= MAX_TIMEOUT_RETRY) {
                            if (decoderResourceReloaded) {
                                Log.e(this::class.java.simpleName, "Video still stuck and restart does not work. This is a device vendor issue or an issue with the video format.")
                                inputAvailable = false
                                outputAvailable = false
                                return false
                            } else {
                                Log.e(this::class.java.simpleName, "Video decoding stuck at ${extractor.sampleTime}us, this is an device vendor issue. We try to restart the decoder.")
                                initDecoder()
                                extractor.seekTo(firstFrameAfterUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                                decoderResourceReloaded = true
                            }
                        }
                    } else {
                        timeOutRetries = 0
                    }
                    inputAvailable = inputResult != INPUT_END

                    if (outputAvailable) {
                        val maxLastFrameBeforeUs = butMax(lastFrameBeforeUs, currentFormat.durationInUs)
                        outputAvailable = drainOutput(firstFrameAfterUs, maxLastFrameBeforeUs, decoder) { info ->
                            frameReached = true
                            onFrameReached(info)
                        }
                        // Returns once a frame was delivered or output ended. Otherwise the loop
                        // runs another pass.
                        if (frameReached || !outputAvailable) {
                            return outputAvailable
                        }
                    } else {
                        return false
                    }
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                    initDecoder()
                    // Clearing input availability ends the loop after the codec is rebuilt, so the
                    // call returns false.
                    inputAvailable = false
                }
            }
        }

        return false
    }

    /**
     * Seek to the specified time position.
     *
     * @param timeUs the offset in microseconds
     * @param mode   [MediaExtractor.SEEK_TO_PREVIOUS_SYNC], [MediaExtractor.SEEK_TO_NEXT_SYNC],
     *               [MediaExtractor.SEEK_TO_CLOSEST_SYNC]
     */
    fun seekTo(timeUs: Long, mode: Int = MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
        // Flushing discards frames still queued in the codec, so none from before the seek are
        // reported. The seek timings are kept.
        releaseLock.withLock {
            if (isReleased) return
            try {
                extractor.seekTo(timeUs, mode)
                try {
                    mediaDecoder?.flush()
                } catch (ignored: Exception) {
                    // A failing flush is ignored
                }
                inputAvailable = true
                outputAvailable = true
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                initDecoder()
            }
        }
    }

    /**
     * Runs block under the lock unless released. On IllegalStateException it rebuilds the codec
     * and then calls onError. A return inside the lock exits the caller's inline call.
     */
    inline fun hotReleaseGuard(onError: () -> Unit = {}, block: () -> Unit) {
        releaseLock.withLock {
            if (isReleased) return
            try {
                block()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                initDecoder()
                onError()
            }
        }
    }

    @WorkerThread
    override fun release() {
        releaseLock.withLock {
            if (isReleased) return
            try {
                isReleased = true
                mediaDecoder?.let { decoderHandler ->
                    if (isStartTriggered) {
                        try {
                            decoderHandler.stop()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    try {
                        decoderHandler.release()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                decoderInputBuffers = null
                decoderOutputBuffers = null
                extractor.release()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                initDecoder()
            }
        }
    }

    private enum class SOURCE_TYPE {
        RESOURCE, ASSET, URI, NONE
    }

    /**
     * Extends IllegalAccessException, so the IllegalStateException handlers in this class do not
     * catch it.
     */
    class InvalidVideoSource : IllegalAccessException("Not a valid video source")

    /**
     * Snapshot copy of a MediaCodec.BufferInfo. Later dequeues into the shared bufferInfo do not
     * change it.
     */
    class VideoBufferInfo(info: MediaCodec.BufferInfo) : BufferInfo {
        override var size: Int = 0
        override var flags: Int = 0
        override var offset: Int = 0
        override var presentationTimeUs: Long = 0

        init {
            set(info.offset, info.size, info.presentationTimeUs, info.flags)
        }

        fun set(newOffset: Int, newSize: Int, newTimeUs: Long, newFlags: Int) {
            this.size = newSize
            this.flags = newFlags
            this.offset = newOffset
            this.presentationTimeUs = newTimeUs
        }
    }

    companion object {
        /**
         * Marker stored as the codec name when the platform default decoder is used. initDecoder
         * compares against it to end its retry loop.
         */
        const val MIME_TYPE_DECODER = "[MIME_TYPE_DECODER]"
        /**
         * Passed to the dequeue calls, which take microseconds, so each wait is at most 1 ms.
         */
        const val DECODER_INPUT_TIMEOUT = 1000L
        const val DECODER_OUTPUT_TIMEOUT = 1000L
        /**
         * Results of queueInput. Only INPUT_END clears inputAvailable.
         */
        const val INPUT_END = 0
        const val INPUT_TAKEN = 1
        const val INPUT_EVENT = 2
        const val INPUT_TIMEOUT = 3
        const val MAX_TIMEOUT_RETRY = 100

        /**
         * Keys are lowercase because lookups use the lowercased MIME type.
         */
        private val mimeTypeTranslate = mapOf(
            "video/dolby-vision" to MediaFormat.MIMETYPE_VIDEO_HEVC
        )
    }
}
