/*
 * Maps the key "EditorShowState.IMAGE_RECT" to a handler that casts the target to
 * ColorPipetteUILayer and passes the caller's EditorShowState model to onPreviewRect. The maps are
 * static, filled once in the static initializer and shared by every instance, and the getters
 * return those same maps. The main-thread and worker-thread maps stay empty.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;

public class $ColorPipetteUILayer_EventAccessor implements EventAccessorInterface {
  private static final TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
  private static final TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();
  private static final TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();
  private static Call initCall;

  static {
    synchronyCalls.put("EditorShowState.IMAGE_RECT",(caller, rawObject, isRevert) -> {
      ColorPipetteUILayer object = (ColorPipetteUILayer) rawObject;
      object.onPreviewRect(caller.getStateModel(EditorShowState.class));
    });

    initCall = (caller, rawObject, isRevert) -> {
      ColorPipetteUILayer object = (ColorPipetteUILayer) rawObject;
      // The handler is replayed only when the caller's hasInitCall reports this key.
      if(caller.hasInitCall("EditorShowState.IMAGE_RECT")) {
        object.onPreviewRect(caller.getStateModel(EditorShowState.class));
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
    return initCall;
  }
}
