package ly.img.android.pesdk.backend.decoder

/**
 * Retrieves the [AudioSource.FormatInfo] of the [audioSource] and returns
 * the information as a result, or null if no extractor could be created.
 */
internal class AudioFormatInfoLambda(private val audioSource: AudioSource) : () -> AudioSource.FormatInfo? {
  /**
   * The extractor is released in finally, so it is freed even when reading the header throws; the
   * header result is returned unchanged.
   */
  override fun invoke(): AudioSource.FormatInfo? = audioSource.createMediaExtractor()?.let {
    try {
      AudioSource.readFormatInfoFromHeader(it)
    } finally {
      it.release()
    }
  }
}
