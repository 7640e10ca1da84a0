package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ly.img.android.opengl.egl.GLThread

/**
 * Runs work on the main thread, on named worker queues and on the GL render thread.
 */
class ThreadUtils {

    /**
     * A task for the main thread; calling it runs it at once on the main thread, otherwise it is posted there.
     */
    abstract class MainThreadRunnable : Runnable {
        /**
         * On the main thread this runs synchronously, so the caller returns only after the task
         * has finished.
         */
        operator fun invoke() = runOnMainThread(this)
    }

    /**
     * A task for the worker queue of its name. The tasks of one name run one after the other, in the
     * order they were invoked; none is dropped.
     */
    abstract class SequencedThreadRunnable(val name: String) : Runnable {
        operator fun invoke() {
            // One single-thread executor per name, made on first use and never removed, so tasks
            // of one name never overlap.
            sequenceExecutor(name).execute(this)
        }
    }

    /**
     * A task for a worker thread. A task that waits to run is replaced by a newer task of the same name.
     */
    abstract class ReplaceThreadRunnable(val name: String) : Runnable {
        operator fun invoke() {
            // put returns the task it replaced. Non-null means a pool job for this name is still
            // waiting and will run this newer task instead.
            val isQueued = synchronized(pendingReplaceTasks) { pendingReplaceTasks.put(name, this) != null }
            if (!isQueued) {
                workerPool.execute {
                    // The task is removed before it runs, so a task of the same name invoked
                    // during the run starts a new job.
                    synchronized(pendingReplaceTasks) { pendingReplaceTasks.remove(name) }?.run()
                }
            }
        }
    }

    companion object {
        /**
         * A cached pool, so replace tasks of different names can run at the same time.
         */
        private val workerPool: ExecutorService = Executors.newCachedThreadPool(::workerThread)
        private val sequenceExecutors = HashMap<String, ExecutorService>()
        private val pendingReplaceTasks = HashMap<String, ReplaceThreadRunnable>()
        /**
         * Weak, so the thread object can be collected; the getter also hides a thread that has
         * stopped.
         */
        private var glRenderThread = WeakReference<GLThread>(null)

        /**
         * Daemon threads do not keep the process from exiting.
         */
        private fun workerThread(runnable: Runnable) = Thread(runnable, "ImglyWorker").apply { isDaemon = true }

        private fun sequenceExecutor(name: String) = synchronized(sequenceExecutors) {
            sequenceExecutors.getOrPut(name) { Executors.newSingleThreadExecutor(::workerThread) }
        }

        /**
         * The living GL render thread, if there is one.
         */
        @JvmStatic
        var glRenderIfExists: GLThread?
            get() = glRenderThread.get()?.takeIf { it.isAlive }
            internal set(value) {
                glRenderThread = WeakReference(value)
            }

        @JvmStatic
        fun thisIsUiThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

        @JvmStatic
        fun runOnMainThread(runnable: MainThreadRunnable) {
            if (thisIsUiThread()) runnable.run() else postToMainThread(runnable)
        }

        @JvmStatic
        fun postToMainThread(runnable: Runnable) {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }
}
