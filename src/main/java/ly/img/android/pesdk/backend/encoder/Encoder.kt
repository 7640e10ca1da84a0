package ly.img.android.pesdk.backend.encoder

import android.content.ContentResolver
import android.net.Uri
import java.io.FileOutputStream
import java.io.OutputStream
import ly.img.android.IMGLY

/**
 * Opens the outputs that the encoders write.
 */
object Encoder {

    /**
     * Opens [uri] for writing (a file Uri or a bare path directly, any other through the app's ContentResolver),
     * or returns null when the ContentResolver gives no stream.
     */
    fun createOutputStream(uri: Uri): OutputStream? =
        if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
            // A Uri without a scheme is taken as a bare path. Here a failure to open throws
            // FileNotFoundException instead of returning null.
            FileOutputStream(uri.path)
        } else {
            IMGLY.appContext.contentResolver.openOutputStream(uri)
        }
}
