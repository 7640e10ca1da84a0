package ly.img.android.pesdk.annotations

/**
 * Marks the class that dispatches the events to the `$X_EventAccessor` tables.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class EventDispatcher
