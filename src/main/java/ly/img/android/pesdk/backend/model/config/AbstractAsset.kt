package ly.img.android.pesdk.backend.model.config

import android.os.Parcelable

/**
 * Base of the assets held by the AssetConfig. An asset has an [id] that is unique within its
 * [configType], the class whose asset map it belongs to. Assets are Parcelable, so they are kept
 * with their settings; a subclass writes its fields and has a `CREATOR`.
 */
abstract class AbstractAsset(val id: String) : Parcelable {

    /**
     * The class whose asset map holds this asset.
     */
    abstract val configType: Class<out AbstractAsset>

    /**
     * 0: the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0
}
