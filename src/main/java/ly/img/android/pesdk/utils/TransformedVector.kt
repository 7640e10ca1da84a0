package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A pooled point known in two spaces: a source space and a destination space, joined by a
 * source-to-destination transformation. Setting the destination position gives the source
 * position (source = transformation⁻¹ · destination).
 */
class TransformedVector private constructor() : Recyclable {
    override var alsoRecyclable: Recyclable? = null

    /**
     * Holds the inverse, so a destination change costs one mapping and no inversion.
     */
    private val destinationToSource = Transformation.permanent()
    private val point = FloatArray(2)
    private var destinationX = 0f
    private var destinationY = 0f

    var sourcePositionX = 0f
        private set
    var sourcePositionY = 0f
        private set

    /** Sets the source-to-destination transformation. */
    fun updateTransformation(transformation: Transformation) {
        // Inverted once here. The source is then recomputed, so it matches the new transformation
        // without setting the destination again.
        transformation.invert(destinationToSource)
        updateSource()
    }

    /** Sets the position in destination space. */
    fun setDestination(x: Float, y: Float) {
        destinationX = x
        destinationY = y
        updateSource()
    }

    /** Sets the position in destination space (the same as [setDestination]). */
    fun setDestinationPosition(x: Float, y: Float) {
        setDestination(x, y)
    }

    /**
     * point is reused rather than allocated on each update. With a 2x scale, destination (10, 4)
     * gives source (5, 2).
     */
    private fun updateSource() {
        point[0] = destinationX
        point[1] = destinationY
        destinationToSource.mapPoints(point)
        sourcePositionX = point[0]
        sourcePositionY = point[1]
    }

    override fun recycle() {
        recycle(this)
    }

    /**
     * After recycling, both positions read 0, 0 and the inverse is reset.
     */
    override fun onRecycle() {
        destinationToSource.reset()
        destinationX = 0f
        destinationY = 0f
        sourcePositionX = 0f
        sourcePositionY = 0f
    }

    companion object : Recycler<TransformedVector>(100, { TransformedVector() })
}
