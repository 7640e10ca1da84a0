/*
 * These tests drive the editor history on live settings models held by one StateHandler. They save
 * snapshots of a crop mask and of the layer list, step back and forth, revert to the initial
 * snapshot, and restore a save state that went through a Parcel. A listener registered at
 * construction records each CropMaskSettings event with its revert flag. Each test changes a
 * value, saves, and then checks both the model's value and the events that undo or revert sent.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UndoRedoTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh handler
     * whose models and history start empty.
     */
    private val handler = StateHandler(RuntimeEnvironment.getApplication())
    private val events = ArrayList<Pair<String, Boolean>>()

    init {
        handler.registerSettingsEventListener(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                // Only CropMaskSettings events are kept, so events from other models cannot break
                // the exact list comparison below.
                if (event.startsWith("CropMaskSettings")) events += event to isRevert
            }
        })
    }

    @Test
    fun historySavesUndoesRedoesAndRevertsRealSettings() {
        val history = handler[HistoryState::class.java]
        val mask = handler[CropMaskSettings::class.java]
        // The initial snapshot holds the radius before any change, which the last assertion shows
        // is 0; revertToInitial returns to it.
        history.saveInitialState(CropMaskSettings::class.java, mask.createSaveState())
        mask.radius = 5
        history.save(0, CropMaskSettings::class.java)
        mask.radius = 9
        history.save(0, CropMaskSettings::class.java)
        // Clearing after the saves leaves in the list only the events that undo sends.
        events.clear()

        // Undo moves from the second save (radius 9) to the first (radius 5). It sends the changed
        // field's event and then STATE_REVERTED, both flagged as a revert.
        history.undo(0)
        assertEquals(5, mask.radius)
        assertEquals(listOf("CropMaskSettings.RADIUS" to true, "CropMaskSettings.STATE_REVERTED" to true), events)
        history.redo(0)
        assertEquals(9, mask.radius)
        // After redo the history stands at its newest save, so no redo step is left.
        assertFalse(history.hasRedoState(0))
        history.revertToInitial(0)
        assertEquals(0, mask.radius)
        // Reverting to the initial snapshot keeps the saved steps on the redo side.
        assertTrue(history.hasRedoState(0))
    }

    @Test
    fun undoAndRedoOfTheLayerListDetachAttachAndRedraw() {
        val history = handler[HistoryState::class.java]
        val list = handler[LayerListSettings::class.java]
        val a = ProbeLayerSettings()
        val b = ProbeLayerSettings()
        list.addLayer(a)
        // The two saves hold [a] and then [a, b].
        history.save(0, LayerListSettings::class.java)
        list.addLayer(b)
        history.save(0, LayerListSettings::class.java)
        val sent = ArrayList<String>()
        // This listener is registered after the saves, so it hears only what undo and redo send.
        handler.registerSettingsEventListener(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) { sent += event }
        })

        // Undo drops b from the list and detaches it after its earlier attach. a stays attached
        // with no second call, and the preview is marked dirty.
        history.undo(0)
        assertEquals(listOf(a), list.layerSettingsList.toList())
        assertEquals(listOf("attached", "detached"), b.probe.calls)
        assertEquals(listOf("attached"), a.probe.calls)
        assertTrue(EditorShowState.Event.PREVIEW_DIRTY in sent)
        // Redo puts the same instance b back and attaches it a third time.
        history.redo(0)
        assertEquals(listOf(a, b), list.layerSettingsList.toList())
        assertEquals(listOf("attached", "detached", "attached"), b.probe.calls)
    }

    @Test
    fun toolLevelHistoryUndoesInsideTheLevelAndDiscardsToTheLevelBelow() {
        val history = handler[HistoryState::class.java]
        val mask = handler[CropMaskSettings::class.java]
        mask.radius = 1
        // The level history starts from radius 1, the value at the moment startLevelHistory is
        // called, as the discard assertion shows.
        val manager = history.createHistoryManager(1, CropMaskSettings::class.java).startLevelHistory()
        mask.radius = 3
        manager.saveState()
        mask.radius = 4
        manager.saveState()

        manager.undoState()
        assertEquals(3, mask.radius)
        manager.redoState()
        assertEquals(4, mask.radius)
        // Discarding the level history drops the saves of 3 and 4 and restores 1, the value the
        // level started from.
        manager.discardLevelHistory()
        assertEquals(1, mask.radius)
    }

    @Test
    fun saveStateComesBackFromAParcelAndRevertsOnlyWhatChanged() {
        val watermark = handler[WatermarkSettings::class.java]
        watermark.size = 0.4f
        // The snapshot holds size 0.4 and the model's other current values.
        val saved = watermark.createSaveState()
        val parcel = Parcel.obtain()
        saved.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // After a write and read through the Parcel, the copy compares equal to the snapshot by
        // nonEquals.
        val restored = Settings.SaveState(parcel)
        assertFalse(restored.nonEquals(saved))

        val sent = ArrayList<String>()
        handler.registerSettingsEventListener(object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                sent += event
            }
        })
        watermark.size = 0.9f
        sent.clear()
        // Reverting from 0.9 to 0.4 sends only SIZE among field events, then STATE_REVERTED,
        // because size is the only value that differs.
        watermark.revertState(restored)

        assertEquals(0.4f, watermark.size)
        assertEquals(listOf(WatermarkSettings.Event.SIZE, "WatermarkSettings.STATE_REVERTED"), sent)
    }
}
