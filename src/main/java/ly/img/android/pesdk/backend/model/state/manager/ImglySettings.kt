package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.constant.RevertStrategy

/**
 * Utility extension to easily configure an `Settings` instance.
 *
 * @param T the type of `Settings` to configure
 * @param block the configuration body
 * @return the updated SettingsList
 */
inline fun <reified T : Settings<*>?> SettingsList.configure(block: T.() -> Unit): SettingsList =
  apply { block(getSettingsModel(T::class.java)) }

/**
 * Settings whose values are declared as delegated properties with [value] or [ValueImp]. Setting a
 * value sends its events; the values are parcelled, cloned and saved for undo by their index.
 */
open class ImglySettings @JvmOverloads constructor(parcel: Parcel? = null) : Settings<Any>(parcel) {

    private val delegates = ArrayList<ValueImp<*>>()
    private var values = ArrayList<Any?>()

    /**
     * The values read from a parcel; each [ValueImp] takes its own when it is created, after this
     * constructor has returned.
     */
    private val restoredValues: List<NonPersistentWrapper>? = parcel?.let { source ->
        List(source.readInt()) {
            if (source.readInt() == 1) NonPersistentWrapper.Value(source.readValue(javaClass.classLoader))
            else NonPersistentWrapper.Empty
        }
    }

    /**
     * Declares a settings value.
     *
     * @param initValue the default value.
     * @param callOnChange the event sent when the value is set.
     * @param revertStrategy how the value is saved for undo.
     * @param isHasChangesMarker whether a changed value counts as a change of these settings.
     * @param persistent whether the value is kept when the settings are saved.
     */
    protected inline fun <reified T> value(
        initValue: T,
        callOnChange: String? = null,
        revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE,
        isHasChangesMarker: Boolean = true,
        persistent: Boolean = false
    ): ReadWriteProperty<Any?, T> = ValueImp(
        initValue,
        T::class.java,
        revertStrategy,
        isHasChangesMarker,
        if (callOnChange != null) arrayOf(callOnChange) else emptyArray(),
        persistent
    )

    private fun register(delegate: ValueImp<*>, initValue: Any?): Int {
        val index = delegates.size
        delegates.add(delegate)
        val restored = restoredValues?.getOrNull(index)
        values.add(if (restored is NonPersistentWrapper.Value) restored.value else initValue)
        return index
    }

    private fun setValue(index: Int, value: Any?, isRevert: Boolean) {
        values[index] = value
        delegates[index].callOnChange.forEach { dispatchEvent(it, isRevert) }
    }

    override fun hasChanges() = delegates.indices.any { delegates[it].isHasChangesMarker && values[it] != delegates[it].initValue }

    override fun hasNonDefaults() = delegates.indices.any { values[it] != delegates[it].initValue }

    override fun isRevertible() = delegates.any { it.revertStrategy != RevertStrategy.NONE }

    override fun createSaveState(): SaveState =
        SaveState(delegates.indices.filter { delegates[it].revertStrategy != RevertStrategy.NONE }.associateWithTo(HashMap()) { values[it] })

    /**
     * Sets the saved values back, sends the events of each value that changes as a revert, then
     * `"<ClassName>.STATE_REVERTED"`.
     */
    override fun revertState(saveState: SaveState?) {
        saveState ?: return
        saveState.values.forEach { (index, value) ->
            if (values[index] != value) setValue(index, value, true)
        }
        dispatchEvent("${javaClass.simpleName}.STATE_REVERTED", true)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(values.size)
        values.forEach {
            if (it == null || it is Parcelable || it is CharSequence || it is Serializable) {
                dest.writeInt(1)
                dest.writeValue(it)
            } else {
                dest.writeInt(0)
            }
        }
    }

    /**
     * The copy gets its own values, so setting a value of one leaves the other as it is.
     */
    override fun clone(): Any = (super.clone() as ImglySettings).also { it.values = ArrayList(values) }

    /**
     * A settings value. It belongs to the settings it is created in and keeps its value there.
     *
     * @param callOnChange the events sent when the value is set.
     * @param persistent whether the value is kept when the settings are saved.
     * @param reserved further options, not used here.
     */
    inner class ValueImp<T>(
        internal val initValue: T,
        val type: Class<out T>,
        val revertStrategy: RevertStrategy,
        val isHasChangesMarker: Boolean = true,
        internal val callOnChange: Array<String> = emptyArray(),
        val persistent: Boolean? = null,
        @Suppress("UNUSED_PARAMETER") vararg reserved: Any?
    ) : ReadWriteProperty<Any?, T> {
        private val index = register(this, initValue)

        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = (thisRef as ImglySettings).values[index] as T

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            (thisRef as ImglySettings).setValue(index, value, false)
        }
    }
}
