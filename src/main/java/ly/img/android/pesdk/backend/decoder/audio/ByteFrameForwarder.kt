package ly.img.android.pesdk.backend.decoder.audio

import ly.img.android.pesdk.backend.decoder.BufferInfo

private class ByteFrameForwarder(val onFrameReached: (BufferInfo, ByteArray) -> Unit) :
    (BufferInfo, Any) -> Unit {
  override fun invoke(info: BufferInfo, rawData: Any) {
    // The cast throws ClassCastException if the frame data is not a ByteArray.
    onFrameReached(info, rawData as ByteArray)
  }
}
