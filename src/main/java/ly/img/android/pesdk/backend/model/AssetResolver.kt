package ly.img.android.pesdk.backend.model

import java.io.Serializable

/**
 * Resolves assets of type [T] from data (for example asset ids and values read from a saved
 * document). It is registered in the AssetConfig under its [resolverId]; each lookup makes a new
 * resolver for its data with [createNewResolver]. It is kept with the AssetConfig through a Parcel,
 * so an implementation must be serializable.
 */
interface AssetResolver<T> : Serializable {

    /**
     * The id the resolver is registered and looked up under.
     */
    val resolverId: String

    /**
     * @return a new resolver of the same kind for [data].
     */
    fun createNewResolver(data: Map<String, String>): AssetResolver<T>
}
