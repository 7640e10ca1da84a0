/*
 * Renders a chain that includes the watermark operation. It then reads the mark's quad back out of
 * that operation through peek, to check where size, inset and alignment put the mark. Image and
 * stage are both 800x600, so device coordinates map directly to image pixels. A last test checks
 * the destination rect of WatermarkGlLayer on its own.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.RectF
import java.nio.FloatBuffer
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.WatermarkGlLayer
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.operator.rox.PreviewRig.Companion.peek
import ly.img.android.pesdk.backend.operator.rox.PreviewRig.Companion.png
import ly.img.android.pesdk.backend.operator.rox.PreviewRig.Companion.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoxWatermarkTest {

    // An 800x600 image on an 800x600 stage: image and stage pixels are the same.
    private val rig = PreviewRig(800, 600, 800, 600)
    private val watermark = rig.handler[WatermarkSettings::class.java]

    @After
    fun quit() = rig.quit()

    /** Where the quad of the mark lies in the 800x600 image, read back from its device coordinates. */
    private fun markRect(): RectF? = rig.gl {
        // Reaches the GlRect held by the operation's watermarkRect delegate; when it is null,
        // markRect returns null.
        val shape = rig.operation(RoxWatermarkOperation::class.java).peek("watermarkRect\$delegate")!!.peek("value") as GlRect?
        val v = (shape?.peek("positions")?.peek("buffer") as FloatBuffer?)?.let { b -> FloatArray(8) { b.get(it) } }
        // Maps device range -1..1 to pixels with y flipped. For example, x 0.625 gives 1.625 * 400
        // = 650, and y 0.9 gives 0.1 * 300 = 30. Vertex 0 gives left and top, while vertex 2's x
        // and vertex 1's y give right and bottom.
        v?.let { RectF((it[0] + 1) * 400, (1 - it[1]) * 300, (it[4] + 1) * 400, (1 - it[3]) * 300) }
    }

    /** Renders until the mark is drawn somewhere other than the whole viewport, where a new quad lies. */
    private fun renderMark(): RectF {
        var rect: RectF? = null
        waitFor {
            rig.render()
            rect = markRect()?.takeIf { it != RectF(0f, 0f, 800f, 600f) }
            rect != null
        }
        return rect!!
    }

    /**
     * Rounds each edge to one decimal and compares strings, so float error such as 649.99997 still
     * matches 650.0.
     */
    private fun assertRect(expected: RectF, actual: RectF) = assertEquals(expected.toString(), RectF(
        Math.round(actual.left * 10) / 10f, Math.round(actual.top * 10) / 10f,
        Math.round(actual.right * 10) / 10f, Math.round(actual.bottom * 10) / 10f
    ).toString())

    private fun startPreview() {
        watermark.image = ImageSource.create(png(40, 20))
        watermark.size = 0.2f
        watermark.inset = 0.05f
        watermark.alignment = WatermarkSettings.Alignment.TOP_RIGHT
        rig.gl { rig.operator.setOperations(RoxLoadOperation::class.java, RoxWatermarkOperation::class.java, RoxScreenOperation::class.java) }
    }

    @Test
    fun markIsDrawnAtItsSizeAndInsetInTheTopRightCorner() {
        // The mark is 120x60, so right is 800 - 30 = 770, left is 770 - 120 and bottom is 30 + 60.
        startPreview()
        // 0.2 of the short side (600) is 120 for the long side of the 2:1 mark; 0.05 of it is 30.
        assertRect(RectF(650f, 30f, 770f, 90f), renderMark())
    }

    @Test
    fun markMovesWhenItsInsetOrAlignmentChanges() {
        startPreview()
        renderMark()

        rig.dirty.set(0)
        watermark.inset = 0.1f
        // Setting the inset flags the result dirty at once, before any render.
        assertTrue(rig.dirty.get() > 0)
        rig.render()
        // An inset of 0.1 of 600 is 60, so right is 800 - 60 = 740, left is 740 - 120, top is 60
        // and bottom is 60 + 60.
        assertRect(RectF(620f, 60f, 740f, 120f), markRect()!!)

        watermark.alignment = WatermarkSettings.Alignment.BOTTOM_LEFT
        rig.render()
        // For bottom left, left is 60 and bottom is 600 - 60 = 540, so top is 540 - 60.
        assertRect(RectF(60f, 480f, 180f, 540f), markRect()!!)

        watermark.alignment = WatermarkSettings.Alignment.CENTER
        rig.render()
        // Centred, the inset plays no part: the mark spans 400 ± 60 and 300 ± 30.
        assertRect(RectF(340f, 270f, 460f, 330f), markRect()!!)
    }

    @Test
    fun licenceMarkLayerIsA512pxSquareCentredOnTheVisibleImage() {
        val layer = WatermarkGlLayer(rig.handler)
        // A 512 square centred at (600, 450), the middle of 100,50,1100,850, so 600 - 256 = 344
        // and 450 - 256 = 194.
        assertEquals(RectF(344f, 194f, 856f, 706f), RectF(layer.getTextureDestinationRect(RectF(100f, 50f, 1100f, 850f))))
    }
}
