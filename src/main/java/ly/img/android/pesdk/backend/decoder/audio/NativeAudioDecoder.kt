package ly.img.android.pesdk.backend.decoder.audio

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.BufferInfo
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.kotlin_extension.get

/**
 * Decodes the first audio track of an [AudioSource] with the platform [MediaCodec] to 16-bit PCM
 * in [AudioSource.PCM_BYTE_ORDER]. Each pull takes one step: it queues one sample and hands on at
 * most one decoded frame; it returns false once the end of the stream came out of the codec.
 */
class NativeAudioDecoder(source: AudioSource) : MediaDecoder {
    /**
     * Fails on construction when the source yields no extractor.
     */
    private val extractor: MediaExtractor = source.createMediaExtractor()
        ?: throw IllegalArgumentException("The source has no audio track")
    /**
     * Throws when the header gives no format info.
     */
    private val format: AudioSource.FormatInfo = AudioSource.readFormatInfoFromHeader(extractor)!!

    /**
     * The codec is created on first use. release and seekTo check isInitialized, so they never
     * create one only to drop it.
     */
    private val codecReference = lazy(InitDecoderReference(this))
    private val codec: MediaCodec get() = codecReference.value

    private val bufferInfo = MediaCodec.BufferInfo()
    private var outputFormat: MediaFormat? = null
    private var inputAvailable = true
    private var outputAvailable = true
    private var isReleased = false

    /** Where the frame after the last one handed on starts, in microseconds. */
    private var nextFrameTimeUs = 0L

    fun initDecoder(): MediaCodec = MediaCodec.createDecoderByType(format.mimeType).apply {
        configure(format.native, null, null, 0)
        start()
    }

    override fun createSampleBuffer(): ByteBuffer = ByteBuffer.allocate(format.bufferSize)

    /** The PCM format of the decoded frames, as the codec tells it; decodes until it does. */
    override fun streamingFormat(): MediaFormat {
        // Decodes until the format change shows up or the stream ends; frames passed on the way
        // are lost to the caller. Falls back to the codec's format if the end came first.
        while (outputFormat == null && pullNextRawData(StreamingFormatNoOpCallback)) {
        }
        return outputFormat ?: codec.outputFormat
    }

    override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Reads compressed samples straight from the extractor, bypassing the codec, and moves the
        // same position the decoder reads from. At the end (-1) the size is 0 with the
        // end-of-stream flag.
        val sampleSize = extractor.readSampleData(buffer, 0)
        info.set(0, maxOf(sampleSize, 0), extractor.sampleTime, when {
            sampleSize < 0 -> MediaCodec.BUFFER_FLAG_END_OF_STREAM
            else -> extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC // = BUFFER_FLAG_KEY_FRAME
        })
        extractor.advance()
    }

    override fun pullNextRawData(onFrameReached: (info: BufferInfo, outputBuffer: ByteArray) -> Unit) =
        pullNextRaw(false, ByteFrameForwarder(onFrameReached))

    /** As [pullNextRawData], with the frame's samples as shorts (the info's size stays in bytes). */
    fun pullNextShortData(onFrameReached: (info: BufferInfo, samples: ShortArray) -> Unit) =
        pullNextRaw(true, ShortFrameForwarder(onFrameReached))

    private fun pullNextRaw(asShorts: Boolean, onFrameReached: (BufferInfo, Any) -> Unit): Boolean {
        // After release or once the end has come out, nothing touches the codec.
        if (isReleased || !outputAvailable) return false
        // Once the end of input is queued, later pulls only drain output.
        if (inputAvailable) inputAvailable = queueInput()

        // Waits at most TIMEOUT_US. "Try again" and other negative codes fall through and return
        // true, so the caller pulls again.
        val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            outputFormat = codec.outputFormat
        } else if (index >= 0) {
            val size = bufferInfo.size
            if (size > 0) {
                // The limit is set before the position because the position may not exceed the
                // limit.
                val buffer = codec.getOutputBuffer(index)!!.apply {
                    limit(bufferInfo.offset + size)
                    position(bufferInfo.offset)
                }
                val data: Any = if (asShorts) {
                    // asShortBuffer uses the buffer's byte order, which is big-endian unless set,
                    // so the PCM order is set first. An odd trailing byte is dropped.
                    ShortArray(size / 2).also { buffer.order(AudioSource.PCM_BYTE_ORDER).asShortBuffer().get(it) }
                } else {
                    ByteArray(size).also { buffer.get(it) }
                }
                val pcm = outputFormat ?: codec.outputFormat
                // 16-bit PCM takes 2 bytes per sample per channel. Stereo at 44100 Hz is 176400
                // bytes/s, so a 4096-byte frame spans 23219 µs.
                val bytesPerSecond = 2L * pcm[MediaFormat.KEY_CHANNEL_COUNT, 1] * pcm[MediaFormat.KEY_SAMPLE_RATE, 44100]
                nextFrameTimeUs = bufferInfo.presentationTimeUs + size * 1_000_000L / bytesPerSecond
                // The offset is 0 because the data was copied out of the codec buffer.
                onFrameReached(AudioBufferInfo(0, size, bufferInfo.presentationTimeUs, bufferInfo.flags), data)
            }
            // Released after the callback and also for empty buffers; the callback keeps only the
            // copied array.
            codec.releaseOutputBuffer(index, false)
            // The end-of-stream flag may arrive on an empty buffer, so it is checked whatever the
            // size.
            outputAvailable = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
        }
        return outputAvailable
    }

    /** Queues the next sample, or the end of the stream; returns false once the end is queued. */
    private fun queueInput(): Boolean {
        val index = codec.dequeueInputBuffer(TIMEOUT_US)
        // With no free input buffer within the timeout, input counts as still available and is
        // retried on the next pull.
        if (index < 0) return true
        val sampleSize = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
        if (sampleSize < 0) {
            // The end of input is queued as an empty buffer.
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            return false
        }
        codec.queueInputBuffer(index, 0, sampleSize, extractor.sampleTime, 0)
        extractor.advance()
        return true
    }

    /**
     * Moves to [timeUs]: the next frame handed on is the first one that starts at or after it. The
     * frames from the sync sample before [timeUs] up to there are decoded and dropped.
     */
    fun seekTo(timeUs: Long) {
        if (isReleased) return
        // Starts from the sync sample before timeUs, since decoding cannot begin between key
        // frames.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        // Flush drops input and output from before the seek; without a codec there is nothing to
        // flush.
        if (codecReference.isInitialized()) codec.flush()
        inputAvailable = true
        outputAvailable = true
        nextFrameTimeUs = extractor.sampleTime
        // Example: the sync sample is at 0 with 23219 µs frames, and the seek is to 50000. Three
        // frames are dropped, and the next one handed on starts at 69657.
        while (nextFrameTimeUs < timeUs && pullNextRawData(SeekToNoOpCallback)) {
        }
    }

    override fun release() {
        // A second release does nothing.
        if (isReleased) return
        isReleased = true
        if (codecReference.isInitialized()) StopAndReleaseCodec(codec)
        extractor.release()
    }

    private class AudioBufferInfo(
        override var offset: Int,
        override var size: Int,
        override var presentationTimeUs: Long,
        override var flags: Int
    ) : BufferInfo

    private companion object {
        /**
         * 1000 µs, so each dequeue waits at most 1 ms.
         */
        const val TIMEOUT_US = 1000L
    }
}

private class InitDecoderReference(
    private val receiver: NativeAudioDecoder
) : () -> MediaCodec {
  /**
   * Defers decoder creation until this function is invoked.
   */
  override fun invoke(): MediaCodec {
    return receiver.initDecoder()
  }
}

private class ByteFrameForwarder(val onFrameReached: (BufferInfo, ByteArray) -> Unit) :
    (BufferInfo, Any) -> Unit {
  override fun invoke(info: BufferInfo, rawData: Any) {
    // The cast throws ClassCastException if the frame data is not a ByteArray.
    onFrameReached(info, rawData as ByteArray)
  }
}

private class ShortFrameForwarder(val onFrameReached: (BufferInfo, ShortArray) -> Unit) :
    (BufferInfo, Any) -> Unit {
  override fun invoke(info: BufferInfo, rawData: Any) {
    // The cast throws ClassCastException if the frame data is not a ShortArray.
    onFrameReached(info, rawData as ShortArray)
  }
}

/**
 * Discards frames passed to it while seeking; does nothing by design.
 */
private object SeekToNoOpCallback : (BufferInfo, ByteArray) -> Unit {
  override fun invoke(info: BufferInfo, bytes: ByteArray) {

  }
}

/**
 * Discards frames passed to it; has no side effects.
 */
private object StreamingFormatNoOpCallback : (BufferInfo, ByteArray) -> Unit {
  override fun invoke(info: BufferInfo, bytes: ByteArray) {

  }
}

private object StopAndReleaseCodec : (MediaCodec) -> Unit {
  override fun invoke(codec: MediaCodec) {
    try {
      codec.stop()
    } catch (ignored: Exception) {
      ignored.printStackTrace()
    }

    // Release runs even when stop throws, so the codec is still freed after a failed stop.
    try {
      codec.release()
    } catch (ignored: Exception) {
      ignored.printStackTrace()
    }
  }
}
