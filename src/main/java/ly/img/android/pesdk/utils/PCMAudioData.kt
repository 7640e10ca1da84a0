package ly.img.android.pesdk.utils

import androidx.annotation.WorkerThread
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.audio.NativeAudioDecoder

/**
 * The audio of a [source] as 16-bit PCM, decoded by a [NativeAudioDecoder].
 */
class PCMAudioData(private val source: AudioSource) {

    /**
     * Decodes the whole audio track of the source and returns its samples, interleaved by channel
     * as the decoder gives them, each read from the PCM bytes in [AudioSource.PCM_BYTE_ORDER].
     */
    @WorkerThread
    fun readSamples(): ShortArray {
        // Chunks are kept as the decoder hands them out and joined once at the end, so the track
        // length need not be known up front.
        val chunks = ArrayList<ShortArray>()
        val decoder = NativeAudioDecoder(source)
        try {
            // The empty body is intended: each pull passes its samples to the lambda, and the loop
            // stops when the pull returns false.
            while (decoder.pullNextShortData { _, samples -> chunks += samples }) {
            }
        } finally {
            // Released even when a pull throws.
            decoder.release()
        }
        // Sized from all chunks at once; chunks of 8, 8 and 4 samples give 20.
        val samples = ShortArray(chunks.sumOf { it.size })
        var position = 0
        chunks.forEach {
            it.copyInto(samples, position)
            position += it.size
        }
        return samples
    }
}
