package ly.img.android.pesdk.backend.model

/**
 * The event table of one class: which method is called for which event, and on which thread.
 */
interface EventAccessorInterface {
    /**
     * Each map is keyed by event name; the three maps split the calls by the thread they run on.
     */
    val synchronyCalls: Map<String, Call>
    val mainThreadCalls: Map<String, Call>
    val workerThreadCalls: Map<String, Call>

    /**
     * Replays the calls of the events that were sent before the object was registered.
     */
    val initCall: Call

    fun interface Call {
        fun call(caller: EventSetInterface, rawObject: Any, isRevert: Boolean)
    }
}
