/*
 * Keeps one settings model per runtime class, in the order they were added, and binds each model
 * to this holder as it enters. Requests for a class that is not held return a held instance of a
 * subclass, or else a new model built with the no-argument constructor. Parcelling writes the
 * product, the URI-permission flag and every model, and the parcel constructor reads them back in
 * that order. The synchronized methods share one lock on this list for the map.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;
import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;

/**
 * The settings of an editor session before (and while) a {@link StateHandler} works with them, one
 * instance per class. It is Parcelable with all its settings.
 */
public class SettingsList implements SettingsHolderInterface {
  private final IMGLYProduct product;
  /**
   * Keyed by the exact runtime class; the linked map keeps insertion order, so models are
   * parcelled and restored in the order they were added.
   */
  private final LinkedHashMap<Class<?>, Settings<?>> settings = new LinkedHashMap<>();
  private boolean saveUriPermissions = true;

  public SettingsList() {
    this(IMGLYProduct.PESDK);
  }

  public SettingsList(@NonNull IMGLYProduct product) {
    this.product = product;
  }

  protected SettingsList(Parcel in) {
    // The read order here must match writeToParcel: product ordinal, flag byte, model count, then
    // the models.
    product = IMGLYProduct.values()[in.readInt()];
    saveUriPermissions = in.readByte() == 1;
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      add(in.<Settings<?>>readParcelable(getClass().getClassLoader()));
    }
  }

  private Settings<?> add(Settings<?> model) {
    // A model of a class already held replaces the old one; the new model is then bound to this
    // list so it can reach other settings through it.
    settings.put(model.getClass(), model);
    model.onBind(this);
    return model;
  }

  /**
   * @return the settings of the class, created with their defaults on first use; a base class
   * gives the settings of a subclass that are there already.
   */
  @SuppressWarnings("unchecked")
  @Override
  public synchronized <T extends Settings<?>> T getSettingsModel(Class<T> stateClass) {
    Settings<?> model = settings.get(stateClass);
    if (model == null) {
      // Runs only when no model is stored under this exact class; the first match in insertion
      // order wins, so asking for a base class returns a subclass instance already held.
      for (Settings<?> candidate : settings.values()) {
        if (stateClass.isInstance(candidate)) {
          return (T) candidate;
        }
      }
      try {
        // A class with no no-argument constructor, or one that cannot be instantiated, ends in an
        // IllegalArgumentException carrying the cause.
        model = add(stateClass.getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException("Settings class " + stateClass + " can not be created", e);
      }
    }
    return (T) model;
  }

  @Override
  public <T extends Settings<?>> T getSettingsModel(KClass<T> stateClass) {
    return getSettingsModel(JvmClassMappingKt.getJavaClass(stateClass));
  }

  /**
   * A settings list holds only settings; a state needs a {@link StateHandler}.
   */
  @SuppressWarnings("unchecked")
  @Override
  public <T extends StateObservable<?>> T get(Class<T> stateClass) {
    // Only settings classes can be served; any other state class throws StateUnboundedException.
    if (Settings.class.isAssignableFrom(stateClass)) {
      return (T) getSettingsModel((Class<Settings<?>>) (Class<?>) stateClass);
    }
    throw new StateObservable.StateUnboundedException();
  }

  @Override
  public <T extends StateObservable<?>> T get(KClass<T> stateClass) {
    return get(JvmClassMappingKt.getJavaClass(stateClass));
  }

  @Override
  public synchronized void reset(@NonNull Class<? extends Settings<?>> settingsClass) {
    // Drops the model stored under this exact class, then creates one with defaults, which moves
    // to the end of the insertion order.
    settings.remove(settingsClass);
    getSettingsModel(settingsClass);
  }

  @NonNull
  @Override
  public IMGLYProduct getProduct() {
    return product;
  }

  /**
   * No licence unlocks an optional feature here.
   */
  @Override
  public boolean hasFeature(@NonNull Feature feature) {
    return false;
  }

  @NonNull
  @Override
  public SettingsHolderInterface acquireReference() {
    return this;
  }

  @Override
  public boolean getSaveUriPermissions() {
    return saveUriPermissions;
  }

  @Override
  public void setSaveUriPermissions(boolean saveUriPermissions) {
    this.saveUriPermissions = saveUriPermissions;
  }

  /**
   * A settings list holds no resources.
   */
  @Override
  public void release() {
  }

  @NonNull
  @Override
  public synchronized Map<Class<? extends StateObservable<?>>, StateObservable<?>> getAsMap() {
    // A new map, so callers that change it do not change this list.
    HashMap<Class<? extends StateObservable<?>>, StateObservable<?>> map = new HashMap<>();
    for (Settings<?> model : settings.values()) {
      //noinspection unchecked
      map.put((Class<? extends StateObservable<?>>) model.getClass(), model);
    }
    return map;
  }

  @Override
  public synchronized void writeToParcel(@NonNull Parcel dest, int flags) {
    dest.writeInt(product.ordinal());
    // Written as 1 or 0, read back at the constructor as byte equals 1.
    dest.writeByte((byte) (saveUriPermissions ? 1 : 0));
    dest.writeInt(settings.size());
    for (Settings<?> model : settings.values()) {
      dest.writeParcelable(model, flags);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<SettingsList> CREATOR = new Parcelable.Creator<SettingsList>() {
    @Override
    public SettingsList createFromParcel(Parcel in) {
      return new SettingsList(in);
    }

    @Override
    public SettingsList[] newArray(int size) {
      return new SettingsList[size];
    }
  };
}
