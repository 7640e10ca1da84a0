package ly.img.android.pesdk.backend.operator.rox

import kotlin.jvm.internal.Lambda
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.ui.activity.StateHandlerAware

/**
 * Resolves the [LayerListSettings] from the state handler on each call.
 *
 * @param stateHandlerAware Object which is [StateHandlerAware] and so can provide a [StateHandler]
 */
class RoxLayerCombineOperationLayerListState(private val stateHandlerAware: StateHandlerAware) :
  Lambda<LayerListSettings>(0), () -> LayerListSettings {
  /**
   * Looks the model up again on every call instead of caching it, so callers always get whatever
   * the state handler currently holds.
   */
  override fun invoke(): LayerListSettings = stateHandlerAware.stateHandler.getStateModel(LayerListSettings::class.java)
}
