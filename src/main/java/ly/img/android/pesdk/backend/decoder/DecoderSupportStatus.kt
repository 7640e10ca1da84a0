package ly.img.android.pesdk.backend.decoder

/**
 * Holds the result of a decoder check for current device.
 */
enum class DecoderSupportStatus constructor(
  /**
   * True if this status is a positive check result, false if there is any problem
   * with the decoder.
   */
  val positiveStatus: Boolean
) {
  /**
   * This status means that is not checked yet.
   */
  UNKNOWN(true),
  /**
   * The container is not supported on the current device.
   */
  CONTAINER_UNSUPPORTED(false),
  /**
   * The container of the current video is supported on current device.
   */
  CONTAINER_SUPPORTED(true),
  /**
   * The codec this video uses is supported on current device.
   */
  CODEC_SUPPORTED(true),
  /**
   * The codec is not supported on the current device.
   */
  CODEC_UNSUPPORTED(false),
  /**
   * The platform decoder has crashed while decoding the video.
   */
  DECODING_CRASHED(false),
  /**
   * Decoding the video is supported on the current device.
   */
  DECODING_SUPPORTED(true),
  /**
   * Decoding the video is not supported on the current device.
   */
  DECODING_UNSUPPORTED(false);

}
