/*
 * Connects export start, load-source changes, and trim or source-info changes to three VideoState
 * handlers. All seven event keys are synchrony calls, and the main-thread and worker maps stay
 * empty. The init call replays the same handlers directly, with no thread switch. Five keys (the
 * four TrimSettings times and LoadState.SOURCE_INFO) share onVideoTrimLengthChanges, which takes
 * no arguments and so cannot tell which of them fired.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings("ConstantConditions")
public class $VideoState_EventAccessor implements EventAccessorInterface {

    private static final TreeMap<String, Call> synchronyCalls;
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        synchronyCalls = new TreeMap<>();
        // Export start calls only onStartExport; it does not recompute the trim length.
        synchronyCalls.put("EditorSaveState.EXPORT_START", (caller, rawObject, isRevert) -> {
            VideoState object = (VideoState) rawObject;
            {
                object.onStartExport();
            }
        });
        synchronyCalls.put("LoadSettings.SOURCE", (caller, rawObject, isRevert) -> {
            VideoState object = (VideoState) rawObject;
            {
                object.onSourceChanged();
            }
        });
        // Source info is grouped with the trim times, so a newly loaded source also updates the
        // trim length.
        synchronyCalls.put("LoadState.SOURCE_INFO", (caller, rawObject, isRevert) -> {
            VideoState object = (VideoState) rawObject;
            {
                object.onVideoTrimLengthChanges();
            }
        });
        synchronyCalls.put("TrimSettings.END_TIME", (caller, rawObject, isRevert) -> {
            VideoState object = (VideoState) rawObject;
            {
                object.onVideoTrimLengthChanges();
            }
        });
        synchronyCalls.put("TrimSettings.MAX_TIME", (caller, rawObject, isRevert) -> {
            VideoState object = (VideoState) rawObject;
            {
                object.onVideoTrimLengthChanges();
            }
        });
        synchronyCalls.put("TrimSettings.MIN_TIME", (caller, rawObject, isRevert) -> {
            VideoState object = (VideoState) rawObject;
            {
                object.onVideoTrimLengthChanges();
            }
        });
        synchronyCalls.put("TrimSettings.START_TIME", (caller, rawObject, isRevert) -> {
            VideoState object = (VideoState) rawObject;
            {
                object.onVideoTrimLengthChanges();
            }
        });
        mainThreadCalls = new TreeMap<>();
        workerThreadCalls = new TreeMap<>();

        // Replays the handlers in a fixed order: onSourceChanged, then onVideoTrimLengthChanges,
        // then onStartExport. Each runs at most once, and the trim handler runs once even if all
        // five of its events were reported. For example, init calls for LoadSettings.SOURCE and
        // TrimSettings.END_TIME run onSourceChanged and then onVideoTrimLengthChanges, but not
        // onStartExport.
        initCall = (caller, rawObject, isRevert) -> {
            VideoState object = (VideoState) rawObject;
            if (caller.hasInitCall("LoadSettings.SOURCE")) {
                object.onSourceChanged();
            }
            if (caller.hasInitCall("TrimSettings.START_TIME") || caller.hasInitCall("TrimSettings.END_TIME") || caller.hasInitCall("TrimSettings.MIN_TIME") || caller.hasInitCall("TrimSettings.MAX_TIME") || caller.hasInitCall("LoadState.SOURCE_INFO")) {
                object.onVideoTrimLengthChanges();
            }
            if (caller.hasInitCall("EditorSaveState.EXPORT_START")) {
                object.onStartExport();
            }
        }
        ;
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
