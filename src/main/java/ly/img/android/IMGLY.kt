package ly.img.android

import android.content.Context
import android.content.res.Resources

/**
 * Holds the application context of the library. It is set by the library's own start, when a
 * [ly.img.android.pesdk.backend.model.state.manager.StateHandler] is created with a context.
 */
object IMGLY {
    /**
     * Set and read on different threads, so every read sees the latest start.
     */
    @Volatile
    private var context: Context? = null

    internal fun initSDK(context: Context) {
        // The application context outlives any activity that was passed in; the given context is
        // kept only when it has none.
        this.context = context.applicationContext ?: context
    }

    val appContext: Context
        @JvmName("appContextValue") get() = getAppContext()

    val appResource: Resources
        @JvmName("appResourceValue") get() = getAppResource()

    @JvmStatic
    fun getAppContext(): Context =
        context ?: throw IllegalStateException("The SDK is not started, create a StateHandler with a Context first.")

    @JvmStatic
    fun getAppResource(): Resources = getAppContext().resources
}
