package ly.img.android.pesdk.backend.model.state;

import android.graphics.Rect;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.layer.base.LayerI;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateObservable;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Use this Model to store all your Layer Information as Settings.
 * This model will store all your Layer information but also hold a
 * lazy loaded Layer instance.
 */
public abstract class AbsLayerSettings extends ImglySettings {

  /**
   * Resolved once on first use by getLayerListSettings() and reused afterwards.
   */
  private LayerListSettings layerListSettings;

  /**
   * This is a dummy layer that will be returned if for some reason no Layer could be generated.
   * It does nothing and answers every call with false.
   */
  protected static final LayerI DUMMY_LAYER = new LayerI() {

    public void setImageRect(@NonNull Rect rect) {
    }

    public void onMotionEvent(@NonNull TransformedMotionEvent event) {
    }

    public boolean doRespondOnClick(@NonNull TransformedMotionEvent event) {
      return false;
    }

    public boolean isSelectable() {
      return false;
    }


    public boolean isRelativeToCrop() {
      return false;
    }


    public boolean onAttached() {
      return false;
    }


    public boolean onDetached() {
      return false;
    }


    public void onSizeChanged(int w, int h) {
    }


    public void onActivated() {
    }


    public void onDeactivated() {
    }
  };

  @Deprecated
  public AbsLayerSettings(Class<? extends Enum> cls) {
  }

  /**
   * Create a new Settings Model.
   */
  public AbsLayerSettings() {
  }

  /**
   * Restores this model from a {Parcel}.
   */
  protected AbsLayerSettings(Parcel in) {
    super(in);
  }

  /**
   * Lazy access to the {ly.img.android.pesdk.backend.model.state.LayerListSettings}
   * of the bound settings.
   */
  public LayerListSettings getLayerListSettings() {
    if (layerListSettings == null) {
      layerListSettings = getSettingsModel(LayerListSettings.class);
    }
    return layerListSettings;
  }

  /**
   * Forwards the preview dirty call to the {LayerListSettings}.
   */
  public void callPreviewDirty() {
    getLayerListSettings().callPreviewDirty();
  }

  /**
   * This will bind this Model to the given settings holder.
   * @param settingsHolderInterface the settings holder to which this Model should be bound
   */
  protected void crossBind(@NonNull SettingsHolderInterface settingsHolderInterface) {
    if (settingsHolderInterface instanceof StateHandler) {
      // The cast picks the StateHandler overload at compile time; without it the general overload
      // would be used.
      super.onBind((StateHandler) settingsHolderInterface);
    } else if (settingsHolderInterface != null) {
      super.onBind(settingsHolderInterface);
    }
  }

  /**
   * This method will define the best canvasMode for this layer.
   * It is applied to the {EditorShowState} in
   * {ly.img.android.pesdk.backend.model.state.AbsLayerSettings#internalSetInEditMode(boolean, boolean)}
   *
   * @return Null if the current state of the canvas mode system should be kept
   */

  @Nullable
  public Integer layerCanvasMode() {
    return null;
  }

  /**
   * This method will reset the internal layer so it will be lazy rebuild on demand.
   */
  protected void resetLayer() {
    // The next getLayer() call builds a fresh layer through createLayer().
    layerI = null;
  }

  /**
   * This method call is used to init a layer.
   *
   * @return The layer used in this Settings class.
   */
  @NonNull
  protected abstract LayerI createLayer();

  /**
   * Skipped while unbound, so an unbound model never triggers layer creation here.
   */
  protected void onAttached() {
    if (hasStateHandler()) {
      getLayer().onAttached();
    }
  }

  protected void onDetached() {
    if (hasStateHandler()) {
      getLayer().onDetached();
    }
  }

  /**
   * The layer that is managed by this object is lazy loaded.
   *
   * @return the current instance of the internal Layer or {null}
   */
  public LayerI getLayerIfExist() {
    return layerI;
  }

  /**
   * Access the managed layer, creating it on demand.
   *
   * @return the layer or {@link #DUMMY_LAYER} if it could not be created
   */
  @NonNull
  final public LayerI getLayer() {
    LayerI layerI = this.layerI;
    if (layerI == null && hasStateHandler()) {
      try {
        // The rects are read before the lock is taken. If the model is unbound, this throws
        // StateUnboundedException before any lock is held, so the outer catch needs no unlock.
        EditorShowState editorShowState = getStateModel(EditorShowState.class);
        Rect showRect = editorShowState.getImageRect();
        Rect stageRect = editorShowState.getRealStageRect();
        // Every path after this point releases the lock exactly once: the finally block on the
        // creation path, or the explicit unlock in the else branch.
        layerCreationLock.lock();
        // Another thread may have created the layer while this one waited for the lock.
        if (this.layerI == null) {
          try {
            layerI = createLayer();
            this.layerI = layerI;
          } catch (StateObservable.StateUnboundedException ignore) {
            // The stateHandler is not bound (anymore), the layer is created on a later call.
            return DUMMY_LAYER;
          } catch (Exception e) {
            e.printStackTrace();
            return DUMMY_LAYER;
          } finally {
            layerCreationLock.unlock();
          }
          // The stage size is only pushed once the image rect has a real width. A width of 0 or 1
          // is treated as not yet laid out, and the layer then gets its size later through
          // onSizeChanged.
          if (showRect.width() > 1) {
            // onSizeChanged runs before setImageRect, so the layer knows the stage size when it
            // receives the image rect.
            layerI.onSizeChanged(stageRect.width(), stageRect.height());
            layerI.setImageRect(showRect);
          }
          return layerI;
        } else {
          layerCreationLock.unlock();
          return this.layerI;
        }
      } catch (StateObservable.StateUnboundedException ignore) {
        return DUMMY_LAYER;
      }
    } else if (layerI == null) {
      return DUMMY_LAYER;
    }

    return layerI;
  }

  /**
   * The lazy loaded layer of this Model.
   */
  protected LayerI layerI = null;

  /**
   * Lock used to make sure the same layer is not created twice.
   */
  protected Lock layerCreationLock = new ReentrantLock(true);

  /**
   * Sets the internal edit state and activates or deactivates the layer.
   *
   * @param editMode          the edit state to set
   * @param callListListNotify false to suppress selecting or deselecting in the LayerListSettings
   * @see #setInEditMode(boolean)
   * @see #getLayerListSettings()
   */
  protected void internalSetInEditMode(boolean editMode, boolean callListListNotify) {
    // Only a real change acts, so repeated calls with the same value do not activate, deactivate
    // or reselect the layer twice.
    if (isInEditMode != editMode) {
      isInEditMode = editMode;
      if (isInEditMode) {
        // The canvas mode is applied before onActivated, so the layer starts in the mode it asked
        // for. A null result keeps the current mode.
        final Integer canvasMode = layerCanvasMode();
        if (canvasMode != null) {
          EditorShowState editorShowState = getStateModel(EditorShowState.class);
          editorShowState.setCanvasMode(canvasMode);
        }
        // Callers pass false when the list selection is already being handled elsewhere, so it is
        // not set a second time.
        if (callListListNotify)
          getLayerListSettings().setSelected(this);

        getLayer().onActivated();
      } else {
        if (callListListNotify)
          getLayerListSettings().deselect(this);

        getLayer().onDeactivated();
      }
    }
  }

  public boolean isInEditMode = false;

  /**
   * Sets the edit state and selects or deselects this layer in the {LayerListSettings}.
   *
   * @param editMode the edit state to set
   * @see #getLayerListSettings()
   */
  public void setInEditMode(boolean editMode) {
    internalSetInEditMode(editMode, true);
  }

  /**
   * Sets the temporary move mode.
   */
  public void setInTempMoveMode(boolean status) {
    tempMoveMode = status;
  }

  private boolean tempMoveMode = false;

  /**
   * @return the temporary move mode
   * @see #setInTempMoveMode(boolean)
   */
  public final boolean isInTempMoveMode() {
    return tempMoveMode;
  }

  /**
   * @return true if this layer is the active layer of the {LayerListSettings}, otherwise false
   */
  public final boolean isInEditMode() {
    // Derived from the list's active layer, not from the isInEditMode field that
    // internalSetInEditMode keeps.
    LayerListSettings layerListSettings = getLayerListSettings();
    return layerListSettings.getActive() == this;
  }

  /**
   * @return true if there can be only one instance of this settings, otherwise false.
   */
  public abstract boolean isSingleton();

  /**
   * Move this Layer to the foreground of the list
   */
  public void bringToFront() {
    LayerListSettings layerListSettings = getSettingsModel(LayerListSettings.class);
    layerListSettings.bringLayerToFront(this);
  }

  public float getScaleDownFactor() {
    return 1F;
  }

  @Override
  public void writeToParcel(@NotNull Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  public boolean excludeInParcel() {
    return false;
  }

  /**
   * @return The tool identifier for this layer
   */
  @Nullable
  public abstract String getLayerToolId();

  public boolean canDumpValue() {
    return true;
  }
}
