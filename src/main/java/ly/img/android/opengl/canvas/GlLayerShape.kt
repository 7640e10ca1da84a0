package ly.img.android.opengl.canvas

import ly.img.android.opengl.programs.GlProgram

/**
 * A shape for layers: besides its own texture coordinates it carries the coordinates of the
 * same vertices in the background texture (attribute `a_backgroundTexCoord`).
 */
class GlLayerShape(vertices: FloatArray, useIndex: Boolean) :
    GlShape(vertices, defaultTextureCoords(vertices), useIndex) {

    /**
     * Starts equal to the shape's own coordinates, so the background is sampled where each vertex
     * lies in the viewport.
     */
    private val backgroundTextureCoords =
        addAttribute(GlProgram.ATTRIBUTE_BACKGROUND_TEXTURE_COORD, defaultTextureCoords(vertices))

    /** Replaces the positions, the texture coordinates and the background texture coordinates. */
    fun updateVerticesData(vertices: FloatArray, texCoords: FloatArray, backgroundTexCoords: FloatArray) {
        updateVertices(vertices)
        updateTextureCoords(texCoords)
        // Keep all three arrays at one vertex count; draw takes the count from the positions
        // alone.
        backgroundTextureCoords.update(backgroundTexCoords)
    }
}
