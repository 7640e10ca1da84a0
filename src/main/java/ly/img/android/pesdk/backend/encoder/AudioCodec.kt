package ly.img.android.pesdk.backend.encoder

import android.media.MediaCodec

/**
 * An audio [MediaCodec], held as [native].
 */
class AudioCodec(val native: MediaCodec)
