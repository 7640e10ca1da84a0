package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import java.io.File
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.configure
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A StateHandler whose source is a PNG of [width] x [height] written by the test. */
internal fun editorWithPng(width: Int, height: Int): StateHandler {
    val context = RuntimeEnvironment.getApplication()
    val file = File(context.cacheDir, "source.png")
    // Every call writes the same file name and replaces the previous source.
    file.outputStream().use {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    return StateHandler(context, SettingsList().configure<LoadSettings> { source = Uri.fromFile(file) })
}

/** Shows the editor on a stage of [width] x [height], as the editor view does once it has a size. */
internal fun StateHandler.showOnStage(width: Int, height: Int) {
    // Runs work posted while the handler was built before the stage is set.
    idleMain()
    get(EditorShowState::class.java).apply {
        setStage(width, height)
        isReady = true
    }
}

internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs posted work until [done] holds (the loading threads are real), at most 5 s. */
internal fun waitUntil(done: () -> Boolean) {
    // A wall-clock deadline, because the loading threads run for real while the paused main looper
    // must be idled by hand.
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
        idleMain()
        Thread.sleep(5)
    }
    // Checked once more after the loop, so a timeout fails instead of passing silently.
    assertTrue(done())
}
