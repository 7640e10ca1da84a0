package ly.img.android.pesdk.utils

import android.net.Uri
import java.io.File
import java.net.URL
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Makes remote media local.
 */
object DownloadUtils {

    /**
     * Copies an http(s) [uri] into a new file of the app's cache folder and returns the file's Uri;
     * any other Uri comes back unchanged. The [stateHandler] stands for the running editor, whose
     * creation has set the app context used here.
     */
    @JvmStatic
    fun downloadIfNeeded(@Suppress("UNUSED_PARAMETER") stateHandler: StateHandler, uri: Uri): Uri {
        // Any Uri that is not remote comes back as is, with no copy made.
        if (!uri.hasExternalSchema()) return uri
        // A unique name per call keeps downloads from overwriting each other.
        val file = File.createTempFile("download", null, IMGLY.appContext.cacheDir)
        // This read blocks on the network; Android forbids it on the main thread.
        URL(uri.toString()).openStream().use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return Uri.fromFile(file)
    }
}
