package ly.img.android.pesdk.kotlin_extension

import android.content.res.AssetFileDescriptor
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build

/**
 * Reads the number stored under [key], whatever its stored type (Int, Long or Float), or null
 * when the key is absent. Containers store for example KEY_FRAME_RATE as Int or as Float.
 */
private fun MediaFormat.numberOrNull(key: String): Number? = when {
    !containsKey(key) -> null
    // From Android 10 on, getNumber returns the number whatever its stored type.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> getNumber(key)
    else -> try {
        // Before Android 10, each typed getter throws ClassCastException for another stored type,
        // so Int, Long and Float are tried in turn.
        getInteger(key)
    } catch (e: ClassCastException) {
        try {
            getLong(key)
        } catch (e: ClassCastException) {
            // Float is the last try; a value of any other type makes this call throw.
            getFloat(key)
        }
    }
}

/** The string stored under [key], or [default] when it is absent. */
operator fun MediaFormat.get(key: String, default: String): String =
    if (containsKey(key)) getString(key) ?: default else default

/** The number stored under [key] as Int, or [default] when it is absent. */
operator fun MediaFormat.get(key: String, default: Int): Int = numberOrNull(key)?.toInt() ?: default

/** The number stored under [key] as Long, or [default] when it is absent. */
operator fun MediaFormat.get(key: String, default: Long): Long = numberOrNull(key)?.toLong() ?: default

/** Stores a Long value, as KEY_DURATION needs. */
operator fun MediaFormat.set(key: String, value: Long) = setLong(key, value)

/** Stores an Int value. */
operator fun MediaFormat.set(key: String, value: Int) = setInteger(key, value)

/** The number stored under [key] as Int, or null when it is absent. */
fun MediaFormat.getIntOrNull(key: String): Int? = numberOrNull(key)?.toInt()

/** Sets the part of the file that [afd] describes as data source, then closes [afd]. */
fun MediaExtractor.setDataSourceCompat(afd: AssetFileDescriptor) = afd.use {
    // Offset and length limit reading to the asset's part of a descriptor that may cover a larger
    // file.
    setDataSource(it.fileDescriptor, it.startOffset, it.length)
}

/** Sets the part of the file that [afd] describes as data source, then closes [afd]. */
fun MediaMetadataRetriever.setDataSourceCompat(afd: AssetFileDescriptor) = afd.use {
    // This is the same limit as for the extractor.
    setDataSource(it.fileDescriptor, it.startOffset, it.length)
}
