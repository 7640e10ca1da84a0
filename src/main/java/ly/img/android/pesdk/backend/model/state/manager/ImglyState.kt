package ly.img.android.pesdk.backend.model.state.manager

/**
 * Base of the runtime states of an editor session; they live only as long as their [StateHandler].
 */
abstract class ImglyState : StateObservable<Any>()
