package ly.img.android.pesdk.annotations

/**
 * Marks a method that is called for the given events. The `$X_EventAccessor` table of its class
 * routes the call: a `@MainThread` method runs on the main thread, a `@WorkerThread` method on a
 * worker and any other one on the thread that sends the event.
 *
 * @property value the event names.
 * @property ignoreReverts true if the method is not called for events sent by a revert.
 * @property doInitCall false if the method is not called for events sent before its object was registered.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.SOURCE)
annotation class OnEvent(
    vararg val value: String,
    val ignoreReverts: Boolean = false,
    val doInitCall: Boolean = true
)
