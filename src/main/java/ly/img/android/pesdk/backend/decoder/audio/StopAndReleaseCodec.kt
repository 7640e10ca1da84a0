package ly.img.android.pesdk.backend.decoder.audio

import android.media.MediaCodec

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
