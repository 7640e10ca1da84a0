package ly.img.android.pesdk.backend.exif.modes

import android.media.ExifInterface
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import ly.img.android.pesdk.backend.exif.Exify

/**
 * How the EXIF data of the source goes into an exported JPEG. A settings value, so it is
 * [Serializable].
 */
abstract class ExifMode : Serializable {

    /**
     * Kept with the mode, so the set values are serialized with the settings.
     */
    private val tagValues = HashMap<Exify.TAG, Short>()

    /**
     * Sets a tag of every JPEG written after this call, whatever the source holds.
     */
    fun setExifTagValue(tag: Exify.TAG, value: Short) {
        tagValues[tag] = value
    }

    /**
     * Copies the tags this mode keeps from [source] to [target].
     */
    protected abstract fun copyTags(source: ExifInterface, target: ExifInterface)

    /**
     * Copies [jpeg] to [out] with the EXIF data of [exifSource] (by this mode) and the tags set
     * with [setExifTagValue]. [jpeg] may end after its SOS header, with the scan data to follow;
     * [out] (null: the output could not be opened, which throws) is closed only if [closeOut].
     */
    fun writeExif(exifSource: InputStream?, jpeg: InputStream, out: OutputStream?, closeOut: Boolean) {
        // Throws before any temporary file is made.
        checkNotNull(out) { "The output can not be opened." }
        // ExifInterface saves attributes only to a file, so the JPEG goes through a temporary one.
        val file = File.createTempFile("exif", ".jpg")
        try {
            file.outputStream().use { jpeg.copyTo(it) }
            val target = ExifInterface(file.absolutePath)
            // Source tags are copied first, so the values set with setExifTagValue below override
            // them.
            if (exifSource != null) copyTags(ExifInterface(exifSource), target)
            tagValues.forEach { (tag, value) -> target.setAttribute(tag.tagName, value.toString()) }
            target.saveAttributes()
            file.inputStream().use { it.copyTo(out) }
            out.flush()
        } finally {
            // The temporary file is deleted whether or not writing succeeded.
            file.delete()
            if (closeOut) out.close()
        }
    }
}
