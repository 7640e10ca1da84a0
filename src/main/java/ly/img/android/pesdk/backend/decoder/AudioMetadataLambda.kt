/*
 * Builds the metadata of an audio source by reading its artist tag, its embedded cover picture and
 * its title through a MediaMetadataRetriever. A source of type NONE gets a placeholder without any
 * retriever being created. The retriever is freed on both API paths, and any exception turns into
 * a network-error placeholder.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.Build
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/**
 * Requests the [AudioSource.Metadata] from the [audioSource] and returns it.
 */
internal class AudioMetadataLambda(private val audioSource: AudioSource) : () -> AudioSource.Metadata {
  override fun invoke(): AudioSource.Metadata {
    return if (audioSource.sourceType == AudioSource.SOURCE_TYPE.NONE) AudioSource.Metadata(null, null, "[NO-SOURCE]") else try {
      val metaDataRetriever = audioSource.createMetadataRetriever()
      // MediaMetadataRetriever is only AutoCloseable from API level 29 on; before, it is released
      // by hand.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) metaDataRetriever.use {
        // The title falls back to the uri path, then to the resource name of resourceId; the cover
        // is null when no picture is embedded.
        AudioSource.Metadata(
          it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          it.embeddedPicture?.run { BitmapFactory.decodeByteArray(this@run, 0, size) },
          it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: audioSource.uri?.path ?: BitmapFactoryUtils.getResourceName(audioSource.resourceId)
        )
      } else metaDataRetriever.run {
        try {
          AudioSource.Metadata(
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            embeddedPicture?.run { BitmapFactory.decodeByteArray(this@run, 0, size) },
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE) ?: audioSource.uri?.path ?: BitmapFactoryUtils.getResourceName(audioSource.resourceId)
          )
        } finally {
          // This runs even when extraction throws, so the retriever is freed before the outer
          // catch builds its placeholder.
          release()
        }
      }
    } catch (e: Exception) {
      // Failures from creating the retriever, reading tags or decoding the picture all end here,
      // so the caller gets a Metadata object instead of an exception.
      AudioSource.Metadata(null, null, "[NETWORK-ERROR]")
    }
  }
}
