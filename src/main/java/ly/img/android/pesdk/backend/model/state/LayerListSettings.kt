package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.MainThread
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.LayerList
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * The layers of the image, as [AbsLayerSettings], in drawing order: the first is drawn first
 * (bottom), the last on top. One of them can be active (selected for editing).
 *
 * The list is never changed in place: every change makes a new [LayerList], so a list read from
 * [layerSettingsList] (e.g. by the renderer on another thread) stays as it was, and saved states
 * for undo keep theirs.
 */
open class LayerListSettings @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

    /** A LayerList, or a plain list when read from a parcel. */
    private var layers by value<List<AbsLayerSettings>>(LayerList(this))

    /**
     * Read and written without the list lock. setSelected and deselect do not synchronize.
     */
    @Volatile
    private var activeLayer: AbsLayerSettings? = null

    /**
     * Kept so that layers added before a state handler exists are bound to the settings holder.
     */
    private var holder: SettingsHolderInterface? = null

    /**
     * The layers in drawing order (bottom first). Read only: change it with [addLayer] and
     * [bringLayerToFront].
     */
    val layerSettingsList: LayerList
        get() = layers.let { it as? LayerList ?: LayerList(this).apply { addAll(it) } }

    /**
     * Adds [layer] on top, binds it to the settings of this list and attaches it. A layer that is
     * held already, or a singleton layer whose class is held already, is not added again.
     */
    fun addLayer(layer: AbsLayerSettings) {
        synchronized(this) {
            val current = layerSettingsList
            // Compared by identity. A duplicate is dropped silently: it is not attached, and no
            // preview frame is asked for.
            if (current.any { it === layer || (layer.isSingleton() && it.javaClass == layer.javaClass) }) return
            // Bound before the new list is published, so no reader of the list sees an unbound
            // layer.
            bind(layer)
            // A new list replaces the old one. Readers holding the old list keep it unchanged.
            layers = LayerList(this).apply {
                addAll(current)
                add(layer)
            }
        }
        // Called outside the lock.
        layer.onAttached()
        callPreviewDirty()
    }

    /**
     * Makes [layer] the active layer: the layer active before is deactivated, and [layer] is put
     * into edit mode (its canvas mode is applied and it is activated).
     */
    fun setSelected(layer: AbsLayerSettings) {
        val previous = activeLayer
        activeLayer = layer
        // Selecting the active layer again only puts it into edit mode again.
        if (previous != null && previous !== layer) previous.internalSetInEditMode(false, false)
        layer.internalSetInEditMode(true, false)
    }

    /**
     * Takes [layer] out of edit mode; if it is the active layer, no layer is active any more.
     */
    fun deselect(layer: AbsLayerSettings) {
        // A layer that is not active still leaves edit mode, and the active layer stays as it is.
        if (activeLayer === layer) activeLayer = null
        layer.internalSetInEditMode(false, false)
    }

    /**
     * @return the active layer, or null.
     */
    fun getActive(): AbsLayerSettings? = activeLayer

    /**
     * Moves [layer] to the top of the list.
     */
    fun bringLayerToFront(layer: AbsLayerSettings) {
        synchronized(this) {
            val current = layerSettingsList
            // An absent layer, or one already on top, makes no new list and asks for no preview
            // frame.
            if (current.none { it === layer } || current.lastOrNull() === layer) return
            layers = LayerList(this).apply {
                // The other layers keep their order.
                current.filterTo(this) { it !== layer }
                add(layer)
            }
        }
        callPreviewDirty()
    }

    /**
     * Asks the [EditorShowState] for a new preview frame; nothing while there is no state handler.
     */
    fun callPreviewDirty() {
        // A list still held only by a SettingsList has no EditorShowState to ask.
        if (hasStateHandler()) getStateModel(EditorShowState::class.java).callPreviewDirty()
    }

    /**
     * Hands the stage size and the image rect of [showState] to the layer of each layer settings.
     */
    @MainThread
    fun setImageRect(showState: EditorShowState) {
        val imageRect = showState.getImageRect()
        val stageRect = showState.getRealStageRect()
        // Every layer gets the same rects, read once above.
        for (layerSettings in layerSettingsList) {
            val layer = layerSettings.getLayer()
            layer.onSizeChanged(stageRect.width(), stageRect.height())
            layer.setImageRect(imageRect)
        }
    }

    /**
     * Takes a saved list back: layers that left it are detached, layers that came back are bound
     * and attached, and a new preview frame is asked for.
     */
    override fun revertState(saveState: SaveState?) {
        // Read before super.revertState replaces the list.
        val before = layerSettingsList
        super.revertState(saveState)
        val after = layerSettingsList
        // Compared by identity, so an equal but distinct instance counts as a different layer.
        before.filter { layer -> after.none { it === layer } }.forEach { it.onDetached() }
        // Bound before it is attached.
        after.filter { layer -> before.none { it === layer } }.forEach { bind(it); it.onAttached() }
        callPreviewDirty()
    }

    override fun onBind(stateHandler: StateHandler) {
        super.onBind(stateHandler)
        // bind skips layers that already have a state handler.
        layerSettingsList.forEach { bind(it) }
    }

    override fun onBind(holder: SettingsHolderInterface) {
        super.onBind(holder)
        this.holder = holder
        layerSettingsList.forEach { bind(it) }
    }

    /**
     * Binds [layer] to the state handler of this list or, before there is one, to its settings
     * holder.
     */
    private fun bind(layer: AbsLayerSettings) {
        val stateHandler = settingsHandler
        if (stateHandler != null) {
            if (!layer.hasStateHandler()) layer.crossBind(stateHandler)
        } else {
            // With neither a handler nor a holder, nothing is bound.
            holder?.let { layer.crossBind(it) }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LayerListSettings> = object : Parcelable.Creator<LayerListSettings> {
            override fun createFromParcel(source: Parcel): LayerListSettings = LayerListSettings(source)

            override fun newArray(size: Int): Array<LayerListSettings?> = arrayOfNulls(size)
        }
    }
}
