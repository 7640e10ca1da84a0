/*
 * Routes four WatermarkSettings events to a RoxWatermarkOperation, all in the synchronous map.
 * ALIGNMENT and INSET call invalidatePosition, IMAGE calls invalidateImageSource and SIZE calls
 * invalidateImageSize. The main thread and worker thread maps stay empty, the init call does
 * nothing, and each getter returns the same static instance to every caller.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

@SuppressWarnings("ConstantConditions")
public class $RoxWatermarkOperation_EventAccessor implements EventAccessorInterface {

    /**
     * A TreeMap keeps its keys sorted, so iteration runs ALIGNMENT, IMAGE, INSET, SIZE whatever
     * the order of the puts.
     */
    private static final TreeMap<String, Call> synchronyCalls;
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        synchronyCalls = new TreeMap<>();
        // Every handler runs on the thread that fires the event; inset and alignment share one.
        synchronyCalls.put("WatermarkSettings.ALIGNMENT", (caller, rawObject, isRevert) -> {
            // None of these calls reads isRevert, so a reverted change invalidates in the same way
            // as a new one.
            RoxWatermarkOperation object = (RoxWatermarkOperation) rawObject;
            {
                object.invalidatePosition();
            }
        });
        // An IMAGE event calls only invalidateImageSource, not invalidatePosition or
        // invalidateImageSize.
        synchronyCalls.put("WatermarkSettings.IMAGE", (caller, rawObject, isRevert) -> {
            RoxWatermarkOperation object = (RoxWatermarkOperation) rawObject;
            {
                object.invalidateImageSource();
            }
        });
        synchronyCalls.put("WatermarkSettings.INSET", (caller, rawObject, isRevert) -> {
            RoxWatermarkOperation object = (RoxWatermarkOperation) rawObject;
            {
                object.invalidatePosition();
            }
        });
        // A SIZE event reaches only invalidateImageSize; position and source are left to their own
        // events.
        synchronyCalls.put("WatermarkSettings.SIZE", (caller, rawObject, isRevert) -> {
            RoxWatermarkOperation object = (RoxWatermarkOperation) rawObject;
            {
                object.invalidateImageSize();
            }
        });
        mainThreadCalls = new TreeMap<>();
        workerThreadCalls = new TreeMap<>();

        // No handler asks for an init call (doInitCall = false), so nothing is replayed.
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
