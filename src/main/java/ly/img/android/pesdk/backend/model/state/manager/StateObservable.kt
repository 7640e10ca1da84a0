package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.IMGLYProduct

/**
 * Base of every state and settings model. A model is bound to a [StateHandler] (or, for settings,
 * first to a [SettingsList]) and reaches the other models and the event dispatch through it.
 */
abstract class StateObservable<E> {

    /**
     * Volatile, so a bind made on one thread is seen by the render and worker threads.
     */
    @Volatile
    private var boundStateHandler: StateHandler? = null

    /**
     * Set by both onBind overloads. After a bind to a state handler, it is that handler.
     */
    @Volatile
    private var boundHolder: SettingsHolderInterface? = null

    /**
     * The [StateHandler] this model is bound to, null while it is unbound.
     */
    val settingsHandler: StateHandler?
        get() = boundStateHandler

    /**
     * The product of the bound holder; [IMGLYProduct.PESDK] while unbound.
     */
    val product: IMGLYProduct
        get() = boundHolder?.product ?: IMGLYProduct.PESDK

    fun hasStateHandler(): Boolean = boundStateHandler != null

    /**
     * Binds this model to the state handler, then calls [onCreate].
     */
    open fun onBind(stateHandler: StateHandler) {
        // The handler is set before onCreate, so onCreate can already reach other models.
        boundStateHandler = stateHandler
        boundHolder = stateHandler
        onCreate()
    }

    /**
     * Binds this model to a settings holder, a [SettingsList] before an editor exists.
     */
    open fun onBind(holder: SettingsHolderInterface) {
        // A bind to a holder alone does not call onCreate, and settingsHandler stays null.
        boundHolder = holder
    }

    /**
     * Called once this model is bound to its state handler.
     */
    protected open fun onCreate() {}

    /**
     * @throws StateUnboundedException if this model is not bound to a state handler (or, for a
     * settings class, to a settings list).
     */
    fun <StateClass : StateObservable<*>?> getStateModel(stateClass: Class<StateClass>): StateClass {
        // A bound state handler always wins. Only without one, a settings class is served by the
        // holder.
        boundStateHandler?.let { return it.getStateModel(stateClass) }
        val holder = boundHolder
        if (holder != null && Settings::class.java.isAssignableFrom(stateClass)) {
            @Suppress("UNCHECKED_CAST")
            return holder.getSettingsModel(stateClass as Class<Settings<*>>) as StateClass
        }
        throw StateUnboundedException()
    }

    inline fun <reified StateClass : StateObservable<*>> getStateModel(): StateClass = getStateModel(StateClass::class.java)

    /**
     * Served by the holder even when no state handler is bound, but throws if the model was never
     * bound at all.
     */
    fun <StateClass : Settings<*>> getSettingsModel(stateClass: Class<StateClass>): StateClass =
        (boundHolder ?: throw StateUnboundedException()).getSettingsModel(stateClass)

    /**
     * Sends the event to the listeners of the bound state handler; does nothing while unbound.
     */
    @JvmOverloads
    fun dispatchEvent(event: String, isRevert: Boolean = false) {
        // While unbound, the event is dropped, not queued.
        boundStateHandler?.dispatchEvent(event, isRevert)
    }

    class StateUnboundedException : RuntimeException("The state model is not bound to a StateHandler.")
}
