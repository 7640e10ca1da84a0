package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import android.os.Parcel
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.reflect.KClass
import ly.img.android.Feature
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct

/**
 * Holds the state and settings models of one editor session, one instance per class, and sends
 * their events. Settings models are taken from the [settingsList]; state models are created on
 * first use. A new model is bound to this handler, then registered for its events.
 */
class StateHandler(context: Context, val settingsList: SettingsList) : SettingsHolderInterface {

    constructor(context: Context) : this(context, SettingsList())

    /**
     * The id of this handler, to find it again with [findById].
     */
    val id: String = UUID.randomUUID().toString()

    /**
     * One model can be stored under several keys (the class it was asked for and its own class),
     * so removal compares by identity, not by key.
     */
    private val models = HashMap<Class<*>, StateObservable<*>>()
    private val eventDispatcher: ImglyEventDispatcher
    private val eventCallbacks = EventCallbackHolder()

    init {
        IMGLY.initSDK(context)
        ImglyEventDispatcher.init(this)
        eventDispatcher = ImglyEventDispatcher(this)
        // Weak references let a handler be collected while it is still listed; findById then gives
        // null, and release removes the entry.
        synchronized(liveHandlers) { liveHandlers[id] = WeakReference(this) }
    }

    override val product: IMGLYProduct
        get() = settingsList.product

    override var saveUriPermissions: Boolean
        get() = settingsList.saveUriPermissions
        set(value) {
            settingsList.saveUriPermissions = value
        }

    /**
     * @return the model of the class; a base class gives the model of a subclass that is there already.
     */
    fun <StateClass : StateObservable<*>?> getStateModel(stateClass: Class<StateClass>): StateClass {
        val created: StateObservable<*>
        synchronized(models) {
            models[stateClass]?.let {
                @Suppress("UNCHECKED_CAST")
                return it as StateClass
            }
            // A request for a base class gets the first matching model. HashMap order is not
            // fixed, so if several subclasses match, which one is returned is not fixed either.
            val existing = models.values.firstOrNull { stateClass.isInstance(it) }
            @Suppress("UNCHECKED_CAST")
            created = existing
                ?: if (Settings::class.java.isAssignableFrom(stateClass)) {
                    settingsList.getSettingsModel(stateClass as Class<Settings<*>>)
                } else {
                    stateClass.getDeclaredConstructor().newInstance() as StateObservable<*>
                }
            // Storing it under the requested class lets the next request for that class take the
            // direct lookup above.
            models[stateClass] = created
            // A model that was found is already bound and registered, so it is not bound or
            // registered again.
            if (existing != null) {
                @Suppress("UNCHECKED_CAST")
                return created as StateClass
            }
            // Also stored under its own class, so a later request for the exact subclass gets this
            // same instance.
            models[created.javaClass] = created
            // The model is bound while the lock is held, and before it is registered, so its
            // onCreate runs before it hears any event.
            created.onBind(this)
        }
        eventDispatcher.register(created)
        @Suppress("UNCHECKED_CAST")
        return created as StateClass
    }

    override operator fun <StateClass : StateObservable<*>> get(stateClass: Class<StateClass>?): StateClass =
        getStateModel(stateClass!!)

    override fun <StateClass : StateObservable<*>> get(stateClass: KClass<StateClass>?): StateClass =
        getStateModel(stateClass!!.java)

    override fun <StateClass : Settings<*>> getSettingsModel(stateClass: Class<StateClass>?): StateClass =
        getStateModel(stateClass!!)

    override fun <StateClass : Settings<*>> getSettingsModel(stateClass: KClass<StateClass>?): StateClass =
        getStateModel(stateClass!!.java)

    /**
     * Replaces the settings of the class with new ones of their defaults.
     */
    override fun reset(settingsClass: Class<out Settings<*>>) {
        settingsList.reset(settingsClass)
        synchronized(models) {
            // If no model of this class was made yet, only the settings list is reset, and the
            // model is taken fresh below.
            val old = models[settingsClass] ?: return@synchronized
            // Drops every key that points to the old model, including its subclass key, so no
            // request returns the old instance.
            models.values.removeAll { it === old }
            eventDispatcher.unregister(old)
        }
        // Takes the model from the reset settings list again, then binds and registers it.
        getStateModel(settingsClass)
    }

    /**
     * Sends the event to every registered object and callback.
     */
    fun dispatchEvent(event: String, isRevert: Boolean) {
        // Annotated objects get the event before plain callbacks.
        eventDispatcher.triggerEventCall(event, isRevert)
        eventCallbacks.triggerEventCall(event, isRevert)
    }

    /**
     * Registers an object for the events of its `@OnEvent` methods. An [EventCallback] also hears
     * the given events, or every event if none are given.
     */
    fun registerSettingsEventListener(listener: Any, vararg events: String) {
        if (listener is EventCallback) eventCallbacks.addCallback(listener, arrayOf(*events))
        // An EventCallback is also registered here, so its @OnEvent methods (if any) hear events
        // as well as its callback.
        eventDispatcher.register(listener)
    }

    fun unregisterSettingsEventListener(listener: Any) {
        if (listener is EventCallback) eventCallbacks.removeCallback(listener)
        eventDispatcher.unregister(listener)
    }

    /**
     * No licence unlocks an optional feature here.
     */
    override fun hasFeature(feature: Feature): Boolean = false

    /**
     * No reference count is kept: the handler itself is returned.
     */
    override fun acquireReference(): SettingsHolderInterface = this

    /**
     * The copy is taken under the lock, so callers can iterate it without the lock. A model can
     * appear under several keys.
     */
    override fun getAsMap(): Map<Class<out StateObservable<*>>, StateObservable<*>> = synchronized(models) {
        @Suppress("UNCHECKED_CAST")
        HashMap(models) as Map<Class<out StateObservable<*>>, StateObservable<*>>
    }

    /**
     * Unregisters every model; this handler can no longer be found by its id.
     */
    override fun release() {
        synchronized(liveHandlers) { liveHandlers.remove(id) }
        // The set drops repeated entries, so each model is unregistered once. Unregistering
        // happens after the lock is released. The models stay in the map.
        synchronized(models) { models.values.toSet() }.forEach { eventDispatcher.unregister(it) }
    }

    /**
     * A state handler is parcelled as its settings list.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = settingsList.writeToParcel(dest, flags)

    override fun describeContents(): Int = 0

    /**
     * A callback that hears the events of a state handler.
     */
    interface EventCallback {
        fun onStateChanged(event: String, isRevert: Boolean)
    }

    companion object {
        /**
         * Maps handler ids to live handlers. Every access goes through a lock on this map.
         */
        private val liveHandlers = HashMap<String, WeakReference<StateHandler>>()

        /**
         * @return the living state handler with the id, if there is one.
         */
        @JvmStatic
        fun findById(id: String?): StateHandler? = synchronized(liveHandlers) { liveHandlers[id]?.get() }
    }
}
