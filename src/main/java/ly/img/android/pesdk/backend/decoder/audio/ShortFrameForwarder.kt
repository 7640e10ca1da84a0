package ly.img.android.pesdk.backend.decoder.audio

import ly.img.android.pesdk.backend.decoder.BufferInfo

private class ShortFrameForwarder(val onFrameReached: (BufferInfo, ShortArray) -> Unit) :
    (BufferInfo, Any) -> Unit {
  override fun invoke(info: BufferInfo, rawData: Any) {
    // The cast throws ClassCastException if the frame data is not a ShortArray.
    onFrameReached(info, rawData as ShortArray)
  }
}
