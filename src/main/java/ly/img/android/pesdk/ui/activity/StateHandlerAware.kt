package ly.img.android.pesdk.ui.activity

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * An object that works with the states of one [StateHandler].
 */
interface StateHandlerAware {
    /**
     * Implementations may delegate this, as the savers return their operation's handler.
     */
    val stateHandler: StateHandler
}
