/*
 * Read-only view of a request: output size, source region, region in texture coordinates,
 * transformation, combined sample and preview flag.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation

interface Requested : Recyclable {
    val width: Int
    val height: Int

    val region: MultiRect
    val inTextureRegion: MultiRect

    val transformation: Transformation

    val sourceSample: Float

    val isPreviewMode: Boolean
}
