package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.CopyOnWriteArrayList

/**
 * An object with handlers on each thread, routed by [EventProbeAccessor].
 */
class EventProbe {
    /**
     * Calls arrive from the main and worker threads while the test thread reads them, hence a
     * copy-on-write list.
     */
    val calls = CopyOnWriteArrayList<Pair<String, Thread>>()

    fun on(name: String) {
        calls += name to Thread.currentThread()
    }
}
