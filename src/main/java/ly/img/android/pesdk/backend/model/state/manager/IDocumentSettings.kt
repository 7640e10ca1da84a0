package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcelable
import kotlin.reflect.KClass

/**
 * Holds the state objects of one document and can be parcelled with them.
 */
interface IDocumentSettings : Parcelable {
    /**
     * Get a state object from a Kotlin class.
     *
     * @param stateClass of the wanted state Object
     * @return StateObject for class of StateClass
     */
    fun <StateClass : StateObservable<*>> get(stateClass: KClass<StateClass>?): StateClass

    /**
     * Get a state object from a class.
     *
     * @param stateClass of the wanted state Object
     * @param <StateClass>  typed StateObject of the stateClass State
     * @return StateObject for class of StateClass
     */
    fun <StateClass : StateObservable<*>> get(stateClass: Class<StateClass>?): StateClass

    /**
     * Whether the uri permissions of image sources are saved.
     */
    var saveUriPermissions: Boolean

    /**
     * Must be called when the instance is no longer needed.
     */
    fun release()

    /**
     * Returns all states mapped by their class.
     */
    fun getAsMap(): Map<Class<out StateObservable<*>>, StateObservable<*>>
}
