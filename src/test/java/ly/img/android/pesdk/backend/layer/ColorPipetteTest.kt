/*
 * Drives ColorPipetteUILayer with screen-space touches on a 200x100 PNG editor shown on a 500x400
 * stage, and checks where ColorPipetteState places the pipette and which colour it picks. Each
 * touch carries the inverse of the editor's world transformation, so the layer can map the screen
 * position into image space. The colour checks feed small pixel blocks to setPreview and read back
 * the colour, the preview bitmap, the smoothed colour and the outline paint. Both tests rely on
 * init having waited for the initial position and turned on edit mode.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ColorPipetteTest {
    private val handler = editorWithPng(200, 100)
    private val state = handler[ColorPipetteState::class.java]
    private val layer = ColorPipetteUILayer(handler)

    init {
        // The 200x100 image fills (0, 75, 500, 325) of the stage; the first image rect centres the pipette.
        handler.showOnStage(500, 400)
        // The image loads on real threads, so the initial position appears only after posted work
        // has run.
        waitUntil { state.hasInitialPosition() }
        state.isInEditMode = true
    }

    /**
     * Inverts the world transformation into a permanent Transformation and recycles the borrowed
     * one. It then wraps the raw event with that mapping for the layer and recycles both the
     * wrapper and the raw event afterwards.
     */
    private fun touch(action: Int, time: Long, x: Float, y: Float) {
        val screenToImage = Transformation.permanent()
        handler[EditorShowState::class.java].obtainWorldTransformation().apply { invert(screenToImage) }.recycle()
        val event = MotionEvent.obtain(0L, time, action, x, y, 0)
        TransformedMotionEvent.obtain(event, screenToImage).also { layer.onMotionEvent(it) }.recycle()
        event.recycle()
    }

    private fun assertPipetteAt(x: Float, y: Float) {
        assertEquals(x, state.positionX, 1e-3f)
        assertEquals(y, state.positionY, 1e-3f)
    }

    @Test
    fun dragAndTapMoveThePipetteAndThePreviewGivesItsColour() {
        assertPipetteAt(250f, 200f)
        touch(MotionEvent.ACTION_DOWN, 0, 250f, 200f)
        // The target is the start plus the drag, (250+40, 200+20) = (290, 220), and the pipette
        // moves halfway from (250, 200) toward it.
        touch(MotionEvent.ACTION_MOVE, 1000, 290f, 220f)
        assertPipetteAt(270f, 210f) // halfway to start + drag
        assertTrue(state.getAndRemoveColorDirtyFlag())
        assertTrue(layer.isUiInvalid)
        // The target lies far outside the image. The next step is halfway from (270, 210) to the
        // clamped (499, 75): (270+499)/2 = 384.5 and (210+75)/2 = 142.5.
        touch(MotionEvent.ACTION_MOVE, 2000, 1000f, -500f)
        assertPipetteAt(384.5f, 142.5f) // halfway to the clamped (499, 75)

        touch(MotionEvent.ACTION_DOWN, 0, 100f, 150f)
        // Released 50 ms later and only (4, 2) pixels away, this counts as a tap rather than a
        // drag.
        touch(MotionEvent.ACTION_UP, 50, 104f, 152f)
        assertPipetteAt(100f, 150f) // a tap jumps to where it went down

        // A 3x3 blue block with red at index 4, the centre pixel (1, 1), which is the pixel
        // takeColorFromPreview picks.
        val block = IntArray(9) { Color.BLUE }.apply { this[4] = Color.RED }
        state.setPreview(block, 3, 3)
        state.takeColorFromPreview()
        assertEquals(Color.RED, state.color)
        assertEquals(Color.RED, state.lockPreview()!!.getPixel(1, 1))
        state.unlockPreview()
        // The smoothed colour moves toward the picked colour step by step; twenty updates are
        // enough for it to equal red.
        repeat(20) { state.updateSmoothColor() }
        assertEquals(Color.RED, state.smoothColor)
    }

    @Test
    fun magnifierOutlineTurnsDarkAboveLuminance07AndLightBelow03() {
        val expected = listOf(
            Color.GREEN to 0x29000000, // luminance 0.71
            Color.GRAY to 0x29000000, // 0.53 keeps it
            Color.RED to 0x29ffffff, // 0.21
            Color.GRAY to 0x29ffffff
        )
        for ((picked, outline) in expected) {
            state.setPreview(intArrayOf(picked), 1, 1)
            state.takeColorFromPreview()
            val canvas = Canvas(Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888))
            layer.onDrawUI(canvas)
            val circles = shadowOf(canvas)
            // Reads the paint of the last circle drawn, which is the outline whose colour the
            // threshold selects.
            assertEquals(outline, circles.getDrawnCircle(circles.circlePaintHistoryCount - 1).paint.color)
        }
    }
}
