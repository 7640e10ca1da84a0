/*
 * Fetches the ColorPipetteState model from the given StateHandlerAware's state handler when
 * invoked, serving as a lazy state lookup function.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.activity.StateHandlerAware

class ColorPipetteStateResolver(private val stateHandlerAware: StateHandlerAware) : () -> StateObservable<*> {

  override fun invoke(): StateObservable<*> {
    // The model is looked up on each call and nothing is cached here.
    return stateHandlerAware.stateHandler.getStateModel(ColorPipetteState::class.java)
  }
}
