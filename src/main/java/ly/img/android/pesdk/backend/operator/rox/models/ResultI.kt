/*
 * Writer side of a step result: the producer stores a Bitmap or GL texture and sets flags, then
 * hands readers the SourceResultI view.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Recyclable

interface ResultI : Recyclable {
    var isDirtySource: Boolean
    var isComplete: Boolean

    val byteSize: Int

    fun setResult(result: Bitmap): ResultI
    fun setResult(result: GlTexture): ResultI
    fun asSourceResult(): SourceResultI
    fun hasResult(): Boolean
}
