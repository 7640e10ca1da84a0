/*
 * Lets callers fetch a MediaCodec's input buffers by index with bracket syntax, taking the codec
 * directly or from an AudioCodec's native codec.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec

import java.nio.ByteBuffer

import ly.img.android.pesdk.backend.encoder.AudioCodec

class InputBufferCompat {

  var currentDecoder: MediaCodec

  constructor(currentDecoder: MediaCodec) {
    this.currentDecoder = currentDecoder
  }

  constructor(audioCodec: AudioCodec) : this(audioCodec.native)

  /**
   * A negative index yields null without calling the codec.
   */
  operator fun get(index: Int): ByteBuffer? = if (index >= 0) {
    currentDecoder.getInputBuffer(index)
  } else {
    null
  }
}
