package ly.img.android.pesdk.backend.operator.rox

import kotlin.jvm.internal.Lambda
import ly.img.android.opengl.canvas.GlRect

/**
 * Full stage quad whose texture coordinates repeat six times in each direction.
 */
private object RoxLayerCombineOperationStageShape : Lambda<GlRect>(0), () -> GlRect {
  private val xTIDPatches = 6f
  private val yTIDPatches = 6f

  override fun invoke(): GlRect {
    // Texture coordinates span 0 to 6 on each axis, so with a repeating texture the image tiles
    // six by six across the stage.
    return GlRect(
      floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f),
      floatArrayOf(0f, 0f, 0f, yTIDPatches, xTIDPatches, 0f, xTIDPatches, yTIDPatches),
      true,
    )
  }
}
