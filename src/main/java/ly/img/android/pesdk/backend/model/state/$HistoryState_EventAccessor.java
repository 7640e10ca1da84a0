/*
 * Binds the LoadSettings.SOURCE event to HistoryState.onSourceInfoChanged as a main-thread call.
 * The synchrony and worker maps stay empty.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("ConstantConditions")
public class $HistoryState_EventAccessor implements EventAccessorInterface {

    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();
    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        // Keyed by event name; the TreeMap keeps its keys in string order.
        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("LoadSettings.SOURCE", (caller, rawObject, isRevert) -> {
            HistoryState object = (HistoryState) rawObject;
            {
                object.onSourceInfoChanged();
            }
        });
        workerThreadCalls = new TreeMap<>();

        // When the caller reports an init call for LoadSettings.SOURCE, the handler is posted
        // through ThreadUtils.runOnMainThread, so it runs on the same thread as the registered
        // main-thread call.
        initCall = (caller, rawObject, isRevert) -> {
            HistoryState object = (HistoryState) rawObject;
            if (caller.hasInitCall("LoadSettings.SOURCE")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        object.onSourceInfoChanged();
                    }
                })
                ;
            }
        }
        ;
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
