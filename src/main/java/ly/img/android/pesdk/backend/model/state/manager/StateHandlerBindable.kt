/*
 * Lets an implementer take its StateHandler after construction by assigning it to the overridden
 * property.
 */
package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.ui.activity.StateHandlerAware

interface StateHandlerBindable : StateHandlerAware {
  override var stateHandler: StateHandler
  fun bindStateHandler(stateHandler: StateHandler) {
    this.stateHandler = stateHandler
  }
}
