/*
 * Dispatches one named event to three groups of registered wrappers: those called at once on the
 * calling thread, those called on the main thread, and those called in a worker pass. callAll runs
 * the immediate group first, then starts or schedules the worker pass, then posts the main-thread
 * pass. Separate AtomicBoolean flags for normal and revert calls merge repeated callAll
 * invocations into one pending pass, until that pass begins and clears its own flag.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.annotation.SuppressLint
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.utils.ThreadUtils.Companion.runOnMainThread
import ly.img.android.pesdk.utils.ThreadUtils.Companion.thisIsUiThread
import ly.img.android.pesdk.utils.ThreadUtils.MainThreadRunnable
import ly.img.android.pesdk.utils.ThreadUtils.SequencedThreadRunnable
import ly.img.android.pesdk.utils.WeakSet

/**
 * The event string is handed unchanged to every callSync, callMain and callWork call, along with
 * the isRevert flag.
 */
class EventCaller(private val event: String) {
    private val objects = WeakSet<EventCallWrapper>()
    private val mainThreadObjects = WeakSet<EventCallWrapper>()
    private val workerThreadObjects = WeakSet<EventCallWrapper>()

    /**
     * Each flag is true from the moment a pass is scheduled until that pass starts, so
     * compareAndSet(false, true) lets only the first of several overlapping callAll calls schedule
     * it.
     */
    private val waitForMainThreadCalled = AtomicBoolean(false)
    private val waitForMainThreadRevertCalled = AtomicBoolean(false)
    private val waitForWorkerThreadCalled = AtomicBoolean(false)
    private val waitForWorkerThreadRevertCalled = AtomicBoolean(false)

    fun addSyncCall(obj: EventCallWrapper) {
        objects.addOnceStrict(obj)
    }

    fun addMainCall(obj: EventCallWrapper) {
        mainThreadObjects.addOnceStrict(obj)
    }

    fun addWorkCall(obj: EventCallWrapper) {
        workerThreadObjects.addOnceStrict(obj)
    }

    @SuppressLint("WrongThread")
    @AnyThread
    fun callAll(isRevert: Boolean) {
        // If readLock returns false, the immediate group is skipped for this call, and the worker
        // and main passes are still triggered below.
        if (objects.readLock()) {
            try {
                //sync
                var i = 0
                // The index rises until the chained expression yields null; the break then ends
                // the loop.
                while (true) {
                    objects[i++]?.callSync(event, isRevert) ?: break
                }
            } finally {
                objects.readUnlock()
            }
        }


        if (isRevert) {
            if (waitForWorkerThreadRevertCalled.compareAndSet(false, true)) {
                // On the UI thread the runnable object is invoked rather than run directly; on any
                // other thread run() performs the worker pass at once on the current thread.
                if (thisIsUiThread()) workerEventRevertThread()
                else workerEventRevertThread.run()
            }
        } else {
            if (waitForWorkerThreadCalled.compareAndSet(false, true)) {
                if (thisIsUiThread()) workerEventThread()
                else workerEventThread.run()
            }
        }

        if (isRevert) {
            if (waitForMainThreadRevertCalled.compareAndSet(false, true)) {
                runOnMainThread(mainThreadRunnableRevert)
            }
        } else {
            if (waitForMainThreadCalled.compareAndSet(false, true)) {
                runOnMainThread(mainThreadRunnable)
            }
        }
    }

    @MainThread
    fun callFromMainThread(isRevert: Boolean) {
        // Clearing the flag before iterating lets a callAll raised during this pass schedule a
        // fresh pass instead of being dropped.
        if (isRevert) waitForMainThreadRevertCalled.set(false)
        else waitForMainThreadCalled.set(false)
        if (mainThreadObjects.readLock()) {
            try {
                var i = 0
                while (true) {
                    mainThreadObjects[i++]?.callMain(event, isRevert) ?: break
                }
            } finally {
                mainThreadObjects.readUnlock()
            }
        }
    }

    @WorkerThread
    fun callFromWorkerThread(isRevert: Boolean) {
        // The worker flag is reset for the same reason as in callFromMainThread, before any
        // wrapper runs.
        if (isRevert) waitForWorkerThreadRevertCalled.set(false)
        else waitForWorkerThreadCalled.set(false)
        if (workerThreadObjects.readLock()) {
            try {
                var i = 0
                while (true) {
                    workerThreadObjects[i++]?.callWork(event, isRevert) ?: break
                }
            } finally {
                workerThreadObjects.readUnlock()
            }
        }
    }

    private val mainThreadRunnable = object : MainThreadRunnable() {
        @MainThread
        override fun run() {
            callFromMainThread(false)
        }
    }
    private val mainThreadRunnableRevert = object : MainThreadRunnable() {
        @MainThread
        override fun run() {
            callFromMainThread(true)
        }
    }


    private val workerEventThread = object : SequencedThreadRunnable("callWorkerEventsFromMainThread") {
        @WorkerThread
        override fun run() {
            callFromWorkerThread(false)
        }
    }

    private val workerEventRevertThread = object : SequencedThreadRunnable("callWorkerEventsFromMainThread") {
        @WorkerThread
        override fun run() {
            callFromWorkerThread(true)
        }
    }


}
