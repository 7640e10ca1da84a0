/*
 * Lets callers fetch a MediaCodec's output buffers by index with bracket syntax, taking the codec
 * directly or from an AudioCodec's native codec.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec

import java.nio.ByteBuffer

import ly.img.android.pesdk.backend.encoder.AudioCodec

class OutputBufferCompat {

  private val decoder: MediaCodec

  constructor(decoder: MediaCodec) {
    this.decoder = decoder
  }

  constructor(audioCodec: AudioCodec) : this(audioCodec.native)

  /**
   * Unlike the input wrapper, any index, even negative, goes straight to the codec.
   */
  operator fun get(index: Int): ByteBuffer? {
    return decoder.getOutputBuffer(index)
  }
}
