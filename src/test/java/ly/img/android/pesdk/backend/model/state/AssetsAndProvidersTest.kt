/*
 * Tests AssetConfig lookup, adding, replacing and resolver creation; ProviderState listener
 * delivery and the settings event it sends; and a SettingsList and two Directory values surviving
 * a Parcel round trip. NoteAsset gives a second asset type that can share an id with a crop asset,
 * and CropResolver is a data class, so resolvers compare by their data map. Every test uses a
 * fresh StateHandler on the application context.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Looper
import android.os.Parcel
import ly.img.android.pesdk.backend.model.AssetResolver
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.Directory
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.configure
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An asset whose config type is its own class, so it is stored apart from crop assets even under
 * the same id; it writes nothing to a parcel.
 */
private class NoteAsset(id: String) : AbstractAsset(id) {
    override val configType get() = NoteAsset::class.java
    override fun writeToParcel(dest: Parcel, flags: Int) {}
}

private data class CropResolver(val data: Map<String, String> = emptyMap()) : AssetResolver<CropAspectAsset> {
    override val resolverId get() = "crop"
    /**
     * Returns a new resolver carrying the given data, which is what getResolver is checked to hand
     * back.
     */
    override fun createNewResolver(data: Map<String, String>) = CropResolver(data)
}

@RunWith(RobolectricTestRunner::class)
class AssetsAndProvidersTest {
    private val handler = StateHandler(RuntimeEnvironment.getApplication())

    @Test
    fun assetConfigFindsAddsReplacesAndResolves() {
        val config = handler[AssetConfig::class.java]
        // The free crop is registered by default as the very same instance, and a 16:9 aspect is
        // present with a crop height of 9.
        assertSame(CropAspectAsset.FREE_CROP, config.getAssetMap(CropAspectAsset::class.java)["imgly_crop_free"])
        assertEquals(9, config.requireAssetById(CropAspectAsset::class.java, "imgly_crop_16_9").cropHeight)

        val note = NoteAsset("imgly_crop_1_1")
        // Without the replace flag, an existing id is kept, so the default 1:1 asset with width 1
        // stays.
        config.addAsset(CropAspectAsset("imgly_crop_1_1", 2, 2, false), note)
        assertEquals(1, config.getAssetById(CropAspectAsset::class.java, "imgly_crop_1_1")!!.cropWidth)
        // With true as the first argument, the 2x2 asset replaces the default. The NoteAsset with
        // the same id sits under its own type either way.
        config.addAsset(true, CropAspectAsset("imgly_crop_1_1", 2, 2, false), note)
        assertEquals(2, config.getAssetById(CropAspectAsset::class.java, "imgly_crop_1_1")!!.cropWidth)
        assertSame(note, config.getAssetById(NoteAsset::class.java, "imgly_crop_1_1"))
        // requireAssetById fails for an unknown id instead of returning null.
        assertTrue(runCatching { config.requireAssetById(NoteAsset::class.java, "none") }.isFailure)

        config.registerResolver(CropResolver())
        // A known resolver id gives a new resolver built with the passed data; an unknown id gives
        // null.
        assertEquals(CropResolver(mapOf("id" to "a")), config.getResolver("crop", mapOf("id" to "a")))
        assertNull(config.getResolver("other", emptyMap()))
    }

    @Test
    fun providerUpdateReachesTheRegisteredListenersOnTheMainThread() {
        val providers = handler[ProviderState::class.java]
        val mainThread = Thread.currentThread()
        val heard = ArrayList<Pair<String, Thread>>()
        val events = ArrayList<String>()
        handler.registerSettingsEventListener(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                events += event
            }
        })
        val kept = object : ProviderState.OnProviderUpdate {
            override fun onProviderUpdate(providerName: String) {
                heard += providerName to Thread.currentThread()
            }
        }
        val removed = object : ProviderState.OnProviderUpdate {
            override fun onProviderUpdate(providerName: String) {
                heard += "removed" to Thread.currentThread()
            }
        }
        providers.addProviderUpdateListener(kept)
        providers.addProviderUpdateListener(removed)
        // A listener removed before the update must never be called, so "removed" never appears in
        // heard.
        providers.removeProviderUpdateListener(removed)

        // The background thread has finished, yet nothing has been heard: delivery is posted to
        // the main looper, not made on the calling thread.
        Thread { providers.updateProvider(ProviderState.WEATHER_PROVIDER_NAME) }.apply { start(); join() }
        assertTrue(heard.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // Called on the main thread, this update is heard without another idle.
        providers.updateProvider("Other")

        assertEquals(listOf(ProviderState.WEATHER_PROVIDER_NAME to mainThread, "Other" to mainThread), heard)
        // Only the weather provider's update sends a settings event; "Other" sends none.
        assertEquals(listOf(ProviderState.Event.WEATHER_PROVIDER_UPDATE), events)
    }

    @Test
    fun smallSettingsAndDirectoriesComeBackFromAParcel() {
        val list = SettingsList()
            .configure<AssetConfig> {
                addAsset(CropAspectAsset("imgly_crop_5_4", 5, 4, true))
                registerResolver(CropResolver())
            }
            .configure<CanvasSettings> {
                moveSpritesWithoutSelection = true
                autoSelectSprites = false
            }
            .configure<CropMaskSettings> { radius = 4 }
            .configure<UiConfigTheme> { theme = 7 }
        // The settings list and the two directories are written in this order and must be read
        // back in the same order.
        val parcel = Parcel.obtain()
        parcel.writeParcelable(list, 0)
        parcel.writeParcelable(Directory.DCIM, 0)
        parcel.writeParcelable(Directory.DOCUMENTS, 0)
        // Rewinds the parcel so reading starts from the first value written.
        parcel.setDataPosition(0)

        val copy = parcel.readParcelable(javaClass.classLoader, SettingsList::class.java)!!
        val config = copy.getSettingsModel(AssetConfig::class.java)
        assertEquals(CropAspectAsset("imgly_crop_5_4", 5, 4, true), config.getAssetById(CropAspectAsset::class.java, "imgly_crop_5_4"))
        // Besides the added assets, the default free crop also comes back equal after the round
        // trip.
        assertEquals(CropAspectAsset.FREE_CROP, config.getAssetById(CropAspectAsset::class.java, "imgly_crop_free"))
        // The registered resolver survives the parcel and still creates resolvers with new data.
        assertEquals(CropResolver(mapOf("k" to "v")), config.getResolver("crop", mapOf("k" to "v")))
        val canvas = copy.getSettingsModel(CanvasSettings::class.java)
        assertEquals(true to false, canvas.moveSpritesWithoutSelection to canvas.autoSelectSprites)
        assertEquals(4, copy.getSettingsModel(CropMaskSettings::class.java).radius)
        assertEquals(7, copy.getSettingsModel(UiConfigTheme::class.java).theme)
        assertEquals(Directory.DCIM.dir, parcel.readParcelable(javaClass.classLoader, Directory.EnvironmentDir::class.java)!!.dir)
        // DOCUMENTS comes back with the directory name "Documents".
        assertEquals("Documents", parcel.readParcelable(javaClass.classLoader, Directory.EnvironmentDir::class.java)!!.dir)
    }
}
