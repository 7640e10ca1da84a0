/*
 * Creates a new GlProgramShapeDraw on each call with useDynamicInput turned off, whereas
 * GlShapeDrawProgramFactory keeps the default.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.programs.GlProgramShapeDraw

internal object ShapeDrawProgramFactory : () -> GlProgramShapeDraw {
  override fun invoke(): GlProgramShapeDraw = GlProgramShapeDraw().apply { useDynamicInput = false }
}
