/*
 * Tests how EditorShowState, TransformSettings and LayerListSettings work together. A 400x200 PNG
 * fitted on the stage gives an image rect that reaches every layer; crop aspects give crop and fit
 * rects; rotation and revert change them; and edit mode sets the active layer and canvas mode.
 * ProbeLayerSettings and ProbeLayer record what the layers are told. Tests that load the image
 * wait for the rect by idling the main looper until the probe holds the expected value, because
 * the rect arrives asynchronously.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.CanvasMode
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.configure
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A layer whose settings ask for [mode] and whose layer records what it is told. */
internal class ProbeLayerSettings(private val mode: Int? = null) : AbsLayerSettings() {
    /**
     * One ProbeLayer per settings object, returned by every createLayer call, so the test can read
     * what the built layer received.
     */
    val probe = ProbeLayer()
    override fun createLayer(): LayerI = probe
    override fun isSingleton() = false
    override fun getLayerToolId(): String? = null
    /**
     * Null by default, so a probe asks for no canvas mode unless one is passed.
     */
    override fun layerCanvasMode(): Int? = mode
}

internal class ProbeLayer : LayerI {
    val calls = ArrayList<String>()
    /**
     * Volatile, so the polling loop in waitForRect sees values written on other threads.
     */
    @Volatile var size = ""
    @Volatile var rect: Rect? = null
    /**
     * Stores a copy, so later changes to the caller's Rect cannot alter the recorded one.
     */
    override fun setImageRect(rect: Rect) { this.rect = Rect(rect) }
    override fun onSizeChanged(width: Int, height: Int) { size = "${width}x$height" }
    override fun onAttached() = calls.add("attached")
    override fun onDetached() = calls.add("detached")
    override fun onActivated() { calls += "activated" }
    override fun onDeactivated() { calls += "deactivated" }
    override fun onMotionEvent(event: TransformedMotionEvent) {}
    override fun doRespondOnClick(event: TransformedMotionEvent) = false
    override fun isSelectable() = true
    override fun isRelativeToCrop() = false
}

@RunWith(RobolectricTestRunner::class)
class EditorStatesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val layer = ProbeLayerSettings()
    private lateinit var handler: StateHandler

    /**
     * Polls for up to 5 s, idling the main looper and sleeping 5 ms each round, then asserts so a
     * timeout fails with the last rect seen.
     */
    private fun waitForRect(expected: Rect) {
        val end = System.currentTimeMillis() + 5000
        while (layer.probe.rect != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(expected, layer.probe.rect)
    }

    /** A 400 x 200 PNG source on a 1000 x 1000 stage, started as the editor starts it. */
    private fun start(): EditorShowState {
        // Writes the source PNG, then sets up the handler, adds the probe layer and sets the stage
        // before marking the show state ready, the same order the editor uses.
        val file = File(context.cacheDir, "source.png")
        file.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        handler = StateHandler(context, SettingsList().configure<LoadSettings> { source = Uri.fromFile(file) })
        handler[LayerListSettings::class.java].addLayer(layer)
        // The result is not used; only the request to the handler is needed.
        handler[LoadState::class.java]
        val show = handler[EditorShowState::class.java]
        show.setStage(1000, 1000)
        show.isReady = true
        // The scale is 1000/400 = 2.5, so the image shows as 1000x500, centred vertically:
        // (1000-500)/2 = 250 gives a top of 250 and a bottom of 750.
        waitForRect(Rect(0, 250, 1000, 750))
        return show
    }

    private fun RectF.copy() = RectF(this)

    @Test
    fun sourceAndStageGiveTheImageRectThatReachesTheLayers() {
        val show = start()
        assertEquals(Rect(0, 250, 1000, 750), show.getImageRect())
        assertEquals("1000x1000", layer.probe.size)
        assertEquals(listOf("attached"), layer.probe.calls)

        show.setStage(200, 1000)
        // A 200-pixel-wide stage gives a scale of 200/400 = 0.5 and an image of 200x100, whose top
        // is (1000-100)/2 = 450.
        waitForRect(Rect(0, 450, 200, 550))
        assertEquals("200x1000", layer.probe.size)

        // A layer built after the rect is known gets it when it is built.
        val late = ProbeLayerSettings()
        handler[LayerListSettings::class.java].addLayer(late)
        // No wait is needed: the late layer already holds the rect and size when addLayer returns.
        assertEquals(Rect(0, 450, 200, 550), late.probe.rect)
        assertEquals("200x1000", late.probe.size)
    }

    @Test
    fun fixedSizeAspectGivesTheFitRectAndCropRect() {
        val show = start()
        val transform = handler[TransformSettings::class.java]
        transform.aspectConfig = CropAspectAsset("square", 100, 100, true)

        // The largest square in the 400x200 image is 200x200, centred at x 100..300.
        assertEquals(RectF(100f, 0f, 300f, 200f), transform.getCropRect(MultiRect.obtain()).copy())
        // At the world scale of 2.5, the 200-pixel crop spans 500 stage pixels centred at 500,
        // which is 250..750.
        assertEquals(RectF(250f, 250f, 750f, 750f), transform.obtainFitRect(show.obtainWorldTransformation()).copy())
        // Without rotation, the crop region as shown equals the crop rect.
        assertEquals(RectF(100f, 0f, 300f, 200f), show.getCropRegion(MultiRect.obtain()).copy())
    }

    @Test
    fun layerIsSelectedDeselectedAndBroughtToFrontWithItsCanvasMode() {
        handler = StateHandler(context)
        val list = handler[LayerListSettings::class.java]
        val show = handler[EditorShowState::class.java]
        val other = ProbeLayerSettings(CanvasMode.DISABLE_CROP)
        val panZoom = CanvasMode.PAN_ENABLED or CanvasMode.ZOOM_ENABLED
        val first = ProbeLayerSettings(panZoom)
        list.addLayer(first)
        list.addLayer(other)

        // Entering edit mode makes this layer active and applies its pan and zoom canvas mode.
        first.setInEditMode(true)
        assertSame(first, list.getActive())
        assertTrue(show.hasCanvasMode(panZoom))

        // Activating a second layer deactivates the first, and the canvas mode is replaced rather
        // than merged, so panning is no longer set.
        other.setInEditMode(true)
        assertSame(other, list.getActive())
        assertTrue(show.hasCanvasMode(CanvasMode.DISABLE_CROP))
        assertFalse(show.hasCanvasMode(CanvasMode.PAN_ENABLED))
        assertEquals(listOf("attached", "activated", "deactivated"), first.probe.calls)

        // Leaving edit mode clears the active layer and deactivates this layer.
        other.setInEditMode(false)
        assertNull(list.getActive())
        assertEquals(listOf("attached", "activated", "deactivated"), other.probe.calls)

        // Moves the layer to the end of the list, which is the front.
        first.bringToFront()
        assertEquals(listOf(other, first), list.layerSettingsList.toList())
    }

    @Test
    fun rotationSwapsTheFittedSidesAndARevertFitsThemBack() {
        val show = start()
        val transform = handler[TransformSettings::class.java]
        transform.aspectConfig = CropAspectAsset("wide", 2, 1, false)
        // A 2:1 crop in a 2:1 image covers all of it.
        assertEquals(RectF(0f, 0f, 400f, 200f), transform.getCropRect(MultiRect.obtain()).copy())
        // The state is saved before rotating, so revertState can restore the unrotated fit.
        val saved = transform.createSaveState()

        transform.rotation = 90
        // Turned 90 degrees, the image shows as 200x400, scaled 2.5 to 500x1000 and centred
        // horizontally: (1000-500)/2 = 250.
        waitForRect(Rect(250, 0, 750, 1000))
        // In image coordinates the crop is 100x200, centred in the 400 width at 150..250, which is
        // 2:1 once turned.
        assertEquals(RectF(150f, 0f, 250f, 200f), transform.getCropRect(MultiRect.obtain()).copy())
        // The crop as shown (rotated) keeps the 2:1 aspect.
        assertEquals(RectF(0f, 150f, 200f, 250f), show.getCropRegion(MultiRect.obtain()).copy())

        transform.revertState(saved)
        // Runs the main-looper tasks due within the next 30 ms, which a plain idle() would leave
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        waitForRect(Rect(0, 250, 1000, 750))
        assertEquals(RectF(0f, 0f, 400f, 200f), transform.getCropRect(MultiRect.obtain()).copy())
    }
}
