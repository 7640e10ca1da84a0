/*
 * Routes events to a RoxScreenOperation. EditorShowState.PREVIEW_DIRTY is the only mapped event;
 * it sits in the synchronous map and calls flagAsDirty. The init call also calls flagAsDirty when
 * the caller reports that event through hasInitCall. The main thread and worker thread maps stay
 * empty, and every getter returns the same static instance.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings("ConstantConditions")
public class $RoxScreenOperation_EventAccessor implements EventAccessorInterface {

    private static final TreeMap<String, Call> synchronyCalls;
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        synchronyCalls = new TreeMap<>();
        // Runs on the thread that fires the event, so the next frame is asked for at once.
        synchronyCalls.put("EditorShowState.PREVIEW_DIRTY", (caller, rawObject, isRevert) -> {
            // A rawObject of any other type throws ClassCastException here.
            RoxScreenOperation object = (RoxScreenOperation) rawObject;
            {
                // isRevert is not checked, so a reverted PREVIEW_DIRTY also flags the operation as
                // dirty.
                object.flagAsDirty();
            }
        });
        mainThreadCalls = new TreeMap<>();
        workerThreadCalls = new TreeMap<>();

        // A preview that became dirty before the operation was registered is flagged in this call.
        initCall = (caller, rawObject, isRevert) -> {
            RoxScreenOperation object = (RoxScreenOperation) rawObject;
            // The caller decides through hasInitCall whether this applies; when it returns false,
            // nothing is flagged at init.
            if (caller.hasInitCall("EditorShowState.PREVIEW_DIRTY")) {
                object.flagAsDirty();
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
