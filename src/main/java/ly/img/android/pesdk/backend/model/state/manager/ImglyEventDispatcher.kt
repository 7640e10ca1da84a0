/*
 * Delivers named events to registered objects through calls looked up per class in the generated
 * accessor table. When an object is registered, the calls for its class and superclasses are
 * merged and cached, and the object is wrapped. The wrapper is then added to one EventCaller per
 * event name, as a synchronous, main-thread or worker-thread call. Triggering an event first
 * records its name in a set that every wrapper shares, then has that event's caller invoke all of
 * its wrappers.
 */
package ly.img.android.pesdk.backend.model.state.manager

import androidx.annotation.Keep
import java.util.HashMap
import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import kotlin.jvm.JvmStatic
import ly.img.android.pesdk.annotations.EventDispatcher
import ly.img.android.pesdk.backend.model.EventAccessorInterface
import ly.img.android.pesdk.backend.model.EventSetInterface
import ly.img.android.sdk.IMGLYEventAccessors

@EventDispatcher
class ImglyEventDispatcher @Keep constructor(private val stateHandler: StateHandler) :
    EventHandlerInterface {
    /**
     * A fair lock guarding registeredWrappers and initStates, so registering, unregistering and
     * recording a triggered event never interleave.
     */
    private var eventAccessorLock = ReentrantLock(true)
    /**
     * Names of every event triggered at least once; the same set instance is handed to each
     * wrapper and is only modified under eventAccessorLock.
     */
    private val initStates = HashSet<String>()

    /**
     * One EventCaller per event name, created on first request and never removed.
     */
    private val eventCallerList = HashMap<String, EventCaller>()
    private val eventCallerLock = ReentrantReadWriteLock()

    /**
     * Keys are held weakly, so an object that becomes unreachable drops its wrapper even without
     * unregister.
     */
    private val registeredWrappers = WeakHashMap<Any, EventCallWrapper>()


    override fun register(obj: Any) {
        // The class lookup runs outside eventAccessorLock because the per-class cache has its own
        // read-write lock.
        val eventsList = getEventInterfaceCollection(obj::class.java)

        eventAccessorLock.withLock {
            // getOrPut makes registering the same object twice a no-op, so it is never added to
            // the callers twice.
            registeredWrappers.getOrPut(obj) {
                EventCallWrapper(obj, eventsList, initStates, stateHandler)
                    .apply {
                        eventsList.synchronyCalls.keys.forEach { getEventCaller(it).addSyncCall(this) }
                        eventsList.mainThreadCalls.keys.forEach { getEventCaller(it).addMainCall(this) }
                        eventsList.workerThreadCalls.keys.forEach { getEventCaller(it).addWorkCall(this) }
                    }
            }
        }
    }

    override fun unregister(obj: Any) {
        eventAccessorLock.withLock {
            // Unregistering an object that was never registered finds nothing and does nothing.
            registeredWrappers.remove(obj)?.releaseInstance()
        }
    }

    override fun triggerEventCall(event: String, isRevert: Boolean) {
        // The event is recorded before dispatch so wrappers created later can see it has already
        // fired. Under the register lock, so a wrapper that is being registered either replays it
        // or is in the callers before the dispatch.
        eventAccessorLock.withLock { initStates.add(event) }
        getEventCaller(event).callAll(isRevert)
    }

    /**
     * Fast path under the read lock; on a miss the write path uses getOrPut, so two threads racing
     * for a new event get the same EventCaller.
     */
    private fun getEventCaller(event: String) = eventCallerLock.read { eventCallerList[event] }
        ?: eventCallerLock.write { eventCallerList.getOrPut(event) { EventCaller(event) } }

    private fun getEventInterfaceCollection(instanceClass: Class<*>) = eventAccessorCollectionLock.read { eventWrapperCollections[instanceClass] }
        ?: eventAccessorCollectionLock.write {
            eventWrapperCollections.getOrPut(instanceClass) {
                EventAccessorCollection(
                    instanceClass
                )
            }
        }

    /**
     * Merges the calls declared for a class and all its superclasses into one set of maps per
     * thread kind.
     */
    internal class EventAccessorCollection(instanceClass: Class<*>) : EventAccessorInterface {
        override lateinit var initCall: EventAccessorInterface.Call
        override val synchronyCalls = HashMap<String, EventAccessorInterface.Call>()
        override val mainThreadCalls = HashMap<String, EventAccessorInterface.Call>()
        override val workerThreadCalls = HashMap<String, EventAccessorInterface.Call>()

        init {
            var hasInitCall = false
            var currentClass: Class<*> = instanceClass;
            // Walk up the class hierarchy; calls of subclasses take precedence
            while (currentClass.simpleName != "Object" && currentClass.simpleName != "Any") {
                val classInterface = eventWrapper[currentClass]
                if (classInterface != null) {
                    // initCall comes from the nearest class with an entry; for C extends B extends
                    // A, where only B and A have entries, B's initCall wins.
                    if (!hasInitCall) {
                        hasInitCall = true
                        initCall = classInterface.initCall
                    }
                    // getOrPut keeps the first value seen, so a key present in both B and A keeps
                    // B's call.
                    classInterface.synchronyCalls.forEach {
                        synchronyCalls.getOrPut(it.key) { it.value }
                    }
                    classInterface.mainThreadCalls.forEach {
                        mainThreadCalls.getOrPut(it.key) { it.value }
                    }
                    classInterface.workerThreadCalls.forEach {
                        workerThreadCalls.getOrPut(it.key) { it.value }
                    }
                }
                currentClass = currentClass.superclass

            }

            // A no-op fallback ensures initCall is always set, even for a class whose hierarchy
            // has no entries.
            if (!hasInitCall) {
                initCall = object : EventAccessorInterface.Call {
                    override fun call(caller: EventSetInterface, rawObject: Any, isRevert: Boolean) {
                        // Do Nothing
                    }
                }
            }
        }
    }

    companion object {
        private val eventAccessorCollectionLock = ReentrantReadWriteLock()
        /**
         * Cached per Class and shared by every dispatcher instance.
         */
        private var eventWrapperCollections = HashMap<Class<*>, EventAccessorCollection>()

        /**
         * Read once when the companion is initialised; if the generated class is missing, a
         * RuntimeException with setup instructions is thrown instead.
         */
        private var eventWrapper: HashMap<Class<*>, EventAccessorInterface> =
            try {
                IMGLYEventAccessors.eventWrapper
            } catch (ex: NoClassDefFoundError) {
                throw genClassNotFound()
            }

        /**
         * Forwards the settings holder to the generated accessors, raising the same setup error if
         * they are missing.
         */
        @JvmStatic
        fun init(settingsHolder: SettingsHolderInterface) {
            try {
                IMGLYEventAccessors.init(settingsHolder)
            } catch (ex: NoClassDefFoundError) {
                throw genClassNotFound()
            }
        }

        private fun genClassNotFound() = RuntimeException(
            """-->
            ┌──────────────────────────────────────────────────────────────────────────────────┐
            │ Error: Unable to find autogenerated SDK classes!                                │
            │ This issue is likely due to a misconfiguration in Gradle.                       │
            │                                                                                 │
            │ To resolve this issue, please follow our Getting Started guide to properly      │
            │ set up the SDK. Visit:                                                          │
            │ https://sdk.example/docs/vesdk/android/getting-started/integration/             │
            │                                                                                 │
            │ If you use Kotlin 1.7.0 - 1.7.20 and KAPT, this is a source path bug in kotlin, │   
            │ you should update to 1.7.21, manually add the source path or use KSP.           │
            │                                                                                 │
            │ If you already use KSP, ensure that the KSP (Kotlin Symbol Processing) plugin   │
            │ is configured and applied correctly to your project.                            │
            └──────────────────────────────────────────────────────────────────────────────────┘"""
        )
    }
}
