package ly.img.android.pesdk.backend.decoder

/**
 * Retrieves the [VideoSource.FormatInfo] of the [videoSource] and returns
 * the information as a result, or null if no extractor could be created.
 */
internal class VideoFormatInfoLambda(private val videoSource: VideoSource) : () -> VideoSource.FormatInfo? {
  /**
   * The extractor is released in finally, so it is freed even when reading the header throws.
   */
  override fun invoke(): VideoSource.FormatInfo? = videoSource.createMediaExtractor()?.let {
    try {
      VideoSource.readFormatInfoFromHeader(it)
    } finally {
      it.release()
    }
  }
}
