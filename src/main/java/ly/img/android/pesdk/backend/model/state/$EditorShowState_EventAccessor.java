/*
 * Routes named state events to handler methods of an EditorShowState, using three static maps
 * keyed by event name plus one init call. Rotation and horizontal-flip events call
 * onImageRotationChanged with the TransformSettings model. Size and source-info events call
 * invalidateImageRect with the LoadState model. A transform revert schedules invalidateCrop
 * through the caller's timeout. Every handler casts the raw object to EditorShowState, so any
 * other object passed in fails with a ClassCastException.
 */
package ly.img.android.pesdk.backend.model.state;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

@SuppressWarnings("ConstantConditions")
public class $EditorShowState_EventAccessor implements EventAccessorInterface {
    /**
     * Kept as one static callback so that every timeout request passes the same instance. It holds
     * no state and recovers its target from the raw object.
     */
    private static final EventSetInterface.TimeOutCallback invalidateCrop =
            (caller, rawObject) -> {
                EditorShowState object = (EditorShowState) rawObject;
                object.invalidateCrop();
            }
            ;

    private static final TreeMap<String, Call> synchronyCalls = new TreeMap<>();
    private static final TreeMap<String, Call> mainThreadCalls;
    private static final TreeMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        synchronyCalls.put("TransformSettings.STATE_REVERTED", (caller, rawObject, isRevert) -> {
            EditorShowState object = (EditorShowState) rawObject;
            {
                // The crop is not invalidated right away: invalidateCrop is handed, together with
                // this object, to the caller's timeout with the value 30.
                caller.setTimeOut(30, object, invalidateCrop);
            }
        });
        mainThreadCalls = new TreeMap<>();
        mainThreadCalls.put("TransformSettings.HORIZONTAL_FLIP", (caller, rawObject, isRevert) -> {
            EditorShowState object = (EditorShowState) rawObject;
            {
                object.onImageRotationChanged(caller.getStateModel(TransformSettings.class));
            }
        });
        mainThreadCalls.put("TransformSettings.ROTATION", (caller, rawObject, isRevert) -> {
            EditorShowState object = (EditorShowState) rawObject;
            {
                object.onImageRotationChanged(caller.getStateModel(TransformSettings.class));
            }
        });
        workerThreadCalls = new TreeMap<>();
        workerThreadCalls.put("EditorShowState.CHANGE_SIZE", (caller, rawObject, isRevert) -> {
            EditorShowState object = (EditorShowState) rawObject;
            {
                object.invalidateImageRect(caller.getStateModel(LoadState.class));
            }
        });
        workerThreadCalls.put("LoadState.SOURCE_INFO", (caller, rawObject, isRevert) -> {
            EditorShowState object = (EditorShowState) rawObject;
            {
                object.invalidateImageRect(caller.getStateModel(LoadState.class));
            }
        });

        // Replays the handlers for the events that the caller reports through hasInitCall. The
        // main-thread handler is wrapped in ThreadUtils.runOnMainThread, while the worker and
        // synchrony handlers run directly on whatever thread invokes this call.
        initCall = (caller, rawObject, isRevert) -> {
            EditorShowState object = (EditorShowState) rawObject;
            // Both events lead to the same handler, so one check covers both and the handler runs
            // at most once per init call.
            if (caller.hasInitCall("TransformSettings.ROTATION") || caller.hasInitCall("TransformSettings.HORIZONTAL_FLIP")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        object.onImageRotationChanged(caller.getStateModel(TransformSettings.class));
                    }
                })
                ;
            }
            if (caller.hasInitCall("EditorShowState.CHANGE_SIZE") || caller.hasInitCall("LoadState.SOURCE_INFO")) {
                object.invalidateImageRect(caller.getStateModel(LoadState.class));
            }
            if (caller.hasInitCall("TransformSettings.STATE_REVERTED")) {
                caller.setTimeOut(30, object, invalidateCrop);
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
