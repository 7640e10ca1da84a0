package ly.img.android.pesdk.backend.decoder.audio

import ly.img.android.pesdk.backend.decoder.BufferInfo

/**
 * Discards frames passed to it; has no side effects.
 */
private object StreamingFormatNoOpCallback : (BufferInfo, ByteArray) -> Unit {
  override fun invoke(info: BufferInfo, bytes: ByteArray) {

  }
}
