/*
 * Triggers LoadState.loadSourceInfo with the EditorShowState model when the editor becomes ready
 * or the load source changes. Both events are registered as synchrony calls and the main-thread
 * and worker maps stay empty, so no handler here is posted to another thread.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings("ConstantConditions")
public class $LoadState_EventAccessor implements EventAccessorInterface {

    private static final TreeMap<String, Call> synchronyCalls;
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        synchronyCalls = new TreeMap<>();
        // Both keys map to the same action, so a ready signal and a source change are handled in
        // the same way.
        synchronyCalls.put("EditorShowState.IS_READY", (caller, rawObject, isRevert) -> {
            LoadState object = (LoadState) rawObject;
            {
                object.loadSourceInfo(caller.getStateModel(EditorShowState.class));
            }
        });
        synchronyCalls.put("LoadSettings.SOURCE", (caller, rawObject, isRevert) -> {
            LoadState object = (LoadState) rawObject;
            {
                object.loadSourceInfo(caller.getStateModel(EditorShowState.class));
            }
        });
        mainThreadCalls = new TreeMap<>();
        workerThreadCalls = new TreeMap<>();

        // Calls loadSourceInfo directly, without ThreadUtils, and only once even when both events
        // were reported.
        initCall = (caller, rawObject, isRevert) -> {
            LoadState object = (LoadState) rawObject;
            if (caller.hasInitCall("EditorShowState.IS_READY") || caller.hasInitCall("LoadSettings.SOURCE")) {
                object.loadSourceInfo(caller.getStateModel(EditorShowState.class));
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
