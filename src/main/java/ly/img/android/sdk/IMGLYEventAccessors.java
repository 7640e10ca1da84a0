/*
 * Keeps one table from each class that receives events to the EventAccessorInterface object that
 * serves it, so a caller looks up the accessor by class. The table is a static HashMap filled once
 * by the static initializer when the class is first loaded, before any lookup can reach it. init
 * accepts a settings holder and does nothing with it, and the private constructor leaves only
 * static members.
 */
package ly.img.android.sdk;

import java.util.HashMap;

import ly.img.android.pesdk.backend.layer.$ColorPipetteUILayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.$TransformUILayer_EventAccessor;
import ly.img.android.pesdk.backend.layer.ColorPipetteUILayer;
import ly.img.android.pesdk.backend.layer.TransformUILayer;
import ly.img.android.pesdk.backend.layer.base.$GlLayerBase_EventAccessor;
import ly.img.android.pesdk.backend.layer.base.GlLayerBase;
import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.$EditorShowState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$HistoryState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$LayerListSettings_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$LoadState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$TransformSettings_EventAccessor;
import ly.img.android.pesdk.backend.model.state.$VideoState_EventAccessor;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.VideoState;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.operator.rox.$RoxLoadOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxScreenOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.$RoxWatermarkOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxScreenOperation;
import ly.img.android.pesdk.backend.operator.rox.RoxWatermarkOperation;

/**
 * The table of the generated event accessors: each class with {@code @OnEvent} methods maps to its
 * {@code $X_EventAccessor}. It is filled when this class loads.
 */
public final class IMGLYEventAccessors {
  /**
   * Keyed by the exact Class object, so a lookup with the class of a subclass finds nothing unless
   * that subclass has its own entry. The map is public and mutable, and a second put with the same
   * class would replace the accessor.
   */
  public static final HashMap<Class<?>, EventAccessorInterface> eventWrapper = new HashMap<>();

  static {
    // The twelve keys are distinct, so no put replaces another. A HashMap keeps no order, so the
    // grouping here (states, then UI layers, then the layer base, then operations) has no effect
    // on lookups.
    eventWrapper.put(EditorShowState.class, new $EditorShowState_EventAccessor());
    eventWrapper.put(HistoryState.class, new $HistoryState_EventAccessor());
    eventWrapper.put(LayerListSettings.class, new $LayerListSettings_EventAccessor());
    eventWrapper.put(LoadState.class, new $LoadState_EventAccessor());
    eventWrapper.put(TransformSettings.class, new $TransformSettings_EventAccessor());
    eventWrapper.put(VideoState.class, new $VideoState_EventAccessor());
    eventWrapper.put(ColorPipetteUILayer.class, new $ColorPipetteUILayer_EventAccessor());
    eventWrapper.put(TransformUILayer.class, new $TransformUILayer_EventAccessor());
    eventWrapper.put(GlLayerBase.class, new $GlLayerBase_EventAccessor());
    eventWrapper.put(RoxLoadOperation.class, new $RoxLoadOperation_EventAccessor());
    eventWrapper.put(RoxScreenOperation.class, new $RoxScreenOperation_EventAccessor());
    eventWrapper.put(RoxWatermarkOperation.class, new $RoxWatermarkOperation_EventAccessor());
  }

  /**
   * Never instantiated: the table and init are static.
   */
  private IMGLYEventAccessors() {
  }

  /**
   * Called once for each settings holder that starts; the accessors need nothing per holder.
   */
  public static void init(SettingsHolderInterface settingsHolder) {
  }
}
