/*
 * Describes one pooled render request: a source region, a sampling factor, a transformation and a
 * preview flag. A caller builds it through the chained RequestI setters, and readers consume it
 * through Requested. The combined sample multiplies the request's own value with the sample
 * inherited from the request it depends on, so sampling accumulates along a chain of steps. Every
 * change to the region or to the sampling recomputes inTextureRegion, which keeps it in step with
 * width and height.
 */
package ly.img.android.pesdk.backend.operator.rox.models

import android.graphics.Matrix
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import kotlin.math.roundToInt

class Request private constructor() : RequestI, Requested {
    override var alsoRecyclable: Recyclable? = null
    override var isPreviewMode = true
        private set
    private var preStepSourceSample = 1f
    override val transformation: Transformation = Transformation.permanent()

    override var region: MultiRect = MultiRect.permanent()

    /**
     * Output size in sampled pixels, rounded to the nearest integer: a region 1000 wide at
     * combined sample 2 gives 500.
     */
    override val width: Int
        get() = (region.width / sourceSample).roundToInt()
    override val height: Int
        get() = (region.height / sourceSample).roundToInt()


    // Own sample combined with the sample inherited from the previous step.
    override var sourceSample: Float
        get() {
            return sampleValue * preStepSourceSample
        }
        set(value) {
            // Only the own part is stored here; the inherited part changes only in set and
            // onRecycle.
            sampleValue = value
            updateInTextureRegion()
        }
    private var sampleValue = 1f
    override val inTextureRegion = MultiRect.permanent()

    /**
     * Puts a new instance into the same start state as a recycled one: not in preview mode, both
     * sample parts 1, transformation and region reset.
     */
    init {
        onRecycle()
    }

    override fun onRecycle() {
        isPreviewMode = false
        sourceSample = 1f
        preStepSourceSample = 1f
        transformation.reset()
        region.reset()
        updateInTextureRegion()
    }

    override fun setRegion(x: Float, y: Float, width: Float, height: Float): RequestI {
        region.set(x, y, width, height)
        updateInTextureRegion()
        return this
    }

    override fun setRegion(rect: MultiRect): RequestI {
        region.set(rect)
        updateInTextureRegion()
        return this
    }


    /**
     * The sampling is applied before the margin, so offset counts sampled pixels: offset 2 at
     * combined sample 3 adds a margin of 6 region units.
     */
    override fun setRegion(x: Float, y: Float, width: Float, height: Float, sourceSample: Float, offset: Int): RequestI {
        setSourceSampling(sourceSample)
        region.set(x, y, width, height)
        region.addMargin(offset * this.sourceSample)
        updateInTextureRegion()
        return this
    }

    override fun setRegion(rect: MultiRect, sourceSample: Float, offset: Int): RequestI {
        setSourceSampling(sourceSample)
        region.set(rect)
        region.addMargin(offset * this.sourceSample)
        updateInTextureRegion()
        return this
    }

    /**
     * Divides the region by the ratio of region size to rounded output size on each axis, which
     * gives the region in sampled texture coordinates. For example, left 100, width 1000 and
     * output width 500 give sampleX 2 and left 50. Using the rounded size instead of sourceSample
     * keeps right minus left equal to width.
     */
    private fun updateInTextureRegion() {
        val sampleX = region.width / width
        val sampleY = region.height / height

        inTextureRegion.top = region.top / sampleY
        inTextureRegion.left = region.left / sampleX
        inTextureRegion.right = region.right / sampleX
        inTextureRegion.bottom = region.bottom / sampleY
    }


    override fun concatTransformation(matrix: Transformation): RequestI {
        transformation.postConcat(matrix)
        return this
    }

    override fun setTransformation(matrix: Transformation): RequestI {
        transformation.set(matrix)
        return this
    }

    override fun setIsPreviewMode(previewMode: Boolean): RequestI {
        isPreviewMode = previewMode
        return this
    }

    override fun setSourceScale(sourceResize: Float): RequestI {
        sourceSample = 1f / sourceResize
        return this
    }

    override fun setSourceSampling(sourceSample: Float): RequestI {
        this.sourceSample = sourceSample
        return this
    }

    override fun asRequested(): Requested = this

    override fun recycle() {
        recycle(this)
    }

    /**
     * The inherited sample is compared within 0.0001, and the own sampling value is not compared,
     * so requests that differ only in that value are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Request

        if (region != other.region) return false
        if (isPreviewMode != other.isPreviewMode) return false
        if (transformation != other.transformation) return false
        if (Math.abs(preStepSourceSample - other.preStepSourceSample) > 0.0001f) return false
        return true
    }

    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + preStepSourceSample.hashCode()
        result = 31 * result + region.hashCode()
        result = 31 * result + transformation.hashCode()
        result = 31 * result + isPreviewMode.hashCode()
        return result
    }

    /**
     * Makes this request depend on the previous step's request. That request's combined
     * sourceSample becomes the inherited sample here, while the own value is kept: a previous
     * combined 2 and an own 1.5 give 3.
     */
    fun set(request: Requested) {
        region.set(request.region)
        isPreviewMode = request.isPreviewMode
        transformation.set(request.transformation)

        preStepSourceSample = request.sourceSample
        updateInTextureRegion()
    }

    override fun toString(): String {
        return "Request(" +
                "preStepSourceSample=$preStepSourceSample" +
                ", region=$region" +
                ", isPreviewMode=$isPreviewMode" +
                ", inTextureRegion=$inTextureRegion" +
                ", transformation=$transformation" +
                ", )"
    }


    /**
     * generateSourceRequest takes an instance from this pool and chains it to the given request
     * through set.
     */
    companion object : Recycler<Request>(1000, { Request() }) {
        fun generateSourceRequest(dependOn: Requested): Request {
            return obtain().also {
                it.set(dependOn)
            }
        }
    }
}
