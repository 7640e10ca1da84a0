package ly.img.android.pesdk.example

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import java.io.File
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.headless.RenderService
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README example: a photo exported headless as a JPEG to a temp file, under Robolectric.
 * Run it with `mvn -B -q test -Dtest=HeadlessExportExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HeadlessExportExample {

    @Test
    fun exportPhoto() {
        val context = RuntimeEnvironment.getApplication()

        // The source photo, 640 x 480.
        val photo = File(context.cacheDir, "photo.jpg")
        val pixels = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(240, 160, 60)) }
        photo.outputStream().use { pixels.compress(Bitmap.CompressFormat.JPEG, 90, it) }

        // Configure the export: this source, written as a JPEG to a temp file.
        val settingsList = SettingsList()
        settingsList.getSettingsModel(LoadSettings::class.java).source = Uri.fromFile(photo)
        settingsList.getSettingsModel(PhotoEditorSaveSettings::class.java).apply {
            // The output goes to a temp file whose path is read from EditorSaveState after the
            // export.
            setOutputToTemp()
            setExportFormat(ImageExportFormat.JPEG)
            jpegQuality = 90
        }
        // The export reads its settings from this handler.
        val stateHandler = StateHandler(context, settingsList)

        // Start the headless export; here the test runs the service the system would start.
        RenderServiceDispatcher.startExport(context, stateHandler, "example.EXPORT_DONE", null)
        // Robolectric only records started services, so the test builds the service from the
        // recorded intent and starts it with flags 0 and start id 1.
        Robolectric.buildService(RenderService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)

        // The service sends the broadcast once the file is written.
        val deadline = System.currentTimeMillis() + 60_000
        while (shadowOf(context).broadcastIntents.none { it.action == "example.EXPORT_DONE" }) {
            check(System.currentTimeMillis() < deadline) { "the export did not finish" }
            // Runs the tasks queued on the main looper, so posted work such as the broadcast can
            // happen.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        val file = File(stateHandler[EditorSaveState::class.java].outputUri!!.path!!)
        val image = BitmapFactory.decodeFile(file.path)
        // A JPEG file starts with the bytes FF D8.
        val format = if (file.readBytes().take(2) == listOf(0xFF.toByte(), 0xD8.toByte())) "JPEG" else "not JPEG"
        // Nothing is asserted; the test fails only on the timeout or when a value read above is
        // missing.
        println("Exported ${file.path}: ${file.length()} bytes, $format, ${image.width} x ${image.height}")
    }
}
