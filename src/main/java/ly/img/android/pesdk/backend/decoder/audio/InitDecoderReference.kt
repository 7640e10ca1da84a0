package ly.img.android.pesdk.backend.decoder.audio

import android.media.MediaCodec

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
