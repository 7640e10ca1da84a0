package ly.img.android.pesdk.backend.model.state.manager

import ly.img.android.pesdk.ui.activity.StateHandlerAware

/**
 * Resolve a [StateObservable] for the given [StateHandlerAware].
 */
inline fun <reified T : StateObservable<*>?> StateHandlerAware.stateHandlerResolve(): Lazy<T> =
  lazy { stateHandler.getStateModel(T::class.java) }

/**
 * Resolve a [StateObservable] for the given [StateHandlerAware] or use an instantly given one.
 */
inline fun <reified T : StateObservable<*>?> StateHandlerAware.stateHandlerResolve(settings: T?): Lazy<T> =
  lazy { settings ?: stateHandler.getStateModel(T::class.java) }

/**
 * Resolve a [StateObservable] for the given [StateObservable].
 */
inline fun <reified T : StateObservable<*>?> StateObservable<*>.stateHandlerResolve(): Lazy<T> =
  lazy { getStateModel(T::class.java) }

/**
 * Resolve a [StateObservable] for the given [StateObservable] or use an instantly given one.
 */
inline fun <reified T : StateObservable<*>?> StateObservable<*>.stateHandlerResolve(settings: T?): Lazy<T> =
  lazy { settings ?: getStateModel(T::class.java) }

/**
 * Resolve a [StateObservable] for the given [StateHandlerContext].
 */
inline fun <reified T : StateObservable<*>?> StateHandlerContext.stateHandlerResolve(): Lazy<T> =
  lazy { stateHandler.getStateModel(T::class.java) }
