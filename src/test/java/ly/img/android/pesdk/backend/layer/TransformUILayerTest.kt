package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.state.TransformSettings
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransformUILayerTest {

    /** True if the layer's UI, drawn on a transparent 600x400 screen, covers (x, y). */
    private fun TransformUILayer.paints(x: Int, y: Int): Boolean {
        val screen = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        onDrawUI(Canvas(screen))
        // The screen starts fully transparent, so any alpha above 0 was drawn by the layer.
        return Color.alpha(screen.getPixel(x, y)) > 0
    }

    /**
     * Joined before returning, so the change has been made but its main-looper work has not run
     * yet.
     */
    private fun onOtherThread(block: () -> Unit) = Thread(block).apply { start(); join() }

    @Test
    fun cropRectIsRedrawnAfterTransformationAspectAndRotation() {
        val handler = editorWithPng(200, 100)
        val transform = handler[TransformSettings::class.java]
        val layer = transform.getLayer() as TransformUILayer
        handler.showOnStage(600, 400)

        // TRANSFORMATION (sent by the loading thread): the whole image, fitted, is (0, 50, 600, 350).
        waitUntil { layer.paints(300, 50) }
        assertFalse(layer.paints(150, 200))

        // ASPECT 1:1: the crop (50, 0, 150, 100) shows at (150, 50, 450, 350).
        onOtherThread { transform.aspectConfig = CropAspectAsset("square", 1, 1, false) }
        // A change from another thread is not drawn until the main looper runs.
        assertFalse(layer.paints(150, 200))
        idleMain()
        assertTrue(layer.paints(150, 200))
        assertFalse(layer.paints(200, 200))

        // ROTATION 90: the image is 100x200 at (200, 0, 400, 400), the crop at (200, 100, 400, 300).
        onOtherThread { transform.rotation = 90 }
        assertFalse(layer.paints(200, 200))
        idleMain()
        assertTrue(layer.paints(200, 200))
        assertFalse(layer.paints(150, 200))
    }
}
