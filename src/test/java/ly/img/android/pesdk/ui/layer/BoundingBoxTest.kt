package ly.img.android.pesdk.ui.layer

import kotlin.math.max
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.layer.AdjustableBoundingBoxUIElement.Companion.ELEMENT_ADJUST
import ly.img.android.pesdk.ui.layer.BoundingBoxUIElement.Companion.ELEMENT_BOTTOM_LEFT
import ly.img.android.pesdk.ui.layer.BoundingBoxUIElement.Companion.ELEMENT_BOTTOM_RIGHT
import ly.img.android.pesdk.ui.layer.BoundingBoxUIElement.Companion.ELEMENT_TOP_LEFT
import ly.img.android.pesdk.ui.layer.BoundingBoxUIElement.Companion.ELEMENT_TOP_RIGHT
import ly.img.android.pesdk.ui.layer.ScaleBackgroundBoundingBoxUIElement.Companion.ELEMENT_ADJUST_BACKGROUND
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class BoundingBoxTest {
    private val context = RuntimeEnvironment.getApplication()

    init {
        StateHandler(context) // starts the SDK with this test's context (and its density)
    }

    @Test
    fun frameLaysOutAndAnswersTouchesAtDensity1() = checkFrame()

    /**
     * xxhdpi gives a density of 3, so the same checks run with every dp value tripled.
     */
    @Config(qualifiers = "xxhdpi")
    @Test
    fun frameLaysOutAndAnswersTouchesAtDensity3() = checkFrame()

    /** A 200x100 frame centred at (300, 200): world size, corners, lines, adjust bars, touches. */
    private fun checkFrame() {
        val d = context.resources.displayMetrics.density
        val box = AdjustableBoundingBoxUIElement().apply { setSize(200f, 100f); x = 300f; y = 200f }
        // 16 dp are added to each dimension; at density 1 the frame is 216 x 116.
        val w = 200f + 16 * d
        // The height has a floor of 38 dp: at density 3 it is max(100, 114) + 48 = 162.
        val h = max(100f, 38 * d) + 16 * d
        assertEquals(w, box.worldWidth, 1e-3f)
        assertEquals(h, box.worldHeight, 1e-3f)

        // Each corner is a 14 dp square at the matching corner of the frame.
        val e = 14 * d
        val g = 19 * d // corner and gap
        val corners = listOf(
            floatArrayOf(0f, 0f, e, e), floatArrayOf(w - e, 0f, w, e),
            floatArrayOf(0f, h - e, e, h), floatArrayOf(w - e, h - e, w, h)
        )
        // Elements 0 to 3 are the corners in the order top left, top right, bottom left, bottom
        // right.
        corners.forEachIndexed { i, expected ->
            val bounds = box.elements[i].obtainLocalBounds()
            assertArrayEquals(expected, floatArrayOf(bounds.left, bounds.top, bounds.right, bounds.bottom), 1e-3f)
            // The bounds are pooled and must go back after use.
            bounds.recycle()
        }
        // Each line runs from its start to its end: top, bottom, left, right (drawn upwards).
        val lines = listOf(
            floatArrayOf(g, 0f, w - g, 0f), floatArrayOf(g, h, w - g, h),
            floatArrayOf(0f, g, 0f, h - g), floatArrayOf(w, h - g, w, g),
            // adjust bars, 28 dp, centred on the sides, half their 2 dp frame line (1 dp) to the right
            floatArrayOf(d, h / 2 - 14 * d, d, h / 2 + 14 * d), floatArrayOf(w + d, h / 2 - 14 * d, w + d, h / 2 + 14 * d)
        )
        lines.forEachIndexed { i, expected ->
            val line = box.elements[4 + i]
            // Maps the two ends of the line, (0, 0) and (width, 0), through its transform into
            // frame coordinates.
            val ends = floatArrayOf(0f, 0f, line.width, 0f).also { line.localTransformation.mapPoints(it) }
            assertArrayEquals(expected, ends, 1e-3f)
        }

        val left = 300 - w / 2
        val top = 200 - h / 2
        // Both offsets are under 14 dp, so each touch lies inside a corner square.
        val t = 6 * d
        val u = 8 * d // 10 dp from the corner
        assertEquals(ELEMENT_TOP_LEFT, box.getTouchedElement(left + t, top + u)?.id)
        assertEquals(ELEMENT_TOP_RIGHT, box.getTouchedElement(left + w - t, top + u)?.id)
        assertEquals(ELEMENT_BOTTOM_LEFT, box.getTouchedElement(left + t, top + h - u)?.id)
        assertEquals(ELEMENT_BOTTOM_RIGHT, box.getTouchedElement(left + w - t, top + h - u)?.id)
        // A touch on the middle of the top or bottom line hits nothing; the lines do not answer
        // touches.
        assertNull(box.getTouchedElement(300f, top))
        assertNull(box.getTouchedElement(300f, top + h))
        // The left adjust bar sits 1 dp right of the left edge and is centred at y 200.
        assertEquals(ELEMENT_ADJUST, box.getTouchedElement(left + d, 200f)?.id)
    }

    @Test
    fun touchesFollowARotatedFrameAndThumbsOnlyWhenEnabled() {
        val box = BoundingBoxUIElement().apply { setSize(400f, 100f); x = 300f; y = 200f; rotation = 90f }
        // w and h are half of the world width and height.
        val w = box.worldWidth / 2
        val h = box.worldHeight / 2
        // Turned by 90 degrees clockwise about its centre, (dx, dy) from the centre goes to (-dy, dx).
        assertEquals(ELEMENT_TOP_LEFT, box.getTouchedElement(300 + h, 200 - w)?.id)
        assertEquals(ELEMENT_TOP_RIGHT, box.getTouchedElement(300 + h, 200 + w)?.id)
        assertEquals(ELEMENT_BOTTOM_RIGHT, box.getTouchedElement(300 - h, 200 + w)?.id)
        assertEquals(ELEMENT_BOTTOM_LEFT, box.getTouchedElement(300 - h, 200 - w)?.id)
        // The spot of the top-left corner before turning lies outside the turned frame.
        assertNull(box.getTouchedElement(300 - w, 200 - h))

        val scale = ScaleBackgroundBoundingBoxUIElement(android.R.drawable.ic_delete)
            .apply { setSize(200f, 100f); x = 300f; y = 200f }
        // The thumbs sit 28 dp (the minimum, more than 0.1 x 200) above and below the frame; the
        // lower one is turned by 180 degrees. Touches 8 px into each thumb.
        val above = 200 - scale.worldHeight / 2 - 28 - 8
        val below = 200 + scale.worldHeight / 2 + 28 + 8
        // The thumbs are off by default, so the same touch finds nothing.
        assertNull(scale.getTouchedElement(292f, above))
        scale.enableBackgroundAdjustThumbs = true
        assertEquals(ELEMENT_ADJUST_BACKGROUND, scale.getTouchedElement(292f, above)?.id)
        assertEquals(ELEMENT_ADJUST_BACKGROUND, scale.getTouchedElement(308f, below)?.id)
        scale.enableBackgroundAdjustThumbs = false
        // Turning the thumbs off again removes their touch area.
        assertNull(scale.getTouchedElement(308f, below))
    }
}
