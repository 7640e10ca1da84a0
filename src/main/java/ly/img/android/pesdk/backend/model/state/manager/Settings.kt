package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable

/**
 * Base of the settings models: the options of an editor session, kept in a [SettingsList] and
 * saved for undo and redo through [SaveState]s.
 */
abstract class Settings<E> : StateObservable<E>, Parcelable, Cloneable {

    constructor() : super()

    /**
     * The parcel is not read here. Subclasses read their own values.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(parcel: Parcel?) : super()

    /**
     * @return a snapshot of the revertible values, or null if there are none.
     */
    open fun createSaveState(): SaveState? = null

    /**
     * Sets the values of the snapshot back.
     */
    open fun revertState(saveState: SaveState?) {}

    open fun isRevertible(): Boolean = false

    open fun hasChanges(): Boolean = false

    open fun hasNonDefaults(): Boolean = false

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    override fun describeContents(): Int = 0

    override fun clone(): Any = super.clone()

    /**
     * A snapshot of the revertible values of one settings model, by the index of their value.
     * It parcels itself without knowing its settings class.
     */
    class SaveState internal constructor(internal val values: Map<Int, Any?>) {

        // The format is a count, then one pair of index and value for each entry, in the order
        // that writeToParcel writes them.
        constructor(parcel: Parcel) : this(HashMap<Int, Any?>().also { values ->
            repeat(parcel.readInt()) {
                values[parcel.readInt()] = parcel.readValue(SaveState::class.java.classLoader)
            }
        })

        fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(values.size)
            values.forEach { (index, value) ->
                parcel.writeInt(index)
                parcel.writeValue(value)
            }
        }

        /**
         * Binds the settings models held in this snapshot (the layers of a layer list) to the state handler.
         */
        fun initLayerSettings(stateHandler: StateHandler) {
            values.values.forEach { value ->
                (if (value is Collection<*>) value else listOf(value)).forEach {
                    // Collections are unpacked one level, so every layer of a layer list gets
                    // bound. Models that are already bound are skipped.
                    if (it is StateObservable<*> && !it.hasStateHandler()) it.onBind(stateHandler)
                }
            }
        }

        // A null snapshot counts as different. Otherwise the values are compared with equals.
        fun nonEquals(other: SaveState?): Boolean = other == null || values != other.values
    }
}
