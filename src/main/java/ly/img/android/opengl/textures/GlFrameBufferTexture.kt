package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.max
import kotlin.math.roundToInt
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw

/**
 * A texture with a frame buffer: drawing between [startRecord] and [stopRecord] goes into it.
 * Its storage is RGBA 8 bit of [textureWidth] x [textureHeight], premultiplied, row 0 = bottom.
 */
class GlFrameBufferTexture @JvmOverloads constructor(width: Int = 0, height: Int = 0) : GlTexture() {

    /**
     * 0 means the frame buffer has not been made yet; prepare makes it once.
     */
    private var frameBuffer = 0
    /**
     * -1 never equals a size, so the first prepare always allocates storage, even for 0 x 0 (which
     * becomes 1 x 1).
     */
    private var storageWidth = -1
    private var storageHeight = -1
    /**
     * Only one level is kept: a second startRecord on this texture before stopRecord overwrites
     * the saved state.
     */
    private val savedViewport = IntArray(4)
    private val savedFrameBuffer = IntArray(1)

    /** Sets the viewport to this texture's size while its frame buffer is bound by hand. */
    val glViewport = GlViewport()

    init {
        textureWidth = width
        textureHeight = height
    }

    /** The GL name of the frame buffer, made with the texture on first use. */
    val frameBufferId: Int
        get() {
            // prepare first, so the returned name exists and has the texture attached.
            prepare()
            return frameBuffer
        }

    /** Sets the size; the storage follows at the next use (its content is then undefined). */
    fun changeSize(width: Int, height: Int) {
        textureWidth = width
        textureHeight = height
    }

    /** Makes texture, storage and frame buffer as needed. */
    private fun prepare() {
        val handle = textureHandle
        // Storage is only re-specified when the size changed; its content is then undefined.
        if (storageWidth != textureWidth || storageHeight != textureHeight) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle)
            // A frame buffer needs some storage, so an empty texture gets one pixel.
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, max(1, textureWidth), max(1, textureHeight),
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            )
            storageWidth = textureWidth
            storageHeight = textureHeight
        }
        // The attachment refers to the texture name, so it survives later glTexImage2D calls that
        // resize the storage.
        if (frameBuffer == 0) {
            val ids = IntArray(1)
            GLES20.glGenFramebuffers(1, ids, 0)
            frameBuffer = ids[0]
            val previous = IntArray(1)
            // The current binding is kept and restored, so prepare can run in the middle of
            // drawing into another frame buffer.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, handle, 0)
            val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
            // The binding is restored before the check, so a failed check leaves the caller's
            // binding as it was.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0])
            check(status == GLES20.GL_FRAMEBUFFER_COMPLETE) { "Frame buffer incomplete: 0x${Integer.toHexString(status)}" }
        }
    }

    override fun bindTexture(uniformLocation: Int, unit: Int) {
        // Storage must exist before sampling, or the texture is incomplete.
        prepare()
        super.bindTexture(uniformLocation, unit)
    }

    /**
     * Binds the frame buffer and sets the viewport to its size, keeping the previous binding and
     * viewport for [stopRecord]. With [clear] it is first filled with [clearColor] (ARGB).
     */
    fun startRecord(clear: Boolean, clearColor: Int) {
        prepare()
        // Both values are saved before anything changes them; stopRecord puts them back.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, savedFrameBuffer, 0)
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
        // The viewport uses the real size, so a 0 x 0 texture gets a 0 x 0 viewport and nothing is
        // drawn.
        GLES20.glViewport(0, 0, textureWidth, textureHeight)
        if (clear) {
            // clearColor is ARGB; 0 clears to transparent black.
            GLES20.glClearColor(
                Color.red(clearColor) / 255f, Color.green(clearColor) / 255f,
                Color.blue(clearColor) / 255f, Color.alpha(clearColor) / 255f
            )
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }
    }

    /** Restores the frame buffer binding and viewport from before [startRecord]. */
    fun stopRecord() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, savedFrameBuffer[0])
        GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3])
    }

    /** Makes this a copy of [texture] at its size. */
    fun copyFrom(texture: GlTexture) = copyFrom(texture, texture.width, texture.height)

    /** Makes this a copy of [texture] scaled to [width] x [height]. */
    fun copyFrom(texture: GlTexture, width: Int, height: Int) {
        // The size is set first; drawTexture then clears the storage and draws at the new size.
        changeSize(width, height)
        drawTexture(texture, fullShape)
    }

    /**
     * Fills this texture (at its size, or [rect]'s size if it has none) with the part [rect] of
     * [texture], taken as an image of [width] x [height] pixels (y down).
     */
    fun copyChunkOf(texture: GlTexture, rect: RectF, width: Int, height: Int) {
        // A set size wins; rect's size is only used when width or height is 0 or below.
        if (textureWidth <= 0 || textureHeight <= 0) changeSize(rect.width().roundToInt(), rect.height().roundToInt())
        val shape = chunkShape
        shape.setTexture(rect, width, height)
        drawTexture(texture, shape)
    }

    private fun drawTexture(texture: GlTexture, shape: GlRect) {
        val program = shapeDrawProgram
        // The clear to transparent black leaves every pixel the shape does not cover at 0.
        startRecord(true, 0)
        try {
            // finally restores the binding and viewport even when drawing throws.
            shape.drawWith(program) { it.setUniformImage(texture) }
        } finally {
            stopRecord()
        }
    }

    /**
     * Reads the [width] x [height] pixels at ([x], [y]) (GL rows, 0 = bottom) into [raw]; pixels
     * outside the texture read as 0.
     */
    fun copyToRaw(raw: GlRawBitmap, x: Int, y: Int, width: Int, height: Int) {
        prepare()
        val previous = IntArray(1)
        // The caller's frame buffer binding is kept and put back after the read.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previous, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
        // The texture size is passed so pixels outside it read as 0.
        raw.readFromBoundFrameBuffer(x, y, width, height, textureWidth, textureHeight)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previous[0])
    }

    /** Reads the whole texture. */
    fun copyToRaw(): GlRawBitmap = GlRawBitmap(textureWidth, textureHeight).also {
        copyToRaw(it, 0, 0, textureWidth, textureHeight)
    }

    /** Reads the whole texture into a new ARGB_8888 bitmap (top row first, un-premultiplied). */
    fun copyToBitmap(): Bitmap {
        // Bitmap.createBitmap throws for a width or height of 0, so an empty texture cannot be
        // read this way.
        val colors = IntArray(textureWidth * textureHeight)
        copyToRaw().copyToBitmapBuffer(colors)
        return Bitmap.createBitmap(colors, textureWidth, textureHeight, Bitmap.Config.ARGB_8888)
    }

    override fun onRelease() {
        if (frameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, intArrayOf(frameBuffer), 0)
            frameBuffer = 0
        }
        // Reset so the next prepare allocates storage for the new texture name made after release.
        storageWidth = -1
        storageHeight = -1
        // The frame buffer is deleted before super deletes the texture attached to it.
        super.onRelease()
    }

    /** Sets the viewport to (0, 0, width, height) and restores the previous one. */
    class GlViewport {
        private val saved = IntArray(4)

        fun enable(width: Int, height: Int) {
            // Only one saved viewport: enable twice before disable loses the first one.
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, saved, 0)
            GLES20.glViewport(0, 0, width, height)
        }

        fun disable() {
            GLES20.glViewport(saved[0], saved[1], saved[2], saved[3])
        }
    }

    companion object {
        private const val TEMP_TEXTURE_COUNT = 4

        private val shapeDrawProgram by GlObject.GlContextBound { GlProgramShapeDraw() }
        private val fullShape by GlObject.GlContextBound { GlRect() }
        private val chunkShape by GlObject.GlContextBound { GlRect() }
        /**
         * Shared by every caller of tempFrameBufferTexture.
         */
        private val tempTextures by GlObject.GlContextBound { Array(TEMP_TEXTURE_COUNT) { GlFrameBufferTexture() } }
        private var tempIndex = 0

        /**
         * A scratch texture of [width] x [height] for the current frame. The textures go round:
         * one stays as it is until [TEMP_TEXTURE_COUNT] more were taken.
         */
        @JvmStatic
        fun tempFrameBufferTexture(width: Int, height: Int): GlFrameBufferTexture {
            val texture = tempTextures[tempIndex]
            // Round robin: with 4 textures, the fifth call returns the same texture as the first.
            tempIndex = (tempIndex + 1) % TEMP_TEXTURE_COUNT
            // Only the size is set. The content is undefined after a size change and left over
            // otherwise, so callers should clear it (startRecord(true, …)).
            texture.changeSize(width, height)
            return texture
        }
    }
}
