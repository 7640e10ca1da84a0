/*
 * Creates a new frame buffer texture on each call and sets its behaviour to GL_LINEAR before
 * returning it.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20

import ly.img.android.opengl.textures.GlFrameBufferTexture

internal object OffscreenTextureFactory : () -> GlFrameBufferTexture {
  override fun invoke(): GlFrameBufferTexture {
    return GlFrameBufferTexture().apply {
      setBehave(GLES20.GL_LINEAR)

    }
  }
}
