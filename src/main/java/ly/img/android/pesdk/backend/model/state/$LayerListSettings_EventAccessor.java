/*
 * Binds EditorShowState.IMAGE_RECT to LayerListSettings.setImageRect, which receives the
 * EditorShowState model fetched from the caller. This handler is registered only as a main-thread
 * call, and the synchrony and worker maps stay empty.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("ConstantConditions")
public class $LayerListSettings_EventAccessor implements EventAccessorInterface {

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
        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("EditorShowState.IMAGE_RECT", (caller, rawObject, isRevert) -> {
            LayerListSettings object = (LayerListSettings) rawObject;
            {
                // The rect is read from the caller's EditorShowState model when the call runs, not
                // carried in the event.
                object.setImageRect(caller.getStateModel(EditorShowState.class));
            }
        });
        workerThreadCalls = new TreeMap<>();

        // Replays the handler when the caller reports an init call for IMAGE_RECT, posting it
        // through ThreadUtils.runOnMainThread so it stays on the same thread as the map entry.
        // Without that init call, nothing happens.
        initCall = (caller, rawObject, isRevert) -> {
            LayerListSettings object = (LayerListSettings) rawObject;
            if (caller.hasInitCall("EditorShowState.IMAGE_RECT")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        object.setImageRect(caller.getStateModel(EditorShowState.class));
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
