package ly.img.android.pesdk.annotations

/**
 * Marks the object or class that lists the event names a state sends.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.SOURCE)
annotation class ImglyEvents
