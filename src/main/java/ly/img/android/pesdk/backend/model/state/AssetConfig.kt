/*
 * Keeps a registry of assets grouped by their asset class, plus a table of resolvers keyed by
 * their own ids. Each asset class maps to its own ConfigMap, and a map is created the first time a
 * type is asked for or written to. addAsset routes each asset to the map for its configType.
 * Lookups by id read only the map for the class the caller names. Changes and non-default values
 * are never reported, whatever the contents.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.linker.ConfigMap
import kotlin.reflect.KClass

open class AssetConfig @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Starts with one map, for CropAspectAsset: free crop plus seven fixed ratios, each given as
     * width then height (16, 9 is landscape; 9, 16 is its portrait twin).
     */
    private var assetMaps by value(hashMapOf<Class<out AbstractAsset>, ConfigMap<in AbstractAsset>>().also {
        it[CropAspectAsset::class.java] =
            ConfigMap<AbstractAsset>(CropAspectAsset::class.java).apply {
                add(CropAspectAsset.FREE_CROP)
                add(CropAspectAsset("imgly_crop_1_1", 1, 1, false))
                add(CropAspectAsset("imgly_crop_16_9", 16, 9, false))
                add(CropAspectAsset("imgly_crop_9_16", 9, 16, false))
                add(CropAspectAsset("imgly_crop_4_3", 4, 3, false))
                add(CropAspectAsset("imgly_crop_3_4", 3, 4, false))
                add(CropAspectAsset("imgly_crop_3_2", 3, 2, false))
                add(CropAspectAsset("imgly_crop_2_3", 2, 3, false))
            }
    }, revertStrategy = RevertStrategy.NONE)

    private var resolver by value(hashMapOf<String, AssetResolver<*>>(), revertStrategy = RevertStrategy.NONE)

    @Suppress("MemberVisibilityCanBePrivate") fun <T : AbstractAsset> getAssetMap(type: KClass<T>): ConfigMap<T> = getAssetMap(type.java)
    /**
     * A type with no map yet gets a new empty ConfigMap stored under its class, so this never
     * returns null; the cast is unchecked because stored maps are typed ConfigMap<in
     * AbstractAsset>.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : AbstractAsset> getAssetMap(type: Class<T>) = assetMaps.getOrPut(type) { ConfigMap(type) } as ConfigMap<T>

    @Suppress("UNCHECKED_CAST")
    private fun internalGetAssetMap(type: Class<out AbstractAsset>) = assetMaps.getOrPut(type) { ConfigMap(type) }


    fun addAsset(vararg configs: AbstractAsset) = addAsset(false, *configs)

    /**
     * The last map is reused while consecutive assets share a configType. For crop, crop, other,
     * only two lookups are made. With overrideExisting, addOrReplace is called instead of add.
     */
    fun addAsset(overrideExisting: Boolean, vararg configs: AbstractAsset) {
        var map: ConfigMap<in AbstractAsset>? = null
        configs.forEach {
            val type = it.configType
            if (map == null || type != map!!.configType) map = internalGetAssetMap(type)
            if (overrideExisting) map?.addOrReplace(it)
            else map?.add(it)
        }
    }

    /**
     * A second resolver with the same resolverId replaces the first.
     */
    fun registerResolver(assetResolver: AssetResolver<*>) {
        resolver[assetResolver.resolverId] = assetResolver
    }

    /**
     * Returns null for an unknown id; otherwise it returns the new resolver that the stored one
     * builds from data.
     */
    fun getResolver(id: String, data: Map<String, String>): AssetResolver<*>? {
        return resolver[id]?.createNewResolver(data)
    }

    /**
     * Same lookup as getAssetById, but a missing asset throws with the id and type in the message.
     */
    @Throws(RuntimeException::class)
    fun <T : AbstractAsset> requireAssetById(type: Class<T>, id: String): T {
        return getAssetById(type, id)
            ?: throw RuntimeException("No asset found with ID \"$id\" and type \"$type\"")
    }

    fun <T : AbstractAsset> getAssetById(type: KClass<T>, id: String?) = getAssetById(type.java, id)
    /**
     * Unlike getAssetMap, this never creates a map: an unknown type or id yields null.
     */
    fun <T : AbstractAsset> getAssetById(type: Class<T>, id: String?): T? {
        @Suppress("UNCHECKED_CAST")
        return assetMaps[type]?.get(id) as T?
    }

    override fun hasChanges() = false
    override fun hasNonDefaults() = false

    override fun describeContents(): Int {
        return 0
    }

    public override fun clone() = super.clone()

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AssetConfig> = object : Parcelable.Creator<AssetConfig> {
            override fun createFromParcel(source: Parcel): AssetConfig {
                return AssetConfig(source)
            }

            override fun newArray(size: Int): Array<AssetConfig?> {
                return arrayOfNulls(size)
            }
        }
    }
}
