/*
 * Routes three event keys to TransformUILayer handlers. The EditorShowState.TRANSFORMATION handler
 * sits in the synchrony map and receives the caller's EditorShowState model. The
 * TransformSettings.ASPECT and TransformSettings.ROTATION handlers sit in the main-thread map and
 * take no arguments. The init call repeats each handler whose key hasInitCall reports, in the
 * order transformation, aspect, rotation. The maps are static, filled once and shared by every
 * instance, and the worker-thread map stays empty.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $TransformUILayer_EventAccessor implements EventAccessorInterface {
  private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
  private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();
  private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();
  private static Call initCall;

  static {
    synchronyCalls.put("EditorShowState.TRANSFORMATION",(caller, rawObject, isRevert) -> {
      TransformUILayer object = (TransformUILayer) rawObject;
      object.onTransformationUpdated(caller.getStateModel(EditorShowState.class));
    });

    // The aspect and rotation handlers are registered as main-thread calls, unlike the
    // transformation handler above.
    mainThreadCalls.put("TransformSettings.ASPECT",(caller, rawObject, isRevert) -> {
      TransformUILayer object = (TransformUILayer) rawObject;
      object.onFitRectInvalidAfterAspectChange();
    });

    mainThreadCalls.put("TransformSettings.ROTATION",(caller, rawObject, isRevert) -> {
      TransformUILayer object = (TransformUILayer) rawObject;
      object.onFitRectInvalidAfterRotation();
    });

    initCall = (caller, rawObject, isRevert) -> {
      TransformUILayer object = (TransformUILayer) rawObject;
      // This check runs directly on the thread that runs the init call, matching its synchrony
      // registration.
      if(caller.hasInitCall("EditorShowState.TRANSFORMATION")) {
        object.onTransformationUpdated(caller.getStateModel(EditorShowState.class));
      }
      if(caller.hasInitCall("TransformSettings.ASPECT")) {
        // The aspect handler is posted through ThreadUtils.runOnMainThread rather than called
        // inline, so it keeps the main-thread placement of its map entry even when init runs on
        // another thread.
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
          @Override
          public void run() {
            object.onFitRectInvalidAfterAspectChange();
          }
        });
      }
      if(caller.hasInitCall("TransformSettings.ROTATION")) {
        // The rotation handler is posted the same way. It may therefore run after init returns,
        // after the aspect runnable posted above.
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
          @Override
          public void run() {
            object.onFitRectInvalidAfterRotation();
          }
        });
      }
    };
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
    // Returns the lambda built in the static block, which is never reassigned.
    return initCall;
  }
}
