/*
 * Exposes the device's regular codecs through an indexed getter and a count, both read from one
 * lazily built array that is cached after first use.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList

object MediaCodecListCompat {
  internal val mediaCodecList by lazy {
    MediaCodecList(MediaCodecList.REGULAR_CODECS)
  }

  internal val mediaCodecCache: Array<MediaCodecInfo> by lazy {
    mediaCodecList.codecInfos
  }

  /**
   * Indexes must lie in 0 until codecCount.
   */
  fun get(index: Int): MediaCodecInfo {
    return mediaCodecCache[index]
  }

  val codecCount: Int by lazy {
    mediaCodecCache.size
  }

}
