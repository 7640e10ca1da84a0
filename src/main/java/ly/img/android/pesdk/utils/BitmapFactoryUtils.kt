package ly.img.android.pesdk.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import androidx.annotation.DrawableRes
import ly.img.android.IMGLY

/**
 * Bitmap decoding helpers.
 */
object BitmapFactoryUtils {

    /** A 1x1 transparent bitmap, used where a bitmap is needed but none is available. */
    val NOTHING_BITMAP: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /**
     * Decodes the drawable [resId] of [res]. A drawable that is not a bitmap file (a vector or
     * shape drawable) is drawn at its intrinsic size instead.
     */
    fun decodeResource(res: Resources, @DrawableRes resId: Int): Bitmap =
        BitmapFactory.decodeResource(res, resId) ?: res.getDrawable(resId, null).let { drawable ->
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth.coerceAtLeast(1),
                drawable.intrinsicHeight.coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            // A drawable without an intrinsic size reports -1, hence the minimum of 1 px above.
            // The bounds must be set, or the drawable draws into empty bounds.
            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
            drawable.draw(Canvas(bitmap))
            bitmap
        }

    /** The full name (`package:type/entry`) of the resource [resId], or "" when there is none (for example id 0). */
    fun getResourceName(resId: Int): String = try {
        // A missing id gives an empty string instead of an exception.
        IMGLY.appResource.getResourceName(resId)
    } catch (e: Resources.NotFoundException) {
        ""
    }
}
