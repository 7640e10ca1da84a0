package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/**
 * The [MediaDecoder]s interface is open to custom implementations.
 * That means it is possible to implement decoding and playback yourself.
 */
interface MediaDecoder {
  /**
   * Creates a new buffer for raw sample data.
   */
  fun createSampleBuffer(): ByteBuffer

  /**
   * Returns the [MediaFormat] of the targeted decoding output.
   */
  fun streamingFormat(): MediaFormat

  /**
   * Pulls the next sample data from the custom implementation and writes the result into
   * the [buffer].
   * With [info] the location of data within [buffer] can be read and the decoding behaviour is configured.
   */
  fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo)

  /**
   * The provided [onFrameReached] gives access to the decoded frame data.
   *
   * With the passed [BufferInfo] the information about the
   * location within the `outputBuffer` can be read.
   *
   * @see BufferInfo
   */
  fun pullNextRawData(onFrameReached: (info: BufferInfo, outputBuffer: ByteArray) -> Unit): Boolean

  /**
   * Shutdowns the [MediaDecoder] and removes allocated resources.
   */
  fun release()
}
