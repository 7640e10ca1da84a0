/*
 * Builds the metadata of a video source by reading its artist, bitrate and title through a
 * MediaMetadataRetriever, and frees the retriever on both API paths. A source of type NONE gets a
 * placeholder with bitrate -1. Unlike the audio variant, this method has no outer catch, so an
 * exception from creating the retriever or reading the artist or title reaches the caller.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.MediaMetadataRetriever
import android.os.Build
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/**
 * Requests the [VideoSource.Metadata] from the [videoSource] and returns it.
 */
internal class VideoMetadataLambda(private val videoSource: VideoSource) : () -> VideoSource.Metadata {
  override fun invoke(): VideoSource.Metadata {
    // Here -1 marks an unknown bitrate, the same value the bitrate fallback below gives.
    return if (videoSource.sourceType == VideoSource.SOURCE_TYPE.NONE) VideoSource.Metadata(null, -1, "[NO-SOURCE]") else {
      val metaDataRetriever = videoSource.createMetadataRetriever()
      // MediaMetadataRetriever is only AutoCloseable from API level 29 on; before, it is released
      // by hand.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) metaDataRetriever.use {
        VideoSource.Metadata(
          it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          try {
            // A missing key gives null, and a non-numeric value throws; both become -1, so
            // "128000" gives 128000 and no tag gives -1.
            it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toInt()
          } catch (ignored: Exception) {
            null
          } ?: -1,
          it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: videoSource.uri?.path ?: BitmapFactoryUtils.getResourceName(videoSource.resourceId)
        )
      } else metaDataRetriever.run {
        try {
          VideoSource.Metadata(
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            try {
              extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toInt()
            } catch (ignored: Exception) {
              null
            } ?: -1,
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: videoSource.uri?.path ?: BitmapFactoryUtils.getResourceName(videoSource.resourceId)
          )
        } finally {
          // This runs even when building the Metadata throws, and the exception still reaches the
          // caller afterwards.
          release()
        }
      }
    }
  }
}
