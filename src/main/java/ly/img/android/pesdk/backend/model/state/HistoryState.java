package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.IntRange;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.annotations.OnEvent;
import ly.img.android.pesdk.backend.model.state.manager.ImglyPersistableState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

/**
 * Keeps track of the history levels of settings states and the Undo / Redo logic.
 */
public class HistoryState extends ImglyPersistableState {
  private static final boolean DEBUG = false;

  /**
   * Maps each history level to the settings classes registered for it. Level 0 starts with an
   * empty set.
   */
  private final SparseArray<Class<? extends Settings>[]> historyClassLevelMapping;
  private final SaveState initialSaveState;
  private final boolean hasInitialState;
  private final HistoryLevelList saveStates;
  @NonNull
  private final SparseIntArray positions;

  /**
   * The events the HistoryState will dispatch.
   */
  @ImglyEvents
  @SuppressWarnings("unused")
  public final static class Event {
    final private static String CLASS = "HistoryState.";

    /**
     * Dispatched by {@link HistoryState#redo(int)}
     */
    final public static String UNDO = CLASS + "UNDO";
    /**
     * Dispatched by {@link HistoryState#undo(int)} and {@link HistoryState#revertToInitial(int)}
     */
    final public static String REDO = CLASS + "REDO";
    final public static String HISTORY_LEVEL_LIST_CREATED = CLASS + "HISTORY_LEVEL_LIST_CREATED";
    final public static String CURRENT_STATE_UPDATED = CLASS + "CURRENT_STATE_UPDATED";
    final public static String HISTORY_CREATED = CLASS + "HISTORY_CREATED";
  }

  public HistoryState() {
    super();
    positions = new SparseIntArray();
    saveStates = new HistoryLevelList();
    historyClassLevelMapping = new SparseArray<>();
    initialSaveState = new SaveState();
    hasInitialState = false;
    registerHistoryClasses(0);
  }

  /**
   * The read order must mirror writeToParcel: initial state, presence byte, then level 0 position
   * and list, then the changed classes. Only level 0 is restored; higher levels start empty.
   */
  protected HistoryState(Parcel in) {
    super(in);
    positions = new SparseIntArray();
    saveStates = new HistoryLevelList();
    historyClassLevelMapping = new SparseArray<>();
    initialSaveState = new SaveState(in);
    hasInitialState = true;
    registerHistoryClasses(0);

    boolean hasSaveStates = in.readByte() == 1;
    if (hasSaveStates) {
      positions.append(0, in.readInt());
      saveStates.append(0, new SaveStateList(in));
    }

    // Collects the classes restored from the parcel, so that addPersistedEditStepToHistory can
    // record one level 0 step for them.
    changedSettingsList = new Class[in.readInt()];
    for (int i = 0; i < changedSettingsList.length; i++) {
      changedSettingsList[i] = (Class<? extends Settings>) in.readSerializable();
    }
  }

  @Override
  public void writeToParcel(@NonNull Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    initialSaveState.writeToParcel(dest, flags);
    // Only level 0 is written. Tool levels above it are lost on parceling.
    boolean hasSaveStates = positions.size() != 0;
    if (hasSaveStates) {
      dest.writeByte((byte) 1);
      dest.writeInt(positions.valueAt(0));
      saveStates.valueAt(0).writeToParcel(dest, flags);
    } else {
      dest.writeByte((byte) 0);
    }
    // The union of every registered class over all levels. A HashSet drops classes registered at
    // more than one level.
    HashSet<Class<? extends Settings>> changedSettingsList = new HashSet<>();
    for (int i = 0; i < historyClassLevelMapping.size(); i++) {
      changedSettingsList.addAll(Arrays.asList(historyClassLevelMapping.valueAt(i)));
    }
    dest.writeInt(changedSettingsList.size());
    for (Class<? extends Settings> settings : changedSettingsList) {
      dest.writeSerializable(settings);
    }
  }

  public static final Parcelable.Creator<HistoryState> CREATOR = new Parcelable.Creator<HistoryState>() {
    public HistoryState createFromParcel(Parcel in) {
      return new HistoryState(in);
    }

    public HistoryState[] newArray(int size) {
      return new HistoryState[size];
    }
  };

  @Override
  protected void onCreate() {
    super.onCreate();
    StateHandler stateHandler = getSettingsHandler();
    if (stateHandler != null) {
      for (int i = 0; i < saveStates.size(); i++) {
        SaveStateList list = saveStates.valueAt(i);
        for (SaveState saveState : list) {
          saveState.initLayerSettings(stateHandler);
        }
      }
      initialSaveState.initLayerSettings(stateHandler);
    }
  }


  private Class<? extends Settings>[] changedSettingsList = null;

  /**
   * Runs at most once per restore, because the list is nulled afterwards. The position is only
   * moved when the saved state differs from the current one.
   */
  public void addPersistedEditStepToHistory() {
    if (changedSettingsList != null && changedSettingsList.length > 0) {
      int pos = saveStates.get(0).save(changedSettingsList);
      if (pos >= 0) {
        positions.append(0, pos);
      }
      changedSettingsList = null;
    }
  }

  /**
   * If there is already an initial state, no initial states can be added with
   * {@link #saveInitialState(Class, Settings.SaveState)}.
   *
   * @return true if this state was restored with an initial state.
   */
  public boolean hasInitialState() {
    return hasInitialState;
  }

  /**
   * Adds an initial State for a Setting.
   * <br><b>IMPORTANT!</b> You can not add initial States to the HistoryState
   * if the hasInitialState call returns true.
   *
   * @param settingsClass the corresponding class for the saveState object.
   * @param saveState     the state for this class.
   * @see #hasInitialState() #hasInitialState
   */
  public void saveInitialState(@NonNull Class<? extends Settings> settingsClass, Settings.SaveState saveState) {
    if (!hasInitialState) {
      initialSaveState.put(settingsClass, saveState);
    }
  }

  /**
   * Registers Settings classes to one history level.
   *
   * @param level           the history level of this settings
   * @param historySettings Settings that are saved at this level.
   */
  @SafeVarargs
  public final void registerHistoryClasses(@IntRange(from = 0) int level,
                                           @NonNull Class<? extends Settings>... historySettings) {
    // append replaces any classes that were already registered for the same level.
    historyClassLevelMapping.append(level, historySettings);
  }

  /**
   * @param level the history level whose registered classes are removed
   */
  public void unregisterHistoryClasses(@IntRange(from = 0) int level) {
    historyClassLevelMapping.remove(level);
  }

  /**
   * Saves a state directly.
   * Prefer to store all actions in a {HistoryManager} and use {HistoryState#createHistoryManager}
   * for your main actions.
   *
   * @param level           the history level of this settings
   * @param historySettings Settings that changes are caught
   * @see #createHistoryManager
   */
  @SafeVarargs
  public final void save(@IntRange(from = 0) int level,
                         @NonNull Class<? extends Settings>... historySettings) {
    SaveStateList saveStateList = saveStates.get(level);
    // A negative result means nothing changed. In that case no new history step is recorded and no
    // event is dispatched.
    int position = saveStateList.save(historySettings);
    if (position >= 0) {
      positions.append(level, position);
      dispatchEvent(Event.HISTORY_CREATED);
    }
  }

  /**
   * Updates the current state of the level with the current values of the given settings.
   *
   * @see #createHistoryManager(int, Class[])
   */
  @SafeVarargs
  public final void update(@IntRange(from = 0) int level,
                           @NonNull Class<? extends Settings>... historySettings) {
    SaveStateList saveStateList = saveStates.get(level);
    saveStateList.update(historySettings);
    dispatchEvent(Event.HISTORY_CREATED);
  }

  /**
   * Updates the States of the given {Settings} classes if the {@link SaveState} does not
   * already exist.
   */
  @SafeVarargs
  public final void updateMissingStates(@IntRange(from = 0) int level,
                                        @NonNull Class<? extends Settings>... historySettings) {
    SaveStateList saveStateList = saveStates.get(level);
    saveStateList.updateMissingStates(historySettings);
    dispatchEvent(Event.HISTORY_CREATED);
  }


  /**
   * This will return the state relative to the current selected one.<br>
   * <br>
   * Example: pos: -1 returns the prev State<br>
   * Example: pos: 0 returns the current State
   * Example: pos: 1 returns the next State
   *
   * @param level  the history level of this settings to get
   * @param offset how many states to jump back or forward.
   * @return the State as Requested or null if State not exist
   */
  @Nullable
  protected SaveState getStateAt(@IntRange(from = 0) int level, int offset) {
    SaveStateList saveStateList = saveStates.get(level);
    return saveStateList.get(offset + getPosition(level));
  }

  public boolean hasRedoState(@IntRange(from = 0) int level) {
    return (saveStates.get(level).size() - 1) > getPosition(level);
  }

  public boolean hasUndoState(@IntRange(from = 0) int level) {
    return getPosition(level) > 0;
  }


  /**
   * Get the Current position of this level.
   *
   * @param level the history level of this settings
   * @return pos in {SaveState} list
   */
  public @IntRange(from = 0) int getPosition(@IntRange(from = 0) int level) {
    // Clamps into 0..size()-1, where size() counts the virtual entry at index 0. Example: with 2
    // stored states size() is 3, so a stored 5 reads as 2 and a stored -1 reads as 0.
    return Math.min(Math.max(positions.get(level, 0), 0), saveStates.get(level).size() - 1);
  }

  /**
   * Will return the current state.
   *
   * @param level the history level of this settings to get
   * @return the Current State
   */
  @Nullable
  public SaveState getCurrentState(@IntRange(from = 0) int level) {
    return getStateAt(level, 0);
  }

  /**
   * Call {@link SaveState#revertState()}
   * on next State
   *
   * @param level the history level of this settings
   */
  public void redo(@IntRange(from = 0) int level) {
    SaveState saveState = getNextSate(level);
    // The state is read before the position moves. At the end of the list it is null, and the
    // clamp in getPosition keeps the position valid.
    positions.append(level, getPosition(level) + 1);
    if (saveState != null) {
      saveState.revertState();
      dispatchEvent(Event.UNDO);
    }
  }


  /**
   * Call {@link SaveState#revertState()}
   * on previous State
   *
   * @param level the history level of this settings
   */
  public void undo(@IntRange(from = 0) int level) {
    SaveState saveState = getPrevSate(level);
    positions.append(level, getPosition(level) - 1);
    if (saveState != null) {
      saveState.revertState();
      dispatchEvent(Event.REDO);
    }
  }

  /**
   * Call {@link SaveState#revertState()}
   * on the first State of the level
   *
   * @param level the history level which shall revert to the initial state
   */
  public void revertToInitial(@IntRange(from = 0) int level) {
    // Index 0 is the current state of the level below, or the initial state on level 0.
    SaveState saveState = saveStates.get(level).get(0);
    positions.append(level, 0);
    if (saveState != null) {
      saveState.revertState();
      dispatchEvent(Event.REDO);
    }
  }

  /**
   * Return the next State.
   *
   * @param level the history level of this settings to get
   * @return null or the next state
   */
  @Nullable
  protected SaveState getNextSate(@IntRange(from = 0) int level) {
    return getStateAt(level, 1);
  }

  /**
   * Return the prev State.
   *
   * @param level the history level of this settings to get
   * @return null or the prev state
   */
  @Nullable
  protected SaveState getPrevSate(@IntRange(from = 0) int level) {
    return getStateAt(level, -1);
  }

  /**
   * This will remove every state that was made at this history level.
   * This only clears the history no Setting States will be reversed.
   *
   * @param level the history level of this settings to clear
   */
  @SuppressWarnings("WeakerAccess")
  public void removeAll(@IntRange(from = 0) int level) {
    saveStates.get(level).clear();
    dispatchEvent(Event.HISTORY_LEVEL_LIST_CREATED);
  }

  @MainThread
  @OnEvent("LoadSettings.SOURCE")
  public void onSourceInfoChanged() {
    // A new source invalidates the level 0 history and the initial state.
    saveStates.get(0).clear();
    positions.put(0, 0);
    initialSaveState.state.clear();
    dispatchEvent(Event.HISTORY_CREATED);
  }

  /**
   * Do not use this.
   *
   * @param level for which to get the history manager
   * @deprecated a HistoryManager without states is useless
   */
  @Deprecated
  @Nullable
  private HistoryManager createHistoryManager(@IntRange(from = 1L) int level) {
    throw new RuntimeException("You do not need an HistoryManager without historySettings");
  }

  /**
   * Returns a new HistoryManager that handles the history at the given level.
   * The states can be accepted to the upper level or discarded.
   *
   * @param level           the history level which this manager should use
   * @param historySettings the settings that changes are observed
   * @return a new History manager
   */
  @SafeVarargs
  @NonNull
  public final HistoryManager createHistoryManager(@IntRange(from = 1L) int level,
                                                   @NonNull @Size(min = 1L) Class<? extends Settings>... historySettings) {
    return new HistoryManager(level, historySettings);
  }

  /**
   * Creates an empty list on first access, so get() never returns null.
   */
  private class HistoryLevelList extends SparseArray<SaveStateList> {
    @NonNull
    @Override
    public SaveStateList get(@IntRange(from = 0) int level) {
      SaveStateList out = super.get(level);
      if (out == null) {
        out = new SaveStateList(level);
        put(level, out);
      }
      return out;
    }
  }

  /**
   * The states of one history level.
   * Index 0 is the current state of the level below or the initial state.
   */
  private class SaveStateList extends ArrayList<SaveState> {
    @IntRange(from = 0)
    private final int level;

    private SaveStateList(@IntRange(from = 0) int level) {
      this.level = level;
    }

    private SaveStateList(Parcel in) {
      int size = in.readInt();
      for (int i = 0; i < size; i++) {
        add(new SaveState(in));
      }
      level = in.readInt();
    }

    private void writeToParcel(Parcel parcel, int flags) {
      parcel.writeInt(super.size());
      for (int i = 0; i < super.size(); i++) {
        super.get(i).writeToParcel(parcel, flags);
      }
      parcel.writeInt(level);
    }

    /**
     * Appends a {SaveState} after the current position and deletes all following states,
     * if the values differ from the current state.
     *
     * @param levelClasses the classes to store from
     * @return the new position or -1 if nothing changed
     */
    @SafeVarargs
    @IntRange(from = -1)
    public final int save(
      @NonNull Class<? extends Settings>... levelClasses) {
      SaveState saveState = new SaveState();

      for (Class<? extends Settings> levelClass : levelClasses) {
        Settings settings = getStateModel(levelClass);
        saveState.put(levelClass, settings.createSaveState());
      }

      // Compared against the state at the current position, not the latest one, so saving after an
      // undo compares with what is shown.
      SaveState lastSaveState = getCurrentState();

      if (lastSaveState.hasChanges(saveState)) {
        // A new state discards any redo states after the current position.
        deleteAfter(HistoryState.this.getPosition(level));
        add(saveState);
        return size();
      }
      return -1;
    }


    @SafeVarargs
    public final void update(@NonNull Class<? extends Settings>... levelClasses) {
      // Overwrites the values at the current position instead of adding a step. At index 0 this
      // writes into the level below or the initial state.
      SaveState saveState = getCurrentState();
      for (Class<? extends Settings> levelClass : levelClasses) {
        Settings settings = getStateModel(levelClass);
        saveState.put(levelClass, settings.createSaveState());
      }
    }

    @SafeVarargs
    public final void updateMissingStates(@NonNull Class<? extends Settings>... levelClasses) {
      SaveState saveState = getCurrentState();
      for (Class<? extends Settings> levelClass : levelClasses) {
        if (!saveState.contains(levelClass)) {
          Settings settings = getStateModel(levelClass);
          Settings.SaveState settingsSaveState = settings.createSaveState();
          // A null save state is not stored, so the class stays missing and can be filled on a
          // later call.
          if (settingsSaveState != null){
            saveState.put(levelClass, settingsSaveState);
          }
        }
      }
    }

    @NonNull
    public SaveState getLatestState() {
      return get(this.size() - 1);
    }

    /**
     * Get the state at the current position
     *
     * @return the current state
     */
    @NonNull
    public SaveState getCurrentState() {
      return get(HistoryState.this.getPosition(level));
    }

    @Nullable
    @Override
    public SaveState get(@IntRange(from = 0) int index) {
      int arrayIndex = index - 1;
      if (0 <= arrayIndex) {
        return arrayIndex < super.size() ? super.get(arrayIndex) : null;
      }
      // Level 0 falls back to the initial state; higher levels chain down to the current state of
      // the level below.
      if (level <= 0) {
        return initialSaveState;
      }
      return saveStates.get(level - 1).getCurrentState();
    }

    @Override
    public int size() {
      return super.size() + 1;
    }

    /**
     * This will remove all states after pos.
     *
     * @param pos to delete after from
     */
    public void deleteAfter(@IntRange(from = 0) int pos) {
      final int size = this.size();
      if (0 < size && size >= pos + 1) {
        removeRange(pos + 1, size);
      }
    }

    @Override
    protected void removeRange(@IntRange(from = 1) int fromIndex, int toIndex) {
      super.removeRange(fromIndex - 1, toIndex - 1);
    }
  }


  private class SaveState {
    private final HashMap<Class<? extends Settings>, Settings.SaveState> state = new HashMap<>();

    private SaveState() {
    }

    private SaveState(Parcel in) {
      int size = in.readInt();
      for (int i = 0; i < size; i++) {
        Class<? extends Settings> clazz = (Class<? extends Settings>) in.readSerializable();
        // A flag byte marks whether a value follows; null values are kept as keys.
        if (in.readByte() == 1) {
          state.put(clazz, new Settings.SaveState(in));
        } else {
          state.put(clazz, null);
        }
      }
    }

    private void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(state.size());
      for (Map.Entry<Class<? extends Settings>, Settings.SaveState> entry : state.entrySet()) {
        dest.writeSerializable(entry.getKey());

        if (entry.getValue() != null) {
          dest.writeByte((byte) 1);
          entry.getValue().writeToParcel(dest, flags);
        } else {
          dest.writeByte((byte) 0);
        }
      }
    }

    private void initLayerSettings(@NonNull StateHandler stateHandler) {
      for (Settings.SaveState saveState : state.values()) {
        if (saveState != null) {
          saveState.initLayerSettings(stateHandler);
        }
      }
    }

    public void put(Class<? extends Settings> clazz, Settings.SaveState saveState) {
      state.put(clazz, saveState);
    }

    protected void revertState() {
      for (Map.Entry<Class<? extends Settings>, Settings.SaveState> entry : state.entrySet()) {
        Settings<?> observable = getStateModel(entry.getKey());
        // Settings that are not revertible keep their current values.
        if (observable.isRevertible()) {
          observable.revertState(entry.getValue());
        }
      }
    }

    /**
     * Only the keys of newState are checked. A key that is missing or holds null here counts as a
     * change.
     */
    protected boolean hasChanges(SaveState newState) {
      for (Map.Entry<Class<? extends Settings>, Settings.SaveState> entry : newState.state.entrySet()) {
        Settings.SaveState saveState = state.get(entry.getKey());
        if (saveState == null || saveState.nonEquals(entry.getValue())) {
          return true;
        }
      }
      return false;
    }

    protected boolean contains(Class<? extends Settings> settingsClass) {
      return state.containsKey(settingsClass);
    }
  }

  public class HistoryManager {
    @IntRange(from = 1)
    protected int toolHistoryLevel;
    @NonNull
    protected @Size(min = 1)
    Class<? extends Settings>[] historySettings;
    protected boolean entered = false;
    protected boolean leaved = false;

    @SafeVarargs
    protected HistoryManager(@IntRange(from = 1) int level,
                             @NonNull @Size(min = 1) Class<? extends Settings>... historySettings) {
      toolHistoryLevel = level;
      this.historySettings = historySettings;
    }

    /**
     * Starts the history of this level. Clears the level and completes the
     * missing states of the level below.
     *
     * @return this HistoryManager
     */
    public HistoryManager startLevelHistory() {
      // The level is cleared, and the level below is completed with its current values, so that
      // discardLevelHistory can revert to the state from before this manager started.
      removeAll(toolHistoryLevel);
      // We should updated missing states on the state before the currentLevel state.
      // So the updated values on the discard call are the state before this manager.
      updateMissingStates(toolHistoryLevel - 1, historySettings);
      entered = true;
      return this;
    }

    /**
     * A manager is single-use: it must be started, and it cannot be used again once it has been
     * accepted or discarded.
     */
    protected void checkStateIsValid() {
      if (!entered) {
        throw new IllegalStateException("You need to call startLevelHistory() before you can save the states");
      }
      if (leaved) {
        throw new IllegalStateException("Level is already accepted or discard, do not use this HistoryManager again");
      }
    }

    protected void acceptLevelHistory() {
      checkStateIsValid();
      leaved = true;
      // Level -1 is the state before the operation on this level
      save(toolHistoryLevel - 1, historySettings);
    }

    protected void discardLevelHistory() {
      checkStateIsValid();
      leaved = true;
      // Reverts to index 0, which is the current state of the level below as completed in
      // startLevelHistory.
      revertToInitial(toolHistoryLevel);
    }

    public void saveState() {
      checkStateIsValid();
      save(toolHistoryLevel, historySettings);
    }

    public void redoState() {
      checkStateIsValid();
      redo(toolHistoryLevel);
    }

    public void undoState() {
      checkStateIsValid();
      // The current values are stored at the current position before moving back, so a later redo
      // can return to them.
      update(toolHistoryLevel, historySettings);
      undo(toolHistoryLevel);
    }
  }
}
