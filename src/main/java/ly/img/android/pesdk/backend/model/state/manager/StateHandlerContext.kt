package ly.img.android.pesdk.backend.model.state.manager

/**
 * A context that belongs to one [StateHandler].
 */
interface StateHandlerContext {
    /**
     * The handler whose models and events this context uses.
     */
    val stateHandler: StateHandler
}
