/*
 * Creates a new default GlRect on each call, for code that expects a factory lambda.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.canvas.GlRect

internal object GlRectFactory : () -> GlRect {
  override fun invoke(): GlRect {
    return GlRect()
  }
}
