/*
 * Drives a preview operator chain built by PreviewRig, with a probe layer added to the layer list,
 * and checks what the chain draws, which load events it sends and when it marks the result dirty.
 * The probe records the region of each draw request, so tests can count draws or read the last
 * region. previewChain replaces the operations inside rig.gl before the tests render. One test
 * works only on Request objects and checks how source sampling scales a region.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Rect
import android.graphics.RectF
import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.PreviewRig.Companion.png
import ly.img.android.pesdk.backend.operator.rox.PreviewRig.Companion.waitFor
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoxOperatorTest {

    /** A GL layer that notes the region of each request it draws. */
    class ProbeLayer(stateHandler: StateHandler) : GlLayer(stateHandler) {
        /**
         * A copy-on-write list, so the test can read and count entries while draws are adding to
         * it.
         */
        val drawn = CopyOnWriteArrayList<RectF>()
        override fun glSetup() = true
        override fun onDrawLayer(requested: Requested) {
            // The region is copied, so later changes to the request's region don't alter the
            // recorded entry.
            drawn += RectF(requested.region)
        }
        override fun setImageRect(rect: Rect) {}
        override fun isRelativeToCrop() = false
    }

    class ProbeLayerSettings : AbsLayerSettings() {
        /**
         * The settings must be attached to a state handler by the time the layer is created, or
         * the !! throws.
         */
        override fun createLayer(): LayerI = ProbeLayer(settingsHandler!!)
        override fun isSingleton() = true
        override fun getLayerToolId(): String? = null
    }

    private val rig = PreviewRig(800, 600, 400, 300)
    private val probe = ProbeLayerSettings().also { rig.handler[LayerListSettings::class.java].addLayer(it) }
    /**
     * Read through the settings on each access; the cast holds because createLayer only ever makes
     * a ProbeLayer.
     */
    private val drawn get() = (probe.layer as ProbeLayer).drawn

    @After
    fun quit() = rig.quit()

    /**
     * Runs setOperations inside rig.gl, with the operation classes in chain order from load to
     * screen.
     */
    private fun previewChain(vararg types: Class<out RoxOperation>) = rig.gl { rig.operator.setOperations(*types) }

    @Test
    fun previewChainDrawsTheSourceAndItsLayersAndReportsASourceChange() {
        previewChain(RoxLoadOperation::class.java, RoxLayerCombineOperation::class.java, RoxScreenOperation::class.java)

        // The load operation sends SOURCE_PRELOADED once all tiles of the source are drawn.
        waitFor { rig.render(); LoadState.Event.SOURCE_PRELOADED in rig.events }
        assertEquals(RectF(0f, 0f, 400f, 300f), drawn.last())

        // A new image rect of the same source loads nothing again: one SOURCE_PRELOADED.
        rig.handler[EditorShowState::class.java].dispatchEvent(EditorShowState.Event.IMAGE_RECT)
        // About one second of renders, which gives a second preload time to show up.
        repeat(40) { rig.render(); Thread.sleep(25) }
        assertEquals(1, rig.events.count { it == LoadState.Event.SOURCE_PRELOADED })

        // Late tiles of the first source also flag the result dirty: wait until they are over.
        do {
            // Polls until the counter stays the same for 200 ms. Resetting it earlier would let a
            // late tile pass the last wait without the new source having any effect.
            val count = rig.dirty.get()
            Thread.sleep(200)
        } while (count != rig.dirty.get())
        rig.dirty.set(0)
        rig.handler[LoadSettings::class.java].source = png(200, 100)
        // Now only the new 200x100 source can raise the counter.
        waitFor { rig.dirty.get() > 0 }
    }

    @Test
    fun regionInTextureFollowsTheSamplingOfTheRequestAndOfTheOneItDependsOn() {
        val request = Request.obtain().apply { setRegion(100f, 50f, 500f, 250f) }
        request.setSourceSampling(2f)
        // Sampling 2 halves each edge, so 100,50,500,250 becomes 50,25,250,125.
        assertEquals(RectF(50f, 25f, 250f, 125f), RectF(request.inTextureRegion))
        val source = Request.generateSourceRequest(request)
        // The source request generated from it keeps the same in-texture region.
        assertEquals(RectF(50f, 25f, 250f, 125f), RectF(source.inTextureRegion))
        source.recycle()
        request.recycle()
    }

    @Test
    fun settingTheChainAgainRelinksIt() {
        val full = arrayOf(RoxLoadOperation::class.java, RoxLayerCombineOperation::class.java, RoxScreenOperation::class.java)
        previewChain(*full)
        // Stale links of the first chain would loop the second one.
        previewChain(*full)
        rig.render()
        // A second setOperations with the same classes still gives one draw per render.
        assertEquals(1, drawn.size)

        // Without the layer operation no layer is drawn.
        previewChain(RoxLoadOperation::class.java, RoxScreenOperation::class.java)
        rig.render()
        // Still one draw, because this chain has no RoxLayerCombineOperation and so the probe is
        // not drawn.
        assertEquals(1, drawn.size)
        previewChain(*full)
        rig.render()
        // Restoring the full chain brings the layer draw back.
        assertEquals(2, drawn.size)
    }
}
