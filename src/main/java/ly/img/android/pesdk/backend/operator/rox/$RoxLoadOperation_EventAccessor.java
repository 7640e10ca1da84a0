/*
 * Routes events to a RoxLoadOperation through three maps keyed by event name, one for each thread
 * a call runs on, plus an init call. The getters hand out the same static maps and call to every
 * caller. Only EditorShowState.IMAGE_RECT is mapped, and it calls uploadImageToTexture.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings("ConstantConditions")
public class $RoxLoadOperation_EventAccessor implements EventAccessorInterface {

    private static final TreeMap<String, Call> synchronyCalls;
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        // The maps are built once, in the static block, before any getter can return them.
        synchronyCalls = new TreeMap<>();
        mainThreadCalls = new TreeMap<>();
        workerThreadCalls = new TreeMap<>();
        // Runs on a worker thread; an event sent by a revert is skipped (ignoreReverts).
        workerThreadCalls.put("EditorShowState.IMAGE_RECT", (caller, rawObject, isRevert) -> {
            // The cast assumes the object is a RoxLoadOperation; any other type throws
            // ClassCastException.
            RoxLoadOperation object = (RoxLoadOperation) rawObject;
            if (!isRevert) {
                object.uploadImageToTexture();
            }
        });

        // The handler asks for no init call (doInitCall = false), so nothing is replayed.
        initCall = (caller, rawObject, isRevert) -> {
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
