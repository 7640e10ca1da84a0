package ly.img.android.pesdk.utils

import android.content.res.Resources
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.backend.model.chunk.Transformation
import kotlin.math.hypot

/**
 * A touch event as the layers get it: a [MotionEvent] whose positions are mapped by a
 * screen-to-image transformation, plus the state of its gesture.
 *
 * Built with [obtain] for each event of a touch stream, in order. A checkpoint (down, or a
 * pointer going down or up) stores the centre of the pointers; [obtainTransformDifference] is the
 * movement of that centre since the last checkpoint. The event is pooled: [recycle] it after use.
 */
class TransformedMotionEvent private constructor() : Recyclable {
    override var alsoRecyclable: Recyclable? = null

    private var event: MotionEvent? = null
    private val transformation = Transformation.permanent()
    private var checkpointX = 0f
    private var checkpointY = 0f
    /**
     * Decided once in obtain and copied to the screen event.
     */
    private var clicked = false

    /** True if this event starts a new baseline: a down, or a pointer going down or up. */
    var isCheckpoint = false
        private set

    /** The same event in screen coordinates, pooled: recycle it after use. */
    val screenEvent: TransformedMotionEvent
        get() = pool.obtain().also {
            // A copy of the MotionEvent, so each of the two events recycles only its own. No
            // transformation is copied, which keeps this event in screen coordinates.
            it.event = MotionEvent.obtain(event)
            it.checkpointX = checkpointX
            it.checkpointY = checkpointY
            it.isCheckpoint = isCheckpoint
            it.clicked = clicked
        }

    /** True if the gesture ended here as a click: an up within 150 ms and under 20 dp of movement. */
    fun hasClicked(): Boolean = clicked

    /** The position [x, y] of the pointer at [index]. */
    fun getPosition(index: Int): FloatArray {
        // Throws after recycle, when event is null.
        val e = event!!
        return floatArrayOf(e.getX(index), e.getY(index)).also { transformation.mapPoints(it) }
    }

    /** The movement of the pointer centre since the last checkpoint, pooled: recycle it after use. */
    fun obtainTransformDifference(): TransformDiff {
        // Both the centre and the checkpoint are mapped, so a translation cancels out. With a 2x
        // scale, a 10 px screen move gives 20.
        val centre = centreOf(event!!)
        val points = floatArrayOf(centre[0], centre[1], checkpointX, checkpointY)
        transformation.mapPoints(points)
        return TransformDiff.obtain().also {
            it.xDiff = points[0] - points[2]
            it.yDiff = points[1] - points[3]
        }
    }

    override fun recycle() {
        pool.recycle(this)
    }

    /**
     * Frees the MotionEvent copy so a pooled instance holds no event.
     */
    override fun onRecycle() {
        event?.recycle()
        event = null
        transformation.reset()
        isCheckpoint = false
        clicked = false
    }

    /** A pooled x, y difference. */
    class TransformDiff private constructor() : Recyclable {
        override var alsoRecyclable: Recyclable? = null

        var xDiff = 0f
            internal set
        var yDiff = 0f
            internal set

        override fun recycle() {
            recycle(this)
        }

        override fun onRecycle() {
            xDiff = 0f
            yDiff = 0f
        }

        companion object : Recycler<TransformDiff>(16, { TransformDiff() })
    }

    companion object {
        private const val CLICK_TIME_IN_MS = 150L
        private const val CLICK_DISTANCE_IN_DP = 20f

        private val pool = Recycler(16) { TransformedMotionEvent() }

        // Pointer centre at the last checkpoint of the touch stream, in screen px.
        private var lastCheckpointX = 0f
        private var lastCheckpointY = 0f

        /**
         * Builds the event for [event] (which is copied; the caller keeps it) with the
         * [screenToImage] transformation. Events of a touch stream must be obtained in order.
         */
        @JvmStatic
        fun obtain(event: MotionEvent, screenToImage: Transformation): TransformedMotionEvent {
            val centre = centreOf(event)
            val action = event.actionMasked
            // A pointer going down or up moves the centre at once. Without a new baseline, the
            // difference would jump by that amount.
            val isCheckpoint = action == MotionEvent.ACTION_DOWN ||
                action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP
            if (isCheckpoint) {
                lastCheckpointX = centre[0]
                lastCheckpointY = centre[1]
            }
            // The distance is in px; 20 dp at density 3 is 60 px.
            val density = Resources.getSystem().displayMetrics.density
            // The time runs from the first finger's down, but the distance is measured from the
            // last checkpoint.
            val clicked = action == MotionEvent.ACTION_UP &&
                event.eventTime - event.downTime < CLICK_TIME_IN_MS &&
                hypot(centre[0] - lastCheckpointX, centre[1] - lastCheckpointY) < CLICK_DISTANCE_IN_DP * density

            return pool.obtain().also {
                it.event = MotionEvent.obtain(event)
                it.transformation.set(screenToImage)
                it.checkpointX = lastCheckpointX
                it.checkpointY = lastCheckpointY
                it.isCheckpoint = isCheckpoint
                it.clicked = clicked
            }
        }

        /** The centre of the pointers in screen px, leaving out a pointer that goes up. */
        private fun centreOf(event: MotionEvent): FloatArray {
            // A lifting pointer is still in its event, so it is skipped. The centre then matches
            // the following moves.
            val skip = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
            var x = 0f
            var y = 0f
            var count = 0
            for (i in 0 until event.pointerCount) {
                if (i == skip) continue
                x += event.getX(i)
                y += event.getY(i)
                count++
            }
            // Pointers at (0, 0) and (100, 50) give (50, 25).
            return floatArrayOf(x / count, y / count)
        }
    }
}
