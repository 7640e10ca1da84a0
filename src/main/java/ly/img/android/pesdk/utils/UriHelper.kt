package ly.img.android.pesdk.utils

import android.content.ContentResolver
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.net.Uri
import java.io.IOException
import ly.img.android.IMGLY

private const val ASSET_FOLDER = "android_asset"

/** True for a `file:///android_asset/...` Uri, a file inside the app's assets. */
val Uri.isAssetResource: Boolean
    /**
     * Without this JvmName, the getter and isAssetResource(Uri) would have the same JVM signature.
     */
    @JvmName("isAssetResourceUri")
    get() = scheme == ContentResolver.SCHEME_FILE && pathSegments.firstOrNull() == ASSET_FOLDER

/** True for a `file:///android_asset/...` Uri, a file inside the app's assets. */
fun isAssetResource(uri: Uri): Boolean = uri.isAssetResource

/** True for a remote Uri (http or https), which is opened with its request headers. */
@JvmName("hasExternalSchemaUri")
fun Uri.hasExternalSchema(): Boolean = scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)

/** True for a remote Uri (http or https), which is opened with its request headers. */
fun hasExternalSchema(uri: Uri): Boolean = uri.hasExternalSchema()

/**
 * Opens the asset of a `file:///android_asset/...` Uri through the app context's assets, or
 * returns null when the asset is missing.
 */
@JvmName("getAssetResourceFileDescriptorUri")
fun Uri.getAssetResourceFileDescriptor(): AssetFileDescriptor? = try {
    IMGLY.appContext.assets.openFd(pathSegments.drop(1).joinToString("/"))
} catch (e: IOException) {
    // Only an IOException becomes null; other failures propagate.
    null
}

/**
 * Opens the asset of a `file:///android_asset/...` Uri through the app context's assets, or
 * returns null when the asset is missing.
 */
fun getAssetResourceFileDescriptor(uri: Uri): AssetFileDescriptor? = uri.getAssetResourceFileDescriptor()

/**
 * Takes the persistable read grant of a content Uri when the app holds one, so that the Uri
 * can still be read later. Other Uris, and content Uris without such a grant, are left as they are.
 */
private fun takeReadPermission(uri: Uri) {
    // Only content Uris can carry a persistable grant, so file and http Uris skip the call.
    if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
        try {
            IMGLY.appContext.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            // No persistable grant is held for this Uri.
        }
    }
}

/** Keeps the read grant of this Uri (see [takeReadPermission]) before it is stored; null passes through. */
@JvmName("saveReadPermissionUri")
fun Uri?.saveReadPermission(): Uri? = this?.also { takeReadPermission(it) }

/** Keeps the read grant of [uri] (see [takeReadPermission]) before it is stored; null passes through. */
fun saveReadPermission(uri: Uri?): Uri? = uri.saveReadPermission()

/** Re-takes the read grant of this restored Uri (see [takeReadPermission]); null passes through. */
@JvmName("restoreWithReadPermissionUri")
fun Uri?.restoreWithReadPermission(): Uri? = this?.also { takeReadPermission(it) }

/** Re-takes the read grant of the restored [uri] (see [takeReadPermission]); null passes through. */
fun restoreWithReadPermission(uri: Uri?): Uri? = uri.restoreWithReadPermission()

/**
 * Makes sure the read grant of [uri] is held before it is opened (see [takeReadPermission]) and
 * returns the Uri to open, which is [uri] itself.
 */
fun waitForAccessPermission(uri: Uri): Uri = uri.also { takeReadPermission(it) }

/** The query parameter [name] of [uri] as Int, or null when it is absent or not a number. */
fun paramInt(uri: Uri, name: String): Int? = uri.getQueryParameter(name)?.toIntOrNull()
