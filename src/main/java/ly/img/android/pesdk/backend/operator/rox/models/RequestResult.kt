/*
 * Holds the output of a step as either a Bitmap or a GL texture and records in nativeType which
 * form was set. It converts to the other form on demand and caches the conversion. Producers write
 * through ResultI, consumers read through SourceResultI, and the companion Recycler pools the
 * instances. Recycling recycles the held Bitmap and drops the texture reference.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import androidx.annotation.WorkerThread
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler

@Suppress("NOTHING_TO_INLINE")
class RequestResult private constructor() : Recyclable, ResultI, SourceResultI {
    override var alsoRecyclable: Recyclable? = null
    override var isDirtySource = true

    override var isComplete = true
        set(value) {
            field = value
        }
    private var glTexture: GlTexture? = null
    private var bitmap: Bitmap? = null

    override var nativeType = SourceResultI.Type.None
        private set

    /**
     * Counts only a held Bitmap, so a result that holds only a texture reports 0.
     */
    override val byteSize: Int
        get() = bitmap?.byteCount ?: 0

    override fun setResult(result: GlTexture): ResultI {
        this.glTexture = result
        this.nativeType = SourceResultI.Type.GlTexture
        return this
    }

    override fun setResult(result: Bitmap): ResultI {
        this.nativeType = SourceResultI.Type.Bitmap
        this.bitmap = result
        return this
    }

    /**
     * Bitmap.recycle frees the pixels for every holder of that Bitmap, including results that
     * received it through set.
     */
    override fun onRecycle() {
        nativeType = SourceResultI.Type.None
        bitmap?.recycle()
        bitmap = null
        glTexture = null
        isComplete = true
    }

    override fun asSourceResult(): SourceResultI {
        return this
    }

    /**
     * A framebuffer texture is read directly; any other texture is first copied into a new
     * framebuffer texture of the same size. The texture is then read back into a Bitmap, which is
     * cached. With neither form present, the method throws.
     */
    override fun asBitmap(): Bitmap {
        return bitmap ?: glTexture?.let {
            (it as? GlFrameBufferTexture)
                    ?: GlFrameBufferTexture(it.textureWidth, it.textureHeight).also { b ->
                        b.copyFrom(it)
                    }
        }?.copyToBitmap().also {
            bitmap = it
        } ?: throw RuntimeException("No result available")
    }

    /**
     * Wraps the held Bitmap in a new image texture and caches it, while nativeType keeps naming
     * the form that was originally set.
     */
    override fun asGlTexture(): GlTexture {
        return glTexture ?: let {
            val texture = GlImageTexture()
            texture.setBitmap(bitmap ?: throw RuntimeException("No result available"))
            this.glTexture = texture
            return texture;
        }
    }

    /**
     * Shares references rather than copying, so both results then hold the same Bitmap and
     * texture.
     */
    fun set(requestResult: RequestResult) {
        isComplete = requestResult.isComplete
        isDirtySource = requestResult.isDirtySource

        nativeType = requestResult.nativeType
        glTexture = requestResult.glTexture
        bitmap = requestResult.bitmap
    }

    @WorkerThread
    override fun recycle() {
        recycle(this)
    }

    companion object : Recycler<RequestResult>(30, { RequestResult() })

    /**
     * Decided by nativeType, while hasResult checks the held references.
     */
    fun isEmpty(): Boolean {
        return nativeType == SourceResultI.Type.None
    }

    override fun hasResult(): Boolean {
        return bitmap != null || glTexture != null
    }


    override fun hashCode(): Int {
        var result = bitmap?.hashCode() ?: 0
        result = 31 * result
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as RequestResult
        if (glTexture != other.glTexture) return false
        if (bitmap != other.bitmap) return false
        if (nativeType != other.nativeType) return false
        return true
    }

    /**
     * Reports to wastedObjectDetected any instance that is garbage-collected.
     */
    protected fun finalize() {
        wastedObjectDetected(this)
    }
}
