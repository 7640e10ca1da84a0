package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import ly.img.android.opengl.programs.GlProgram

/**
 * A triangle strip of 2D vertices in normalized device coordinates (-1..1, y up) with one texture
 * coordinate per vertex. Without texture coordinates each vertex samples the texture where it lies
 * in the viewport, so a texture drawn over the viewport is copied 1:1.
 *
 * Textures hold images the GL way: row 0 is the bottom row of the image. Rects given to the
 * helpers here are in image pixels with y down (top = smaller y).
 *
 * @param useIndex true: the data lives in GL buffer objects (named by their buffer index) and is
 * uploaded once per change; false: it is handed over from client memory at each [enable].
 */
open class GlShape @JvmOverloads constructor(
    vertices: FloatArray,
    textureCoords: FloatArray = defaultTextureCoords(vertices),
    val useIndex: Boolean = false
) : GlObject() {

    /**
     * Must be declared before positions and textureCoordinates: addAttribute adds to it while they
     * are initialized.
     */
    private val attributes = ArrayList<Attribute>()
    private val positions = addAttribute(GlProgram.ATTRIBUTE_POSITION, vertices)
    private val textureCoordinates = addAttribute(GlProgram.ATTRIBUTE_TEXTURE_COORD, textureCoords)

    /** Number of vertices drawn by [draw]. */
    val vertexCount: Int get() = positions.size / 2

    internal fun addAttribute(location: Int, data: FloatArray): Attribute =
        Attribute(location, data).also { attributes.add(it) }

    /** Replaces the vertex positions (x, y pairs). */
    internal fun updateVertices(data: FloatArray) = positions.update(data)

    /** Replaces the texture coordinates (s, t pairs). */
    internal fun updateTextureCoords(data: FloatArray) = textureCoordinates.update(data)

    /** Makes [program] current and points its vertex attributes at this shape. */
    open fun enable(program: GlProgram) {
        program.use()
        attributes.forEach { it.enable(useIndex) }
    }

    /** Draws the strip with the program given to [enable]. */
    fun draw() {
        // The count comes from positions only; a strip of 4 vertices draws 2 triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount)
    }

    /** Turns the vertex attributes of this shape off again. */
    open fun disable() {
        // The program stays current; only the attribute arrays are switched off.
        attributes.forEach { GLES20.glDisableVertexAttribArray(it.location) }
    }

    override fun onRelease() {
        // Client-memory data is kept; only GL buffer objects are deleted, and the next enable
        // makes them again.
        attributes.forEach { it.release() }
    }

    /** One float-pair vertex attribute of the shape. */
    internal class Attribute(val location: Int, data: FloatArray) {
        /**
         * Direct buffer in native order, so GL can read the floats from native memory as they are.
         */
        private var buffer: FloatBuffer = allocate(data.size).apply { put(data).position(0) }
        var size = data.size
            private set
        private var bufferId = 0
        private var uploaded = false

        fun update(data: FloatArray) {
            // Grows only; a smaller update reuses the buffer.
            if (data.size > buffer.capacity()) buffer = allocate(data.size)
            buffer.clear()
            buffer.put(data).position(0)
            // clear set the limit to capacity, so it is cut back to the floats just written.
            buffer.limit(data.size)
            size = data.size
            // Makes the next buffered enable upload again.
            uploaded = false
        }

        fun enable(useIndex: Boolean) {
            GLES20.glEnableVertexAttribArray(location)
            if (useIndex) {
                // GL never hands out buffer name 0, so 0 marks a buffer not made yet or released.
                if (bufferId == 0) {
                    val ids = IntArray(1)
                    GLES20.glGenBuffers(1, ids, 0)
                    bufferId = ids[0]
                    uploaded = false
                }
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId)
                if (!uploaded) {
                    // size * 4 bytes, four bytes per float.
                    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, size * 4, buffer, GLES20.GL_DYNAMIC_DRAW)
                    uploaded = true
                }
                // Offset 0 into the bound buffer, captured by this call, so the buffer may be
                // unbound right after.
                GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, 0)
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
            } else {
                buffer.position(0)
                // Client pointer: GL reads this buffer at draw time, so it must not change before
                // draw.
                GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer)
            }
        }

        fun release() {
            if (bufferId != 0) {
                // Needs the context that made the buffer to be current.
                GLES20.glDeleteBuffers(1, intArrayOf(bufferId), 0)
                bufferId = 0
            }
            uploaded = false
        }

        private fun allocate(floats: Int): FloatBuffer =
            ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }

    companion object {
        /**
         * The whole viewport as a strip: top-left, bottom-left, top-right, bottom-right (the
         * order of [ly.img.android.pesdk.backend.model.chunk.MultiRect.getEdges]).
         */
        @JvmField
        val FILL_VIEWPORT_VERTICES_DATA = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

        /** Texture coordinates that sample each vertex where it lies in the viewport. */
        @JvmStatic
        fun defaultTextureCoords(vertices: FloatArray) = FloatArray(vertices.size) { (vertices[it] + 1f) / 2f }

        /**
         * Turns x, y pairs in image pixels (y down) in place into texture coordinates of a
         * texture showing [region]: x to 0..1 from left to right, y to 1..0 from top to bottom.
         */
        @JvmStatic
        fun normalizeToTextureCords(data: FloatArray, region: RectF) {
            // Only whole pairs: size 8 gives i = 0, 2, 4, 6, and an odd trailing float is left as
            // it is.
            for (i in 0 until data.size - 1 step 2) {
                data[i] = (data[i] - region.left) / region.width()
                // Flips y: the image top (y = region.top) becomes t = 1, since texture row 0 is
                // the bottom.
                data[i + 1] = 1f - (data[i + 1] - region.top) / region.height()
            }
        }

        /**
         * Turns x, y pairs in image pixels (y down) in place into device coordinates of a
         * viewport showing [region]: x to -1..1 from left to right, y to 1..-1 from top to bottom.
         */
        @JvmStatic
        fun normalizeToVertexCords(data: FloatArray, region: RectF) {
            for (i in 0 until data.size - 1 step 2) {
                // Region (0, 0, 100, 100) turns point (25, 75) into (-0.5, -0.5).
                data[i] = 2f * (data[i] - region.left) / region.width() - 1f
                data[i + 1] = 1f - 2f * (data[i + 1] - region.top) / region.height()
            }
        }
    }
}
