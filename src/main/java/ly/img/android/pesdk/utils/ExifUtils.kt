package ly.img.android.pesdk.utils

import android.Manifest
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import ly.img.android.IMGLY

/**
 * EXIF helpers.
 */
object ExifUtils {

    /**
     * Warns in the log when [uri] is a media store item read without ACCESS_MEDIA_LOCATION
     * (Android 10 and later): the system then hides its location tags, so they are missing in
     * the copy.
     */
    fun printRedactionWarning(uri: Uri) {
        // Only Android 10 and later redact, and only media store content Uris. The permission is
        // checked last.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            uri.scheme == ContentResolver.SCHEME_CONTENT && uri.authority == MediaStore.AUTHORITY &&
            IMGLY.appContext.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            // This is only a warning; the export goes on without the location tags.
            Log.w("IMGLY", "The EXIF location of $uri is redacted: the app lacks ACCESS_MEDIA_LOCATION.")
        }
    }
}
