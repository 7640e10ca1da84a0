package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.net.Uri
import android.opengl.GLES20
import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A StateHandler showing a PNG source of [srcW] x [srcH] on a [stageW] x [stageH] stage, as an
 * editor view starts it, and a [RoxOperator] made on a headless [GLThread].
 */
class PreviewRig(private val stageW: Int, private val stageH: Int, srcW: Int, srcH: Int) {
    /**
     * The source is set in the list before the handler is built, so the handler loads it from the
     * start.
     */
    val handler = StateHandler(RuntimeEnvironment.getApplication(), SettingsList().apply {
        getSettingsModel(LoadSettings::class.java).source = png(srcW, srcH)
    })
    val events = CopyOnWriteArrayList<String>()
    val dirty = AtomicInteger()
    /**
     * The GL thread starts here and runs until quit() is called.
     */
    private val thread = GLThread().apply { start() }
    val operator: RoxOperator

    init {
        handler.registerSettingsEventListener(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                events += event
            }
        })
        handler[EditorShowState::class.java].apply {
            // A stage size and isReady together stand in for an editor view starting up.
            setStage(stageW, stageH)
            isReady = true
        }
        // The image rect must exist before the operator is made.
        waitFor { EditorShowState.Event.IMAGE_RECT in events }
        // RoxOperator is built on the GL thread.
        operator = gl { RoxOperator(handler) }
        operator.setCallback(object : RoxOperator.Callback {
            override fun onResultDirty() {
                dirty.incrementAndGet()
            }
        })
    }

    /** Runs [block] on the GL thread and waits for it. */
    fun <T> gl(block: () -> T): T {
        // A FutureTask makes get() rethrow an exception thrown by block on the calling thread.
        val task = FutureTask(block)
        thread.queueEvent { task.run() }
        // The wait polls through waitFor, so the main looper keeps running while the GL thread
        // works.
        waitFor { task.isDone }
        return task.get()
    }

    /** Renders one preview frame into the stage. */
    fun render() = gl {
        // The viewport is set to the stage size before every frame.
        GLES20.glViewport(0, 0, stageW, stageH)
        operator.render(true)
    }

    /** The instance of [type] that the operator made. */
    fun <T : RoxOperation> operation(type: Class<T>): T = type.cast((operator.peek("instances") as Map<*, *>)[type])

    fun quit() = thread.quit()

    companion object {
        /** Writes a blank PNG of [w] x [h] and returns its file uri. */
        fun png(w: Int, h: Int): Uri {
            // The file goes into the cache directory.
            val file = File.createTempFile("src", ".png", RuntimeEnvironment.getApplication().cacheDir)
            file.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            return Uri.fromFile(file)
        }

        /** Runs the main looper until [done] holds (at most 10 s). */
        fun waitFor(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                // The looper is idled between checks, because posted events can be what makes done
                // true.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }

        /** Reads the field [name] of this object (declared in its class or a superclass). */
        fun Any.peek(name: String): Any? {
            var type: Class<*>? = javaClass
            while (type != null) {
                // The class is searched before its superclasses, so a field declared in a subclass
                // hides one with the same name in a superclass.
                type.declaredFields.find { it.name == name }?.let { it.isAccessible = true; return it.get(this) }
                type = type.superclass
            }
            // Throws with the field name when no class in the chain declares it.
            error(name)
        }
    }
}
