/*
 * These tests check how StateHandler delivers events to an EventProbe, whose handlers come from an
 * accessor table put into IMGLYEventAccessors.eventWrapper under the probe's class. Handlers run
 * at once on the caller, later on the main looper, or on a worker thread. A probe registered late
 * gets an init replay, and repeated dispatches arm a single time-out. Plain callbacks hear either
 * the events they named or all events.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Looper
import java.time.Duration
import ly.img.android.sdk.IMGLYEventAccessors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventDispatchTest {
    /**
     * Thread comparisons are made against the test thread; main-thread handlers run here only when
     * the main looper is idled.
     */
    private val mainThread = Thread.currentThread()
    private val handler: StateHandler

    init {
        // The accessor is registered by EventProbe's class, which is how
        // registerSettingsEventListener finds the probe's handler table.
        IMGLYEventAccessors.eventWrapper[EventProbe::class.java] = EventProbeAccessor()
        handler = StateHandler(RuntimeEnvironment.getApplication())
    }

    /**
     * This polls every 5 ms for up to 5 s and returns quietly on timeout, so the assertion after
     * it reports the failure.
     */
    private fun EventProbe.waitFor(count: Int) {
        val end = System.currentTimeMillis() + 5000
        while (calls.size < count && System.currentTimeMillis() < end) Thread.sleep(5)
    }

    @Test
    fun eventsReachTheirHandlersOnTheirThreadsAndLateObjectsGetTheReplay() {
        val probe = EventProbe()
        handler.registerSettingsEventListener(probe)

        handler.dispatchEvent("Probe.SYNC", false)
        assertEquals("sync" to mainThread, probe.calls.last())

        // Dispatched from another thread, the main-thread handler is only queued. Until the main
        // looper idles, the probe holds just the earlier sync call.
        Thread { handler.dispatchEvent("Probe.MAIN", false) }.apply { start(); join() }
        assertEquals(1, probe.calls.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("main" to mainThread, probe.calls.last())

        // The worker handler runs off the test thread, so the test waits for the third call before
        // it reads it.
        handler.dispatchEvent("Probe.WORK", false)
        probe.waitFor(3)
        assertEquals("work", probe.calls.last().first)
        assertNotSame(mainThread, probe.calls.last().second)

        val lateProbe = EventProbe()
        // At registration the init call checks hasInitCall for Probe.SYNC. Since Probe.SYNC was
        // dispatched earlier, the late probe records "init" at once on the test thread.
        handler.registerSettingsEventListener(lateProbe)
        assertEquals(listOf("init" to mainThread), lateProbe.calls)
    }

    @Test
    fun timeOutsFoldABurstIntoOneCall() {
        val probe = EventProbe()
        handler.registerSettingsEventListener(probe)
        // Each of the three dispatches arms the same 30 ms time-out. After 29 ms nothing has run,
        // and by 31 ms exactly one timeOut call has run.
        repeat(3) { handler.dispatchEvent("Probe.DEBOUNCE", false) }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29))
        assertTrue(probe.calls.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2))
        assertEquals(listOf("timeOut"), probe.calls.map { it.first })
    }

    @Test
    fun callbacksHearTheEventsTheyNamedOrAll() {
        val named = ArrayList<String>()
        val all = ArrayList<String>()
        val namedCallback = object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                named += event
            }
        }
        // The named callback hears only "A", and after it is unregistered it hears nothing more.
        // The unnamed callback hears all three dispatches.
        handler.registerSettingsEventListener(namedCallback, "A")
        handler.registerSettingsEventListener(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                all += event
            }
        })

        handler.dispatchEvent("A", false)
        handler.dispatchEvent("B", false)
        handler.unregisterSettingsEventListener(namedCallback)
        handler.dispatchEvent("A", false)

        assertEquals(listOf("A"), named)
        assertEquals(listOf("A", "B", "A"), all)
    }
}
