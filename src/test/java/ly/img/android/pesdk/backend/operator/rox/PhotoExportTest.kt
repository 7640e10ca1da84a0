/*
 * These tests run the photo export, mostly headless. RenderServiceDispatcher asks for the service,
 * and the test builds that started RenderService with Robolectric and idles the main looper until
 * the service stops itself. Helper methods write a blank source file, build a StateHandler with
 * the source, format and aspect, run the service, and check the output's size and first byte. The
 * cases cover how the output uri is resolved, PNG crops, failing input and output, EXIF kept on
 * JPEG, chunked writing and fixed-size aspects.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.util.Calendar
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.ImageExportFormat
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings.Event.EXPORT_DONE
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings.Event.EXPORT_START
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.headless.RenderService
import ly.img.android.pesdk.backend.operator.headless.RenderServiceDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Photo export. librox loads in one Robolectric sandbox per JVM: keep JPEG exports on the default config. */
@RunWith(RobolectricTestRunner::class)
class PhotoExportTest {
    /**
     * Robolectric's application serves as context for the handlers, services, broadcasts and the
     * content resolver.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** A blank photo; a JPEG gets the EXIF tags Make and Orientation. */
    private fun source(width: Int, height: Int, format: CompressFormat, orientation: Int = ExifInterface.ORIENTATION_NORMAL): Uri {
        // The suffix follows the format, so the source type can be read from the file name.
        val file = File.createTempFile("source", if (format == CompressFormat.PNG) ".png" else ".jpg")
        // The bitmap is all transparent pixels, so only the size and the format of the output are
        // checked.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
        // Only JPEG files get EXIF here, and the orientation tag is written as a decimal string.
        if (format == CompressFormat.JPEG) ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_MAKE, "Maker")
            setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation")
            saveAttributes()
        }
        return Uri.fromFile(file)
    }

    /**
     * A null source is allowed for the test that only resolves output uris and never renders.
     */
    private fun stateHandler(source: Uri?, format: ImageExportFormat = ImageExportFormat.AUTO, aspect: CropAspectAsset? = null): StateHandler {
        val settings = SettingsList()
        settings.getSettingsModel(LoadSettings::class.java).source = source
        settings.getSettingsModel(PhotoEditorSaveSettings::class.java).setExportFormat(format)
        // The aspect is set on the handler's TransformSettings after the handler is built from the
        // list.
        return StateHandler(app, settings).also { if (aspect != null) it[TransformSettings::class.java].aspectConfig = aspect }
    }

    /** Starts the headless export and runs the service the system would start until it stops. */
    private fun runService(handler: StateHandler, permission: String?, timeoutMs: Long) {
        // The recorded broadcasts are cleared, so later checks see only the intents sent by this
        // export.
        shadowOf(app).clearBroadcastIntents()
        // DONE is the broadcast action the export sends on success. The permission, when not null,
        // is the one a receiver must hold to get that broadcast.
        RenderServiceDispatcher.startExport(app, handler, DONE, permission)
        // The intent the dispatcher started is taken from the shadow app and used to build the
        // service, which then gets one start command (flags 0, start id 1).
        val service = Robolectric.buildService(RenderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val end = System.currentTimeMillis() + timeoutMs
        // The loop idles the main looper every 10 ms, so work the service posts there can run. It
        // fails the test once the time limit passes.
        while (!shadowOf(service).isStoppedBySelf) {
            assertTrue("export timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs the headless export and checks the written file's size and signature (0xFF: JPEG, 0x89: PNG). */
    private fun export(handler: StateHandler, width: Int, height: Int, format: CompressFormat, permission: String? = null): File {
        runService(handler, permission, 60_000)
        // The DONE broadcast is the success signal; if it is missing, the export failed.
        assertTrue("export failed", shadowOf(app).broadcastIntents.any { it.action == DONE })
        // The path is read straight from the output uri, so this helper expects a file uri.
        val file = File(handler[EditorSaveState::class.java].outputUri!!.path!!)
        val bitmap = BitmapFactory.decodeFile(file.path)
        val signature = if (format == CompressFormat.JPEG) 0xFF else 0x89
        // Size and first byte are compared as one string, so a failure shows all three values
        // together.
        assertEquals("$width x $height $signature", "${bitmap.width} x ${bitmap.height} ${file.inputStream().use { it.read() }}")
        return file
    }

    private fun assertExifKeptAndUpright(file: File) {
        val exif = ExifInterface(file.path)
        assertEquals("Maker", exif.getAttribute(ExifInterface.TAG_MAKE))
        // Orientation "1" (normal) shows that the pixels were written upright, even when the
        // source was tagged as rotated.
        assertEquals("1", exif.getAttribute(ExifInterface.TAG_ORIENTATION))
    }

    @Test
    fun outputModesResolveToTheExpectedUriAndName() {
        // The export format is PNG, and the source is null, since startExport is called without
        // running the service.
        val handler = stateHandler(null, ImageExportFormat.PNG)
        val save = handler[PhotoEditorSaveSettings::class.java]
        val state = handler[EditorSaveState::class.java]

        // Temp output goes to the app cache directory with the extension of the export format.
        save.setOutputToTemp()
        state.startExport()
        assertTrue(state.isInExportMode)
        val temp = File(state.outputUri!!.path!!)
        assertEquals(app.cacheDir, temp.parentFile)
        assertTrue(temp.name.endsWith(".png"))

        // Gallery output inserts a MediaStore row. In the name pattern, <yyyy> becomes the current
        // year, and the extension comes from the format.
        save.setOutputToGallery("Pictures/Edits", "edit_<yyyy>")
        state.startExport()
        val insert = shadowOf(app.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("edit_${Calendar.getInstance().get(Calendar.YEAR)}.png", insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Pictures/Edits", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The output uri is a row below the external images collection.
        assertTrue(state.outputUri.toString().startsWith("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/"))

        val mine = Uri.fromFile(File(app.filesDir, "mine.png"))
        // An explicit uri is used as given.
        save.setOutputToUri(mine)
        state.startExport()
        assertEquals(mine, state.outputUri)
    }

    @Test
    fun headlessPngExportWritesTheCropAndSendsTheBroadcast() {
        val received = ArrayList<Intent>()
        // The receiver is not exported and this app does not hold the permission, so it must get
        // nothing even though the broadcast is sent.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }, IntentFilter(DONE), Context.RECEIVER_NOT_EXPORTED)

        // A square crop of a 120 x 90 PNG; AUTO keeps PNG.
        export(stateHandler(source(120, 90, CompressFormat.PNG), aspect = CropAspectAsset("square", 1, 1, false)), 90, 90, CompressFormat.PNG, "test.permission.EXPORT")
        // Idling delivers any pending broadcast before the receiver list is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The broadcast is addressed to this app's own package.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.single().`package`)
        assertTrue("the broadcast needs the permission, which this app lacks", received.isEmpty())
    }

    @Test
    fun missingSourceStopsTheServiceWithNoGlThreadLeftAndNoBroadcast() {
        // GL threads are found by name, and the set taken before the run is subtracted to find the
        // ones this export started.
        val glThreads = { Thread.getAllStackTraces().keys.filter { it.name == "GLThread" }.toSet() }
        val before = glThreads()
        // The source file does not exist, so the service must stop within 5 s.
        runService(stateHandler(Uri.fromFile(File(app.cacheDir, "missing.png"))), null, 5_000)
        (glThreads() - before).forEach { it.join(2_000); assertFalse(it.isAlive) }
        shadowOf(Looper.getMainLooper()).idle()
        // A failed export sends no DONE broadcast.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    /** A provider that opens no file for its uris. */
    class NoFileProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * openFile returns no descriptor, so no output can be written to this provider's uris.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun outputThatCannotBeOpenedStopsTheChunkedExportWithNoBroadcastAndNoHeaderFileLeft() {
        // The authority test.nofile routes the output uri below to the provider above.
        Robolectric.setupContentProvider(NoFileProvider::class.java, "test.nofile")
        // A 300 x 200 JPEG with the JPEG format takes the chunked write path.
        val handler = stateHandler(source(300, 200, CompressFormat.JPEG), ImageExportFormat.JPEG)
        handler[PhotoEditorSaveSettings::class.java].setOutputToUri(Uri.parse("content://test.nofile/out.jpg"))
        // The names of the .tmp files in the JVM temp directory are taken before the run and
        // compared after it.
        val headerFiles = { File(System.getProperty("java.io.tmpdir")).list { _, name -> name.endsWith(".tmp") }!!.toSet() }
        val before = headerFiles()
        runService(handler, null, 10_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        assertEquals(before, headerFiles())
    }

    @Test
    fun jpegBelow64PixelsIsWrittenInOnePieceWithTheSourceExif() {
        // The 60 x 40 source is under 64 pixels, so it is written in one piece. Its 180-degree tag
        // keeps the output at 60 x 40, and the written file reads back as upright.
        assertExifKeptAndUpright(export(stateHandler(source(60, 40, CompressFormat.JPEG, orientation = ExifInterface.ORIENTATION_ROTATE_180)), 60, 40, CompressFormat.JPEG))
    }

    @Test
    fun chunkedJpegIsWrittenTurnedWithTheSourceExif() {
        // Orientation 6: the 300 x 200 source shows as 200 x 300.
        val handler = stateHandler(source(300, 200, CompressFormat.JPEG, orientation = ExifInterface.ORIENTATION_ROTATE_90), ImageExportFormat.JPEG)
        // Only EditorSaveState events are recorded, so the list can be checked exactly.
        val events = ArrayList<String>()
        handler.registerSettingsEventListener(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) { if (event.startsWith("EditorSaveState")) events += event }
        })
        // The rotate-90 tag turns the 300 x 200 source into a 200 x 300 output.
        assertExifKeptAndUpright(export(handler, 200, 300, CompressFormat.JPEG))
        // A successful export sends exactly one start event and one done event, in that order.
        assertEquals(listOf(EXPORT_START, EXPORT_DONE), events)
        // When the export ends, progress stands at 1 and export mode is off.
        assertEquals(1f, handler[ProgressState::class.java].exportProgress)
        assertFalse(handler[EditorSaveState::class.java].isInExportMode)
    }

    /**
     * The full 100 x 4225 source is exported with no crop, so each row has to be written for the
     * decoded height to match.
     */
    @Test
    fun chunkLinesCoverEveryRowPastTheSafeChunkSize() {
        // Width not a multiple of 8: ceil(4225 / 3) rows rounded up to 64 pass the safe chunk size
        // (1448 at a 4096 texture limit) and drop to 1408: 4 lines, the last of 1 row.
        export(stateHandler(source(100, 4225, CompressFormat.JPEG)), 100, 4225, CompressFormat.JPEG)
    }

    @Test
    fun fixedSizeAspectExportsExactlyThatSize() {
        // The last flag marks the aspect as a fixed size, with both sides equal to the given
        // number.
        val square = { side: Int -> CropAspectAsset("square_$side", side, side, true) }
        // A 300 x 200 JPEG comes out at exactly 100 x 100, smaller than the source.
        export(stateHandler(source(300, 200, CompressFormat.JPEG), aspect = square(100)), 100, 100, CompressFormat.JPEG)
        // A 120 x 90 PNG comes out at exactly 200 x 200, larger than the source, and AUTO keeps
        // PNG.
        export(stateHandler(source(120, 90, CompressFormat.PNG), aspect = square(200)), 200, 200, CompressFormat.PNG)
    }

    private companion object {
        /**
         * The same action string is the export's done broadcast and the receiver's filter.
         */
        const val DONE = "test.EXPORT_DONE"
    }
}
