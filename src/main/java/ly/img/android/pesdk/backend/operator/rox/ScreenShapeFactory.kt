/*
 * Builds a rectangle that fills clip space, with one texture corner bound to each vertex.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.canvas.GlRect

internal object ScreenShapeFactory : () -> GlRect {
  override fun invoke(): GlRect {
    val vertexCoordinates = floatArrayOf(
      -1f, 1f, // top left
      -1f, -1f, // bottom left
      1f, 1f, // top right
      1f, -1f // bottom right
    )
    // The pairs follow the vertex order: top left (-1,1) gets (0,1) and bottom left (-1,-1) gets
    // (0,0), so texture y grows with clip y.
    val textureCoordinates = floatArrayOf(0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f)
    return GlRect(vertexCoordinates, textureCoordinates, false)
  }
}
