/*
 * Reader side of a step result: it exposes which form was stored and converts that form into a
 * Bitmap or GL texture when asked.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable

interface SourceResultI : Recyclable {
    enum class Type {
        None,
        Bitmap,
        GlTexture
    }

    val nativeType: Type
    val byteSize: Int

    val isDirtySource: Boolean
    val isComplete: Boolean

    fun asBitmap(): Bitmap
    fun asGlTexture(): GlTexture
}
