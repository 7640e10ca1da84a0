/*
 * onStartCommand posts the notification, finds the handler by the id extra and queues export on a
 * new GLThread. Export prepares the source and stage, registers an EXPORT_DONE callback, links
 * load, layer combine, watermark and save into the export chain of a RoxOperator, starts the
 * export and renders until that callback sets a local flag. Whatever export does, the GL thread is
 * quit, and then the broadcast and stopSelf are posted to the main thread; the broadcast is sent
 * only when export returned true.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import kotlin.math.roundToInt
import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxLayerCombineOperation
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.RoxWatermarkOperation
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Exports the photo of a live [StateHandler] in the background, as a foreground service started
 * by [RenderServiceDispatcher.startExport]: the export chain renders on a headless [GLThread]
 * until the file is written, then the broadcast of the start intent is sent and the service stops.
 */
class RenderService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called before any return, so the early stop below also comes after the notification was
        // posted.
        startForeground()
        // Null for a missing intent or extra, an id never registered, a released handler, or one
        // whose weak reference was cleared.
        val stateHandler = StateHandler.findById(intent?.getStringExtra(RenderServiceDispatcher.EXTRA_STATE_HANDLER_ID))
        if (stateHandler == null) {
            // stopSelf(startId) stops the service only if no later start command has come, so an
            // export queued by a later start keeps it running.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val action = intent?.getStringExtra(RenderServiceDispatcher.EXTRA_BROADCAST_ACTION)
        val permission = intent?.getStringExtra(RenderServiceDispatcher.EXTRA_BROADCAST_PERMISSION)

        val glThread = GLThread().apply { start() }
        glThread.queueEvent {
            var isWritten = false
            // If export throws, isWritten stays false, so the finally block quits the thread and
            // stops the service without a broadcast.
            try {
                isWritten = export(stateHandler)
            } finally {
                glThread.quit()
                ThreadUtils.postToMainThread {
                    // setPackage keeps the broadcast inside this app; a null permission means
                    // receivers need none.
                    if (isWritten && action != null) sendBroadcast(Intent(action).setPackage(packageName), permission)
                    stopSelf(startId)
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Runs the export chain until `EXPORT_DONE`; on the GL thread. Returns false, writing nothing,
     * when the source was not detected as an image.
     */
    private fun export(stateHandler: StateHandler): Boolean {
        val loadState = stateHandler[LoadState::class.java]
        // Source info is loaded here, on the GL thread, only if it is not ready yet.
        if (!loadState.isSourceInfoReady()) loadState.loadSourceInfo()
        if (loadState.sourceType != LoadState.SourceType.IMAGE) return false

        // The stage gets the export size.
        val aspect = stateHandler[TransformSettings::class.java].aspectConfig
        // A fixed aspect size is taken as it is, for example 1080 x 1080; otherwise the crop
        // region is rounded, so 1919.6 x 1080.4 gives 1920 x 1080.
        if (aspect.isHasFixedSize) {
            stateHandler[EditorShowState::class.java].setStage(aspect.cropWidth, aspect.cropHeight)
        } else {
            // The MultiRect comes from a pool and is recycled once its size has been read.
            val cropRegion = stateHandler[EditorShowState::class.java].getCropRegion(MultiRect.obtain())
            stateHandler[EditorShowState::class.java].setStage(cropRegion.width.roundToInt(), cropRegion.height.roundToInt())
            cropRegion.recycle()
        }

        var isDone = false
        val doneCallback = object : StateHandler.EventCallback {
            override fun onStateChanged(event: String, isRevert: Boolean) {
                isDone = true
            }
        }
        // Registered for EXPORT_DONE before startExport, so that event is not missed if it is sent
        // while the export starts.
        stateHandler.registerSettingsEventListener(doneCallback, PhotoEditorSaveSettings.Event.EXPORT_DONE)
        val operator = RoxOperator(stateHandler, true)
        try {
            operator.setExportOperations(
                RoxLoadOperation::class.java,
                RoxLayerCombineOperation::class.java,
                RoxWatermarkOperation::class.java,
                RoxSaveOperation::class.java
            )
            stateHandler[EditorSaveState::class.java].startExport()
            // Each pass renders the export chain again; the loop ends only when the callback has
            // set isDone.
            while (!isDone) operator.render(false)
        } finally {
            // Done in finally, so a render that throws leaves no callback on the handler and no GL
            // context held.
            stateHandler.unregisterSettingsEventListener(doneCallback)
            operator.releaseGlContext()
        }
        return true
    }

    @Suppress("DEPRECATION")
    private fun startForeground() {
        // From Android O a channel is needed; creating one whose id already exists does not add a
        // second.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Export", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else {
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Exporting")
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private companion object {
        const val CHANNEL_ID = "imgly_render_service"
        const val NOTIFICATION_ID = 0x1367
    }
}
