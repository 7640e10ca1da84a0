/*
 * Binds one observer instance to the call tables of its event accessor and dispatches named events
 * to it on the synchronous, main-thread or worker lane. The constructor copies the three call
 * maps, then runs the accessor's init call once with isRevert false if the instance is present.
 * The instance can become null, for example through releaseInstance. The wrapper also acts as the
 * EventSetInterface handed to those calls: it answers init-state queries from initStates, resolves
 * state models through stateHandler and schedules timeouts that reach the instance only while it
 * exists.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.EventAccessorInterface.Call
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.pesdk.backend.model.EventSetInterface.TimeOutCallback
import ly.img.android.pesdk.kotlin_extension.weak
import ly.img.android.pesdk.utils.TimeOutObject
import ly.img.android.pesdk.utils.TimeOutObject.Callback

/**
 * Call Wrapper for the event calling.
 * This wrapper holds the instance weakly, independent from the event caller
 *
 * @param obj is the instance to call the events on
 * @param accessorInterface is the event call accessor of the class
 */
class EventCallWrapper(obj: Any,
                       accessorInterface: EventAccessorInterface,
                       private val initStates: HashSet<String>,
                       var stateHandler: StateHandler) : EventSetInterface, Callback<EventSetInterface.TimeOutCallback> {

    private var instance: Any? by weak(obj)

    private val syncCallers: Map<String, Call>
    private val mainCallers: Map<String, Call>
    private val workCallers: Map<String, Call>

    private val timer = HashMap<TimeOutCallback, TimeOutObject<TimeOutCallback>>()

    init {
        syncCallers = accessorInterface.synchronyCalls
        mainCallers = accessorInterface.mainThreadCalls
        workCallers = accessorInterface.workerThreadCalls
        instance?.also { accessorInterface.initCall.call(this, it, false) }
    }

    fun releaseInstance() {
        instance = null
    }

    /**
     * The null check on instance runs only when a caller is registered for the event, so an
     * unknown event returns true even after release, and false means a caller existed but the
     * instance was gone.
     */
    fun callSync(event: String, isRevert: Boolean): Boolean {
        syncCallers[event]?.call(this, instance ?: return false, isRevert)
        return true
    }

    fun callMain(event: String, isRevert: Boolean): Boolean {
        mainCallers[event]?.call(this, instance ?: return false, isRevert)
        return true
    }

    fun callWork(event: String, isRevert: Boolean): Boolean {
        workCallers[event]?.call(this, instance ?: return false, isRevert)
        return true
    }

    override fun hasInitCall(event: String): Boolean = initStates.contains(event)

    override fun <StateClass : StateObservable<*>> getStateModel(stateClass: Class<StateClass>): StateClass {
        return stateHandler[stateClass]
    }

    override fun setTimeOut(milliseconds: Int, rawObject: Any, callback: TimeOutCallback) {
        // Keeps one TimeOutObject per callback and reuses it on later calls; each one reports back
        // to onTimeOut on this wrapper.
        timer.getOrPut(callback) {
            TimeOutObject<TimeOutCallback>().setCallback(this)
        }.setTimeOut(milliseconds, callback)
    }

    override fun onTimeOut(rawCallback: TimeOutCallback) {
        // Drops the timeout without calling back if the instance is null by then.
        rawCallback.onTimeOut(this, instance ?: return)
    }
}
