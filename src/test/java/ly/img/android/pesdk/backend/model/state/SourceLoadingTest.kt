/*
 * Tests LoadState source detection and the size values EditorLoadSettings derives from the loaded
 * source. Each test goes through a Session, which builds a StateHandler for a URI, records
 * LoadState events without their prefix and sets a 100x100 stage. Detection starts once ready()
 * marks the show state ready. awaitEvents polls until SOURCE_INFO arrives, treats that as the end
 * of one detection, and clears what it returns so the next check sees only new events. Sources are
 * PNG and JPEG files in the cache dir, a shadow video track, a file of text, null and a drawable
 * resource.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.ExifInterface
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.LoadState.SourceType
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.configure
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SourceLoadingTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Writes the file through the callback, replacing any earlier content, and returns its file
     * URI.
     */
    private fun file(name: String, write: (OutputStream) -> Unit): Uri =
        Uri.fromFile(File(context.cacheDir, name).apply { outputStream().use(write) })

    /**
     * A 40x30 bitmap compressed in the given format at quality 90.
     */
    private fun image(name: String, format: Bitmap.CompressFormat) =
        file(name) { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(format, 90, it) }

    /** A session started as the program starts one: the source in its SettingsList, a stage set. */
    private inner class Session(source: Uri) {
        val handler = StateHandler(context, SettingsList().configure<LoadSettings> { this.source = source })
        val state = handler[LoadState::class.java]
        /**
         * awaitEvents reads this list while events are added on another thread, since it never
         * idles the main looper.
         */
        val events = CopyOnWriteArrayList<String>()

        init {
            handler.registerSettingsEventListener(object : StateHandler.EventCallback {
                override fun onStateChanged(event: String, isRevert: Boolean) {
                    // Keeps only LoadState events, with the class prefix stripped.
                    if (event.startsWith("LoadState.")) events += event.removePrefix("LoadState.")
                }
            })
            // The stage is set first; detection only begins once ready() is called.
            handler[EditorShowState::class.java].setStage(100, 100)
        }

        fun ready() = handler[EditorShowState::class.java].run { isReady = true }

        fun setSource(source: Uri?) = handler[LoadSettings::class.java].run { this.source = source }

        /** Waits for the worker's SOURCE_INFO and takes the LoadState events so far. */
        fun awaitEvents(): List<String> {
            val end = System.currentTimeMillis() + 5000
            // On timeout it returns whatever has arrived so far, and the caller's assertion then
            // fails.
            while ("SOURCE_INFO" !in events && System.currentTimeMillis() < end) Thread.sleep(5)
            return events.toList().also { events.clear() }
        }
    }

    @Test
    fun sourcesAreDetectedAsImageVideoOrBrokenAgainOnEachChange() {
        val png = image("a.png", Bitmap.CompressFormat.PNG)
        val video = Uri.fromFile(File(context.cacheDir, "clip.mp4"))
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(context, video, emptyMap()),
            MediaFormat.createVideoFormat("video/avc", 64, 48),
            ByteArray(0)
        )
        val photo = Session(png)
        val clip = Session(video)
        // Holding the worker queue's lock, both detections are queued before either runs.
        val workerQueue = ThreadUtils::class.java.getDeclaredField("pendingReplaceTasks").apply { isAccessible = true }.get(null)!!
        // Both ready() calls happen while the queue's lock is held, so neither detection can be
        // taken from the queue until the block ends.
        synchronized(workerQueue) {
            photo.ready()
            clip.ready()
        }

        assertEquals(listOf("IS_READY", "SOURCE_INFO"), photo.awaitEvents())
        assertEquals(SourceType.IMAGE, photo.state.sourceType)
        assertEquals(ImageSize(40, 30), photo.state.getSourceSize())
        // The video is detected as VIDEO but also reported unsupported, with that event coming
        // before SOURCE_INFO.
        assertEquals(listOf("IS_READY", "SOURCE_IS_UNSUPPORTED", "SOURCE_INFO"), clip.awaitEvents())
        assertEquals(SourceType.VIDEO, clip.state.sourceType)

        ShadowBitmapFactory.setAllowInvalidImageData(false) // as on a device: no image, no bitmap
        photo.setSource(file("b.png") { it.write("no image".toByteArray()) })
        // A file that cannot be decoded sends both the broken and the unsupported events, in that
        // order.
        assertEquals(listOf("IS_READY", "SOURCE_IS_BROKEN", "SOURCE_IS_UNSUPPORTED", "SOURCE_INFO"), photo.awaitEvents())
        assertEquals(SourceType.BROKEN, photo.state.sourceType)
        assertNull(photo.state.imageSource)

        // No source is broken without events, and the next source (a resource) is still detected.
        clip.setSource(null)
        // A null source sends only SOURCE_INFO.
        assertEquals(listOf("SOURCE_INFO"), clip.awaitEvents())
        assertTrue(clip.state.isSourceBroken())
        clip.setSource(Decoder.resourceToUri(null, R.drawable.imgly_filter_preview_photo))
        // The resource is detected like any image: IS_READY, then SOURCE_INFO.
        assertEquals(listOf("IS_READY", "SOURCE_INFO"), clip.awaitEvents())
        assertEquals(ImageSize(64, 64), clip.state.getSourceSize())
    }

    @Test
    fun editorLoadSettingsAnswerForAJpegTurnedByExif() {
        val jpeg = image("turned.jpg", Bitmap.CompressFormat.JPEG)
        ExifInterface(jpeg.path!!).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        val session = Session(jpeg)
        @Suppress("DEPRECATION")
        val settings = session.handler[EditorLoadSettings::class.java]
        // Before detection has run there is no size, and the format reads as UNSUPPORTED.
        assertFalse(settings.hasSize())
        assertEquals(ImageFileFormat.UNSUPPORTED, settings.imageFileFormat)

        session.ready()
        session.awaitEvents()
        assertTrue(settings.hasSize())
        assertEquals(ImageFileFormat.JPEG, settings.imageFileFormat)
        // Source width and height are the turned 30x40, the real image size is the stored 40x30,
        // and the angle comes from the EXIF tag.
        assertEquals(
            listOf(30, 40, 40, 30, 90),
            settings.run { listOf(sourceWidth, sourceHeight, realImageSourceWidth, realImageSourceHeight, sourceAngle) }
        )
        // The aspect is 30/40 = 0.75, taken from the turned sides.
        assertEquals(0.75, settings.imageAspect, 1e-9)
        // The stored image is 40x30: a rect is outside past its sides, not past the turned ones.
        assertFalse(settings.isRectOutsideTheRawImage(Rect(38, 28, 40, 30)))
        // A rect starting at x = 40, the stored width, lies outside; so does one at y = 30 or one
        // with a negative left edge.
        assertTrue(settings.isRectOutsideTheRawImage(Rect(40, 0, 42, 2)))
        assertTrue(settings.isRectOutsideTheRawImage(Rect(0, 30, 2, 32)))
        assertTrue(settings.isRectOutsideTheRawImage(Rect(-2, 0, 0, 2)))
        // The preview is turned, giving 30x40.
        assertEquals(30 to 40, settings.getPreviewImage().run { width to height })

        // Transposed, the stored 40x30 image is turned as well.
        ExifInterface(jpeg.path!!).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_TRANSPOSE.toString())
            saveAttributes()
        }
        // ImageSource reports the turned 30x40 for the transposed orientation as well.
        assertEquals(30 to 40, ImageSource.create(jpeg).size.run { width to height })
    }

    /**
     * The xhdpi qualifier gives a display density of 2 for this test only.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    fun previewImageOfTheLoadedSourceIsScaledByTheDisplayDensity() {
        val session = Session(file("big.png") { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 90, it) })
        session.ready()
        session.awaitEvents()
        // 64 dp are 128 pixels at density 2: the 400x300 image decodes at half, not at a quarter.
        @Suppress("DEPRECATION")
        assertEquals(200 to 150, session.handler[EditorLoadSettings::class.java].getPreviewImage().run { width to height })
    }
}
