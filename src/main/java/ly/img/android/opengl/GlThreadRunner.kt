package ly.img.android.opengl

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue

/**
 * A thread that runs queued GL work one item after the other, in the order queued. Subclasses set
 * up their GL context in [onGlStart] and tear it down in [onGlStop]; [quit] ends the thread after
 * the work queued before it.
 */
abstract class GlThreadRunner(name: String) : Thread(name) {

    /**
     * Unbounded, so put never blocks the caller.
     */
    private val queue = LinkedBlockingQueue<Runnable>()

    @Volatile
    private var running = true

    /** Sets up the GL context on this thread, before any queued work runs. */
    protected abstract fun onGlStart()

    /** Releases the GL context on this thread, after the last work ran. */
    protected abstract fun onGlStop()

    /** Queues [event] to run on this thread. */
    fun queueEvent(event: () -> Unit) {
        queue.put(Runnable(event))
    }

    /**
     * Runs [block] on this thread and waits for it (runs it at once when called on this thread).
     * Rethrows what [block] throws; throws [CancellationException] if the thread ends first.
     */
    fun <T> runAndWait(block: () -> T): T {
        // Queuing from this thread and waiting would block the only thread that can run the task.
        if (currentThread() === this) return block()
        // A task queued to an ended thread would never run, so get would wait forever.
        check(isAlive) { "$name is not running" }
        val task = FutureTask(block)
        queue.put(task)
        // The thread clears running before it cancels what is left in the queue.
        if (!running) task.cancel(false)
        try {
            return task.get()
        } catch (e: ExecutionException) {
            // Unwraps the exception, so callers see what block itself threw.
            throw e.cause ?: e
        }
    }

    /** Ends the thread once the work queued so far has run. */
    fun quit() {
        // Queued like other work, so earlier work still runs. Work queued after it is dropped, and
        // runAndWait callers get CancellationException.
        queueEvent { running = false }
    }

    final override fun run() {
        try {
            onGlStart()
            while (running) {
                val work = queue.take()
                // Per-item try: one failing item is logged and does not end the thread.
                try {
                    work.run()
                } catch (e: Exception) {
                    Log.e(name, "GL work failed", e)
                }
            }
        } finally {
            // Runs even when onGlStart throws.
            try {
                onGlStop()
            } finally {
                running = false
                // Cancelling wakes the waiting runAndWait callers; plain events are dropped.
                generateSequence { queue.poll() }.forEach { (it as? FutureTask<*>)?.cancel(false) }
            }
        }
    }
}
