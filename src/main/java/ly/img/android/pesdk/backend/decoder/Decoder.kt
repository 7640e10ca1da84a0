package ly.img.android.pesdk.backend.decoder

import android.content.ContentResolver
import android.content.res.Resources
import android.net.Uri
import androidx.annotation.AnyRes
import java.io.IOException
import java.io.InputStream
import ly.img.android.IMGLY
import ly.img.android.pesdk.utils.isAssetResource

/**
 * Opens the sources that the decoders read.
 */
object Decoder {

    /**
     * The `android.resource://<package>/<type>/<name>` Uri of the resource [id] of [res], or of
     * the app's resources when [res] is null.
     */
    fun resourceToUri(res: Resources?, @AnyRes id: Int): Uri {
        // A null res falls back to the app's resources, so the Uri names the app's package.
        val resources = res ?: IMGLY.appResource
        return Uri.Builder()
            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(resources.getResourcePackageName(id))
            .appendPath(resources.getResourceTypeName(id))
            .appendPath(resources.getResourceEntryName(id))
            .build()
    }

    /**
     * Opens [uri] for reading: a `file:///android_asset/...` Uri through the app's assets, any
     * other (file, content, android.resource) through the app's ContentResolver. Returns null for
     * a null Uri or when it cannot be opened.
     */
    fun getInputStream(uri: Uri?): InputStream? = try {
        when {
            uri == null -> null
            // Asset files are opened by their path inside the assets, without the leading
            // asset-folder segment.
            uri.isAssetResource -> IMGLY.appContext.assets.open(uri.pathSegments.drop(1).joinToString("/"))
            else -> IMGLY.appContext.contentResolver.openInputStream(uri)
        }
    } catch (e: IOException) {
        // Only IOException is caught (FileNotFoundException included); any other exception from
        // opening passes through.
        null
    }
}
