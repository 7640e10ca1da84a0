package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

/**
 * A pooled [Matrix]. [obtain] takes an identity matrix from the pool, [permanent] makes one that is
 * never recycled. Two transformations are equal when their values are.
 */
class Transformation private constructor() : Matrix(), Recyclable {
    /**
     * Link used when a RecyclerMark chains this matrix, so recycling the mark also recycles it.
     */
    override var alsoRecyclable: Recyclable? = null

    /** The scale of this matrix: the mean factor by which it scales lengths. */
    val scale: Float
        get() = mapRadius(1f)

    /** Obtains the inverse of this matrix and chains it to [mark]. */
    fun obtainInvertedIn(mark: RecyclerMark): Transformation = obtain().also {
        // A matrix that cannot be inverted leaves the obtained one as identity, because
        // Matrix.invert ignores its target in that case.
        invert(it)
        mark.add(it)
    }

    override fun recycle() {
        recycle(this)
    }

    override fun onRecycle() {
        // Pooled matrices are reset, so obtain always gives an identity matrix.
        reset()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares against any Matrix by its nine values, not only against other Transformation
        // objects.
        if (other !is Matrix) return false
        val a = FloatArray(9)
        val b = FloatArray(9)
        getValues(a)
        other.getValues(b)
        for (i in 0 until 9) {
            if (a[i] != b[i]) return false
        }
        return true
    }

    override fun hashCode(): Int {
        val values = FloatArray(9)
        getValues(values)
        var result = 1
        // Adding 0 turns -0 into 0, which equals compares as equal.
        for (v in values) result = 31 * result + (v + 0f).hashCode()
        return result
    }

    companion object : Recycler<Transformation>(1000, { Transformation() }) {
        /** A new transformation outside the pool, for fields that keep it. */
        fun permanent() = Transformation()
    }
}
