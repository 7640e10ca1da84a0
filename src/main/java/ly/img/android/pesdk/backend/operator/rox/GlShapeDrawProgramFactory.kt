/*
 * Supplies a new GlProgramShapeDraw on each call and leaves useDynamicInput at its default.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.programs.GlProgramShapeDraw

internal object GlShapeDrawProgramFactory : () -> GlProgramShapeDraw {
  override fun invoke(): GlProgramShapeDraw {
    return GlProgramShapeDraw()
  }
}
