package ly.img.android.pesdk.linker

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset

/**
 * The assets of one [configType], by their id, in the order they were added. Parcelable, so it is
 * kept with the AssetConfig.
 */
class ConfigMap<T : AbstractAsset>(val configType: Class<out T>) : Parcelable {

    /**
     * Insertion order is kept; addOrReplace on an existing id keeps that id's original position.
     */
    private val assets = LinkedHashMap<String, T>()

    /**
     * Adds [asset]; an asset already held with the same id stays.
     */
    @Synchronized
    fun add(asset: T) {
        // The first asset added under an id wins.
        if (!assets.containsKey(asset.id)) assets[asset.id] = asset
    }

    /**
     * Adds [asset]; it replaces an asset held with the same id.
     */
    @Synchronized
    fun addOrReplace(asset: T) {
        assets[asset.id] = asset
    }

    /**
     * @return the asset with the [id], or null.
     */
    @Synchronized
    operator fun get(id: String?): T? = assets[id]

    @Synchronized
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The type name comes first, so createFromParcel can load the class before it reads the
        // items.
        dest.writeString(configType.name)
        dest.writeList(ArrayList(assets.values))
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ConfigMap<*>> = object : Parcelable.Creator<ConfigMap<*>> {
            override fun createFromParcel(source: Parcel): ConfigMap<*> {
                val loader = ConfigMap::class.java.classLoader
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(source.readString()!!, false, loader) as Class<out AbstractAsset>
                val items = ArrayList<AbstractAsset>()
                @Suppress("DEPRECATION")
                source.readList(items, loader)
                // Should the parcel hold an id twice, the later asset wins.
                return ConfigMap<AbstractAsset>(type).apply { items.forEach { addOrReplace(it) } }
            }

            override fun newArray(size: Int): Array<ConfigMap<*>?> = arrayOfNulls(size)
        }
    }
}
