package ly.img.android.pesdk.backend.decoder.audio

import ly.img.android.pesdk.backend.decoder.BufferInfo

/**
 * Discards frames passed to it while seeking; does nothing by design.
 */
private object SeekToNoOpCallback : (BufferInfo, ByteArray) -> Unit {
  override fun invoke(info: BufferInfo, bytes: ByteArray) {

  }
}
