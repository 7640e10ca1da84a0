/*
 * Binds LoadState.SOURCE_INFO to TransformSettings.onImageRectChanged, passing the LoadState model
 * taken from the caller. It is the only handler here and is registered as a main-thread call, so
 * the synchrony and worker maps stay empty.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("ConstantConditions")
public class $TransformSettings_EventAccessor implements EventAccessorInterface {

    /**
     * Declared above its getter but otherwise like the other maps: empty, and never null.
     */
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
        mainThreadCalls.put("LoadState.SOURCE_INFO", (caller, rawObject, isRevert) -> {
            TransformSettings object = (TransformSettings) rawObject;
            {
                // The LoadState model is looked up when the event is handled, so the handler sees
                // the caller's current source info.
                object.onImageRectChanged(caller.getStateModel(LoadState.class));
            }
        });
        workerThreadCalls = new TreeMap<>();

        // If SOURCE_INFO was reported as an init call, the same handler is posted through
        // ThreadUtils.runOnMainThread, which keeps both init and event handling on the main
        // thread.
        initCall = (caller, rawObject, isRevert) -> {
            TransformSettings object = (TransformSettings) rawObject;
            if (caller.hasInitCall("LoadState.SOURCE_INFO")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        object.onImageRectChanged(caller.getStateModel(LoadState.class));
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
