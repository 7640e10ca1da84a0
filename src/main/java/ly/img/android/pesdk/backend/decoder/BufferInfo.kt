package ly.img.android.pesdk.backend.decoder

/**
 * Mirrors the fields of android.media.MediaCodec.BufferInfo, so decoders can report data placement
 * without that platform class.
 */
interface BufferInfo {
  /**
   * The start-offset of the data in the buffer.
   */
  var offset: Int

  /**
   * The amount of data (in bytes) in the buffer.
   */
  var size: Int

  /**
   * The presentation timestamp in microseconds for the buffer data.
   */
  var presentationTimeUs: Long

  /**
   * The flags
   *
   * @see android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME
   */
  var flags: Int
}
