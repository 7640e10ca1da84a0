package ly.img.android.opengl.textures

import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlObject
import kotlin.math.min

/**
 * A GL texture. Its GL name is made on first use on the GL thread; [releaseGlContext] deletes it.
 * Images are stored the GL way: row 0 is the bottom row (except bitmaps uploaded as they are, see
 * [GlImageTexture]).
 *
 * @param textureType the GL target, GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES.
 */
abstract class GlTexture @JvmOverloads constructor(val textureType: Int = GLES20.GL_TEXTURE_2D) : GlObject() {

    /**
     * 0 means no GL name yet; glGenTextures never returns 0.
     */
    private var handle = 0
    private var filter = GLES20.GL_LINEAR
    private var wrap = GLES20.GL_CLAMP_TO_EDGE

    /** Width of the texture storage in pixels. */
    var textureWidth = 0
        protected set

    /** Height of the texture storage in pixels. */
    var textureHeight = 0
        protected set

    /** Width of the image in the texture. */
    val width: Int get() = textureWidth

    /** Height of the image in the texture. */
    val height: Int get() = textureHeight

    /** The GL name of the texture, made (with the filter and wrap set) on first use. */
    val textureHandle: Int
        get() {
            if (handle == 0) {
                val ids = IntArray(1)
                GLES20.glGenTextures(1, ids, 0)
                handle = ids[0]
                // Bound on its own target, so applyBehave and onTextureCreated act on this
                // texture.
                GLES20.glBindTexture(textureType, handle)
                applyBehave()
                onTextureCreated()
            }
            return handle
        }

    /** Called with the new texture bound, to set up its storage. */
    protected open fun onTextureCreated() {}

    /** Sets the min and mag filter (GL_LINEAR, GL_NEAREST). */
    fun setBehave(filter: Int) {
        setBehave(filter, wrap)
    }

    /** Sets the min and mag filter and the wrap mode of both axes (GL_CLAMP_TO_EDGE, GL_REPEAT). */
    fun setBehave(filter: Int, wrap: Int) {
        this.filter = filter
        this.wrap = wrap
        // Before the name exists only the values are kept; textureHandle applies them on creation.
        if (handle != 0) {
            GLES20.glBindTexture(textureType, handle)
            applyBehave()
        }
    }

    private fun applyBehave() {
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_MIN_FILTER, filter)
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_MAG_FILTER, filter)
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_S, wrap)
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_T, wrap)
    }

    /** Binds the texture to texture unit [unit] and sets the sampler uniform at [uniformLocation] to it. */
    open fun bindTexture(uniformLocation: Int, unit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        // textureHandle may create the name here; it is then bound on the unit just made active.
        GLES20.glBindTexture(textureType, textureHandle)
        GLES20.glUniform1i(uniformLocation, unit)
    }

    override fun onRelease() {
        if (handle != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(handle), 0)
            // Reset so the next use makes a new name, with the stored filter and wrap applied.
            handle = 0
        }
    }

    companion object {
        private fun getInteger(name: Int): Int {
            val value = IntArray(2)
            GLES20.glGetIntegerv(name, value, 0)
            return value[0]
        }

        /** GL_MAX_TEXTURE_SIZE of the current GL context. */
        @JvmStatic
        fun getMaxTextureSize(): Int = getInteger(GLES20.GL_MAX_TEXTURE_SIZE)

        /** The largest side a frame buffer texture can have in the current GL context. */
        @JvmStatic
        val maxFrameBufferSize: Int
            get() {
                // GL_MAX_VIEWPORT_DIMS writes two values, the largest viewport width and height.
                val viewportDims = IntArray(2)
                GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, viewportDims, 0)
                // A frame buffer texture must fit all three limits, so the smallest one applies.
                return min(
                    min(getMaxTextureSize(), getInteger(GLES20.GL_MAX_RENDERBUFFER_SIZE)),
                    min(viewportDims[0], viewportDims[1])
                )
            }
    }
}
