package ly.img.android.opengl.programs

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlShape
import ly.img.android.opengl.textures.GlTexture

/**
 * A GLSL program made of one vertex and one fragment shader. It is compiled and linked on first
 * use on the GL thread, with the vertex attributes at the fixed locations of [GlShape]
 * ([ATTRIBUTE_POSITION] = `a_position`, [ATTRIBUTE_TEXTURE_COORD] = `a_texCoord`,
 * [ATTRIBUTE_BACKGROUND_TEXTURE_COORD] = `a_backgroundTexCoord`).
 */
abstract class GlProgram(private val vertexShaderCode: String, private val fragmentShaderCode: String) : GlObject() {

    /**
     * 0 means not linked; GL never names a program 0.
     */
    private var handle = 0
    private val uniformLocations = HashMap<String, Int>()

    /** The GL name of the linked program, made on first use. */
    val programHandle: Int
        get() {
            // Linked lazily on the GL thread; after a release, the next use links again.
            if (handle == 0) handle = link()
            return handle
        }

    /** Makes this program the current one. */
    fun use() {
        GLES20.glUseProgram(programHandle)
    }

    /** The location of the uniform [name] (-1 if the program has none). */
    protected fun getUniform(name: String): Int =
        uniformLocations.getOrPut(name) { GLES20.glGetUniformLocation(programHandle, name) }

    /** Binds [texture] to texture unit [unit] and points the sampler uniform [name] to it. */
    protected fun setUniformTexture(name: String, texture: GlTexture, unit: Int = 0) {
        // Two textures in one draw need different units.
        texture.bindTexture(getUniform(name), unit)
    }

    /** Makes this program current and sets [texture] as its image (the sampler `u_image`). */
    open fun setUniformImage(texture: GlTexture) {
        // use comes first, since glUniform writes to the current program.
        use()
        setUniformTexture("u_image", texture)
    }

    /** Draws a quad over the whole current viewport with this program and its current uniforms. */
    fun blitToViewPort() {
        // One quad shared by all programs per GL context, made again after a context change.
        val shape = fullViewportShape
        shape.enable(this)
        shape.draw()
        shape.disable()
    }

    override fun onRelease() {
        if (handle != 0) {
            GLES20.glDeleteProgram(handle)
            handle = 0
        }
        // The cached locations belong to the deleted program, and a relinked one may differ.
        uniformLocations.clear()
    }

    private fun link(): Int {
        val vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        // Bindings take effect only at glLinkProgram, so they must come before it. Names the
        // shaders do not use are ignored.
        GLES20.glBindAttribLocation(program, ATTRIBUTE_POSITION, "a_position")
        GLES20.glBindAttribLocation(program, ATTRIBUTE_TEXTURE_COORD, "a_texCoord")
        GLES20.glBindAttribLocation(program, ATTRIBUTE_BACKGROUND_TEXTURE_COORD, "a_backgroundTexCoord")
        GLES20.glLinkProgram(program)
        // The shaders stay alive as long as the program holds them.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetProgramInfoLog(program)
            // Deleted on failure, so handle stays 0 and the next use tries to link again.
            GLES20.glDeleteProgram(program)
            throw IllegalStateException("GL program of ${javaClass.simpleName} does not link: $log")
        }
        return program
    }

    private fun compile(type: Int, code: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, code)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            val log = GLES20.glGetShaderInfoLog(shader)
            // The log is read before the delete frees the shader.
            GLES20.glDeleteShader(shader)
            throw IllegalStateException("GL shader of ${javaClass.simpleName} does not compile: $log")
        }
        return shader
    }

    companion object {
        /**
         * Bound by name in link, so each shader attribute gets the location GlShape enables.
         */
        const val ATTRIBUTE_POSITION = 0
        const val ATTRIBUTE_TEXTURE_COORD = 1
        const val ATTRIBUTE_BACKGROUND_TEXTURE_COORD = 2

        /** Passes the position through and hands the texture coordinate to the fragment shader. */
        const val VERTEX_SHADER_SIMPLE = """
attribute vec4 a_position;
attribute vec2 a_texCoord;
varying vec2 v_texCoord;
void main() {
    gl_Position = a_position;
    v_texCoord = a_texCoord;
}
"""

        /**
         * Private to the companion, so every program shares it.
         */
        private val fullViewportShape by GlObject.GlContextBound { GlShape(GlShape.FILL_VIEWPORT_VERTICES_DATA) }
    }
}
