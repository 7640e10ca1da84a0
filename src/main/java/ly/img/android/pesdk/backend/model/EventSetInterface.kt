package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.model.state.manager.StateObservable

/**
 * What an event call gets from the dispatcher.
 */
interface EventSetInterface {
    /**
     * @return true if the event has been sent before.
     */
    fun hasInitCall(event: String): Boolean

    /**
     * Gives an event call access to other state models of the same state handler.
     */
    fun <StateClass : StateObservable<*>> getStateModel(stateClass: Class<StateClass>): StateClass

    /**
     * Calls the callback once after the time out; a new call before that restarts the time out.
     */
    fun setTimeOut(milliseconds: Int, rawObject: Any, callback: TimeOutCallback)

    /**
     * The callback gets back the rawObject that was passed to setTimeOut.
     */
    fun interface TimeOutCallback {
        fun onTimeOut(caller: EventSetInterface, rawObject: Any)
    }
}
