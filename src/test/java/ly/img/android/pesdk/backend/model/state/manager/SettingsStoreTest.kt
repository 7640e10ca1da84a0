/*
 * These tests check how settings are stored and served. A StateHandler hands out the very model
 * instances held in its SettingsList, bound to itself, and resolves a base class to the subclass
 * that is present. A SettingsList comes back from a Parcel with both its configured and its
 * default values. Each setter call sends its own event, with the revert flag off.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.net.Uri
import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.CropMaskSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.ui.activity.StateHandlerAware
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun handlerServesOneBoundModelPerClassFromItsSettingsList() {
        val uri = Uri.parse("file:///photo.jpg")
        // configure sets the source on the list's own LoadSettings before any handler exists.
        val list = SettingsList().configure<LoadSettings> { source = uri }
        val handler = StateHandler(context, list)

        val loadSettings = handler.getSettingsModel(LoadSettings::class.java)
        // The handler serves the same instance the list holds, so the value configured earlier is
        // visible through it.
        assertSame(list.getSettingsModel(LoadSettings::class.java), loadSettings)
        assertEquals(uri, loadSettings.source)
        assertTrue(loadSettings.hasStateHandler())
        // getStateModel and the index operator return the same single instance for a class.
        assertSame(handler.getStateModel(LoadState::class.java), handler[LoadState::class.java])
        val aware = object : StateHandlerAware {
            override val stateHandler = handler
        }
        // stateHandlerResolve gives a holder whose value is the handler's LoadState.
        assertSame(handler[LoadState::class.java], aware.stateHandlerResolve<LoadState>().value)

        // A base class resolves to the subclass that is there.
        val saveSettings = list.getSettingsModel(PhotoEditorSaveSettings::class.java)
        // Asking for SaveSettings returns the list's PhotoEditorSaveSettings instance.
        assertSame(saveSettings, handler.getSettingsModel(SaveSettings::class.java))
    }

    @Test
    fun settingsListComesBackFromAParcelWithItsValues() {
        val list = SettingsList()
            .configure<CropMaskSettings> { radius = 7 }
            .configure<WatermarkSettings> {
                size = 0.5f
                alignment = WatermarkSettings.Alignment.BOTTOM_LEFT
            }
        val parcel = Parcel.obtain()
        list.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)

        // The copy is rebuilt through the list's CREATOR from the same parcel data.
        val copy = SettingsList.CREATOR.createFromParcel(parcel)

        assertEquals(7, copy.getSettingsModel(CropMaskSettings::class.java).radius)
        val watermark = copy.getSettingsModel(WatermarkSettings::class.java)
        assertEquals(0.5f, watermark.size)
        assertEquals(WatermarkSettings.Alignment.BOTTOM_LEFT, watermark.alignment)
        // Inset was never configured, so this checks that a default value (0.05) also survives the
        // round trip.
        assertEquals(0.05f, watermark.inset)
    }

    @Test
    fun settingAValueSendsEachOfItsEvents() {
        val handler = StateHandler(context)
        val events = ArrayList<Pair<String, Boolean>>()
        handler.registerSettingsEventListener(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                events += event to isRevert
            }
        })

        // Each setter sends exactly one event with isRevert false. The output-uri event carries
        // the AbstractSaveSettings prefix rather than the class it was called on.
        handler[CropMaskSettings::class.java].radius = 3
        handler[PhotoEditorSaveSettings::class.java].setOutputToUri(Uri.parse("file:///out.jpg"))

        assertEquals(listOf("CropMaskSettings.RADIUS" to false, "AbstractSaveSettings.OUTPUT_URI" to false), events)
    }
}
