/*
 * Starts a render service found by class name at runtime as a foreground service, passing the
 * state handler's id and the broadcast action and permission as intent extras. It also reports
 * whether that class exists, throws when it does not, and looks up the permission a broadcast
 * receiver declares.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

object RenderServiceDispatcher {

  /**
   * Null when the class cannot be loaded, so isAvailable is false and startExport does nothing.
   */
  private val renderServiceClass: Class<*>? = try {
    Class.forName("ly.img.android.pesdk.backend.operator.headless.RenderService")
  } catch (e: ClassNotFoundException) {
    null
  }

  val isAvailable = renderServiceClass != null

  @JvmStatic
  fun startExport(
    context: Context,
    stateHandler: StateHandler,
    broadcastAction: String?,
    broadcastPermission: String?,
  ) {
    if (isAvailable) {
      ContextCompat.startForegroundService(
        context,
        Intent(context, renderServiceClass)
          .putExtra(EXTRA_STATE_HANDLER_ID, stateHandler.id)
          .putExtra(EXTRA_BROADCAST_ACTION, broadcastAction)
          .putExtra(EXTRA_BROADCAST_PERMISSION, broadcastPermission),
      )
    }
  }

  @JvmStatic
  fun errorIfUnavailable() {
    if (!isAvailable) {
      throw NoClassDefFoundError("Please enable headless rendering in your configuration.")
    }
  }

  @JvmStatic
  fun getBroadcastPermissionForReceiver(context: Context, name: String): String? {
    // Only the first matching receiver is used; the result is null when none matches or it
    // declares no permission.
    return context.packageManager
      .queryBroadcastReceivers(
        Intent().apply { action = name },
        0,
      )
      .run { if (size > 0) get(0).activityInfo.permission else null }
  }

  const val EXTRA_STATE_HANDLER_ID = "STATE_HANDLER_ID"
  const val EXTRA_BROADCAST_ACTION = "BROADCAST_ACTION"
  const val EXTRA_BROADCAST_PERMISSION = "BROADCAST_PERMISSION"
}
