package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import kotlin.jvm.internal.Lambda
import ly.img.android.R
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * Linear filtered, repeating texture of the transparent identity drawable.
 */
private object RoxLayerCombineOperationTransparentIdentityTexture : Lambda<GlImageTexture>(0), () -> GlImageTexture {
  override fun invoke() =
    GlImageTexture().apply {
      // Repeat wrapping lets coordinates beyond 1 tile the image instead of clamping at the edge.
      setBehave(
        GLES20.GL_LINEAR,
        GLES20.GL_REPEAT,
      )
      // Fails with a null pointer exception if the drawable cannot be decoded into a bitmap.
      setBitmap(ImageSource.create(R.drawable.imgly_transparent_identity).bitmap!!)
    }
}
