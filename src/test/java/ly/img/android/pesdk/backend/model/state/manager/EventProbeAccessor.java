/*
 * This table maps event names to EventProbe handlers for three kinds of delivery (synchronous,
 * main thread and worker thread) and adds one init call, in the form EventAccessorInterface asks
 * for. Each handler casts the raw object to EventProbe and records a label with the current
 * thread. The maps are static and filled once in the static block, so every instance returns the
 * same tables.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/**
 * The event table of {@link EventProbe}, in the style of the generated accessors.
 */
public class EventProbeAccessor implements EventAccessorInterface {
  /**
   * When the time-out fires, it records "timeOut" on the probe it was armed for.
   */
  private static final EventSetInterface.TimeOutCallback timeOut =
      (caller, rawObject) -> ((EventProbe) rawObject).on("timeOut");
  private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();
  private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<>();
  private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<>();
  /**
   * The init call records "init" only when the caller reports Probe.SYNC through hasInitCall.
   */
  private static final Call initCall = (caller, rawObject, isRevert) -> {
    if (caller.hasInitCall("Probe.SYNC")) {
      ((EventProbe) rawObject).on("init");
    }
  };

  static {
    synchronyCalls.put("Probe.SYNC", (caller, rawObject, isRevert) -> ((EventProbe) rawObject).on("sync"));
    // DEBOUNCE records nothing itself. It arms a 30 ms time-out with the shared callback, so
    // several dispatches in a row lead to one recorded call.
    synchronyCalls.put("Probe.DEBOUNCE", (caller, rawObject, isRevert) -> caller.setTimeOut(30, rawObject, timeOut));
    mainThreadCalls.put("Probe.MAIN", (caller, rawObject, isRevert) -> ((EventProbe) rawObject).on("main"));
    workerThreadCalls.put("Probe.WORK", (caller, rawObject, isRevert) -> ((EventProbe) rawObject).on("work"));
  }

  @NonNull
  @Override
  public Map<String, Call> getSynchronyCalls() {
    return synchronyCalls;
  }

  @NonNull
  @Override
  public Map<String, Call> getMainThreadCalls() {
    return mainThreadCalls;
  }

  @NonNull
  @Override
  public Map<String, Call> getWorkerThreadCalls() {
    return workerThreadCalls;
  }

  @NonNull
  @Override
  public Call getInitCall() {
    return initCall;
  }
}
