/*
 * Routes the events a GlLayerBase handles: each event name maps to a Call in one of three tables,
 * chosen by the thread it must run on, and an init call replays events sent before the object was
 * registered. The tables are static, built once when the class loads, and shared by every
 * instance.
 */
package ly.img.android.pesdk.backend.layer.base;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("ConstantConditions")
public class $GlLayerBase_EventAccessor implements EventAccessorInterface {

    /**
     * Event name to handler, for calls run on the thread that sends the event; empty for this
     * class.
     */
    private static final TreeMap<String, Call> synchronyCalls;
    private static final TreeMap<String, Call> mainThreadCalls;
    /**
     * Calls run on a worker thread; also empty here.
     */
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        synchronyCalls = new TreeMap<>();
        mainThreadCalls = new TreeMap<>();
        // The handler is @MainThread, so it runs on the main thread.
        mainThreadCalls.put("EditorShowState.TRANSFORMATION", (caller, rawObject, isRevert) -> {
            GlLayerBase object = (GlLayerBase) rawObject;
            {
                // The EditorShowState is fetched from the caller at call time, so the handler gets
                // its current state.
                object.onWorldTransformationChanged(caller.getStateModel(EditorShowState.class));
            }
        });
        workerThreadCalls = new TreeMap<>();

        // A transformation sent before the layer was registered is replayed on the main thread, as
        // a live event would be.
        initCall = (caller, rawObject, isRevert) -> {
            GlLayerBase object = (GlLayerBase) rawObject;
            // The replay runs only when the caller reports an init call for this event name.
            if (caller.hasInitCall("EditorShowState.TRANSFORMATION")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        object.onWorldTransformationChanged(caller.getStateModel(EditorShowState.class));
                    }
                })
                ;
            }
        }
        ;
    }

    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        // Returns the static map itself, so all instances share one table.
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
