package ly.img.android.pesdk.backend.operator.rox

import kotlin.jvm.internal.Lambda
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.ui.activity.StateHandlerAware

/**
 * Resolves the [TransformSettings] from the state handler on each call.
 *
 * @param stateHandlerAware Object which is [StateHandlerAware] and so can provide a [StateHandler]
 */
class RoxLayerCombineOperationTransformState(private val stateHandlerAware: StateHandlerAware) :
  Lambda<TransformSettings>(0), () -> TransformSettings {
  /**
   * Looks the model up again on every call instead of caching it, so callers always get whatever
   * the state handler currently holds.
   */
  override fun invoke(): TransformSettings = stateHandlerAware.stateHandler.getStateModel(TransformSettings::class.java)
}
