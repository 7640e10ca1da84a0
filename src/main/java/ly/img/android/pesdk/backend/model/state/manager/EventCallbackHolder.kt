/*
 * Maps event names to state-change callbacks and fans each triggered event out to them, all under
 * a read-write lock. Triggers take the read lock and can overlap with each other, while adds and
 * removes take the exclusive write lock. A callback registered with no events is stored under the
 * null key and receives every event. callbackEvents records each callback's event list, so removal
 * knows which lists to clear.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import ly.img.android.pesdk.backend.model.state.manager.StateHandler.EventCallback

class EventCallbackHolder {
    private val lock = ReentrantReadWriteLock()
    private val eventCallbacks = mutableMapOf<String?, MutableList<EventCallback>>()
    private val callbackEvents = mutableMapOf<EventCallback, Array<String>>()

    fun addCallback(callback: EventCallback, events: Array<String>): Any = lock.write {
        // A repeated add replaces the stored event list for that callback.
        callbackEvents[callback] = events
        if (events.isNotEmpty()) {
            events.forEach { event ->
                eventCallbacks.getOrPut(event) { mutableListOf() } += callback
            }
        } else {
            // The null key collects callbacks that listen to all events.
            eventCallbacks.getOrPut(null) { mutableListOf() }.add(callback)
        }
    }

    fun removeCallback(callback: EventCallback): Any? = lock.write {
        callbackEvents.remove(callback).let {
            if (it == null || it.isEmpty()) {
                eventCallbacks[null]?.remove(callback)
            } else {
                it.forEach { event ->
                    eventCallbacks[event]?.remove(callback)
                }
            }
        }
    }

    fun triggerEventCall(event: String, isRevert: Boolean): Unit? = lock.read {
        // Callbacks for all events run before those registered for this specific event.
        eventCallbacks[null]?.forEach { it.onStateChanged(event, isRevert) }
        eventCallbacks[event]?.forEach { it.onStateChanged(event, isRevert) }
    }
}
