/*
 * Builder side of a request: each setter changes the request and returns it, so calls can be
 * chained, and asRequested hands out the read-only Requested view.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Transformation

interface RequestI : Recyclable {
    fun setRegion(x: Float, y: Float, width: Float, height: Float): RequestI
    fun setRegion(rect: MultiRect): RequestI
    /**
     * The variants with an offset set the sampling first, then add offset times the combined
     * sample as a margin.
     */
    fun setRegion(x: Float, y: Float, width: Float, height: Float, sourceSample: Float, offset: Int): RequestI
    fun setRegion(rect: MultiRect, sourceSample: Float, offset: Int): RequestI

    fun asRequested(): Requested

    fun setSourceScale(sourceResize: Float): RequestI
    fun setSourceSampling(sourceSample: Float): RequestI
    fun setIsPreviewMode(previewMode: Boolean): RequestI

    fun setTransformation(matrix: Transformation): RequestI
    fun concatTransformation(matrix: Transformation): RequestI
}
