package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass
import ly.img.android.Feature
import ly.img.android.IMGLYProduct

/**
 * Exposes typed settings lookup, reset and feature checks on top of IDocumentSettings;
 * implementations return one model per requested settings class.
 */
interface SettingsHolderInterface: IDocumentSettings {

  /**
   * Get a [Settings] of a given type.
   *
   * @param StateClass The type of the common state that should be returned
   * @param stateClass The class of the common state that should be returned
   *
   * @return the model in this settings list for the given [StateClass]
   */
  fun <StateClass : Settings<*>> getSettingsModel(stateClass: Class<StateClass>?): StateClass

  /**
   * Get a [Settings] of a given type.
   *
   * @param StateClass the type of the common state that should be returned
   * @param stateClass the class of the common state that should be returned
   *
   * @return the model in this settings list for the given [StateClass]
   */
  fun <StateClass : Settings<*>> getSettingsModel(stateClass: KClass<StateClass>?): StateClass

  /** Reset the given settings */
  fun reset(settingsClass: Class<out Settings<*>>)

  /** The product with features configuration for this StateHandler instance. */
  val product: IMGLYProduct

  /**
   * Check whether a feature is available.
   *
   * @return true if the feature should be active and has to be handled,
   * if the feature is not active the data has to be cleared.
   */
  fun hasFeature(feature: Feature): Boolean

  /**
   * Acquire a reference to this settings holder.
   *
   * @return self
   */
  fun acquireReference(): SettingsHolderInterface
}
