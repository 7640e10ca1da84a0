package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import ly.img.android.opengl.programs.GlProgram
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A quad (strip order top-left, bottom-left, top-right, bottom-right). By default it fills the
 * viewport and shows the whole texture upright (texture row 0 at the bottom).
 */
open class GlRect @JvmOverloads constructor(
    vertices: FloatArray = FILL_VIEWPORT_VERTICES_DATA,
    textureCoords: FloatArray = defaultTextureCoords(vertices),
    useIndex: Boolean = false
) : GlShape(vertices, textureCoords, useIndex) {

    /**
     * Four x, y pairs in strip order, reused on every call.
     */
    private val edges = FloatArray(8)
    private val viewport = IntArray(4)
    private val viewportRect = RectF()

    /**
     * Places the quad at [rect] (image pixels, y down), mapped by [transformation] if given, in a
     * viewport that shows [viewport].
     */
    fun setShape(rect: RectF, transformation: Transformation?, viewport: RectF) {
        edgesOf(rect)
        // Maps in image pixels, before normalizing, so the transformation works in the units of
        // rect.
        transformation?.mapPoints(edges)
        // With viewport (0, 0, 200, 100), rect left 50 gives x -0.5 and top 25 gives y 0.5.
        normalizeToVertexCords(edges, viewport)
        updateVertices(edges)
    }

    /** Places the quad at [rect] in a viewport showing (0, 0, [width], [height]). */
    fun setShape(rect: RectF, width: Int, height: Int) {
        viewportRect.set(0f, 0f, width.toFloat(), height.toFloat())
        setShape(rect, null, viewportRect)
    }

    /**
     * Places the quad at [rect] mapped by [transformation] in the current GL viewport, whose
     * pixels are taken as (0, 0, viewport width, viewport height).
     */
    fun setShapeInViewport(rect: RectF, transformation: Transformation) {
        // Reads the live viewport, so call this after glViewport.
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0)
        viewportRect.set(0f, 0f, viewport[2].toFloat(), viewport[3].toFloat())
        setShape(rect, transformation, viewportRect)
    }

    /**
     * Shows the part [rect] (pixels, y down) of a texture of [width] x [height]. A rect with
     * top and bottom swapped shows it upside down (for bitmap textures, whose row 0 is the top).
     */
    fun setTexture(rect: RectF, width: Int, height: Int) {
        edgesOf(rect)
        viewportRect.set(0f, 0f, width.toFloat(), height.toFloat())
        // Rect (0, 0, 100, 50) in a 100 x 50 texture gives top-left (0, 1) and bottom-right (1,
        // 0).
        normalizeToTextureCords(edges, viewportRect)
        updateTextureCoords(edges)
    }

    /** Enables the quad with [program], runs [block] (for the uniforms), draws and disables it. */
    inline fun <P : GlProgram> drawWith(program: P, block: (P) -> Unit) {
        // The program is current before block runs, since glUniform calls write to the current
        // program.
        enable(program)
        block(program)
        draw()
        disable()
    }

    private fun edgesOf(rect: RectF) {
        // This vertex order makes the strip two triangles covering the rect.
        edges[0] = rect.left
        edges[1] = rect.top
        edges[2] = rect.left
        edges[3] = rect.bottom
        edges[4] = rect.right
        edges[5] = rect.top
        edges[6] = rect.right
        edges[7] = rect.bottom
    }
}
