package ly.img.android.pesdk.backend.model.state

import androidx.annotation.MainThread
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.WeakCallSet

/**
 * A Settings class that provides functionality to allow external data providers.
 */
open class ProviderState : ImglyState() {
    // ------------------------------------------- EVENTS ----------------------------------------
    @ImglyEvents
    object Event {
        /**
         * The event prefix is "SmartStickerConfig", not this class name, so listeners bound to
         * these event strings depend on that exact text.
         */
        private const val CLASS = "SmartStickerConfig"

        /** Is called when the WeatherProvider has changed its data. */
        const val WEATHER_PROVIDER_UPDATE = "$CLASS.WEATHER_PROVIDER_UPDATE"
    }


    /** Use this as Provider Name to identify the [WeatherProvider]. */
    companion object {
        const val WEATHER_PROVIDER_NAME = "WeatherProvider"
    }

    /**
     * Held as a WeakCallSet, so a listener that is no longer strongly referenced elsewhere can
     * drop out without being removed.
     */
    protected val updateListener = UpdateMap()

    /**
     * Use this interface to get Callbacks if data provider has been updated.
     */
    interface OnProviderUpdate {
        /**
         * This listener is called if data of one of the data provider has been updated.
         *
         * It is called on the main thread.
         *
         * @param providerName is the name of the Provider that has been updated.
         * @see WEATHER_PROVIDER_NAME
         */
        fun onProviderUpdate(providerName: String)
    }

    /**
     * Add a Callback that is fired if a provider has been updated.
     *
     * @param listener the callback object to get the callback.
     * @see OnProviderUpdate
     * @see UpdateMap
     * @see removeProviderUpdateListener
     */
    fun addProviderUpdateListener(listener: OnProviderUpdate) {
        updateListener.add(listener)
    }

    /**
     * Remove a Callback that was added via addProviderUpdateListener
     *
     * @param listener the callback object to get the callback that should be removed.
     * @see OnProviderUpdate
     * @see UpdateMap
     * @see addProviderUpdateListener
     */
    fun removeProviderUpdateListener(listener: OnProviderUpdate) {
        updateListener.remove(listener)
    }

    /**
     * Call this function to raise an update of a Provider.
     *
     * @param providerName the name of the provider that has been changed
     */
    fun updateProvider(providerName: String) {
        // Only the weather provider name also raises a state event; any other name reaches only
        // the registered listeners.
        if (providerName == WEATHER_PROVIDER_NAME) {
            dispatchEvent(Event.WEATHER_PROVIDER_UPDATE)
        }

        // Listeners always hear about every provider name, including the weather one, after the
        // event dispatch above.
        updateListener.onProviderUpdate(providerName)
    }

    /**
     * Implementation of the Callback collection map.
     *
     * Ensure that event call is done on the ui thread.
     */
    protected class UpdateMap : WeakCallSet<OnProviderUpdate>() {
        /**
         * May be called from any thread; the runnable below moves the listener calls onto the main
         * thread.
         */
        internal fun onProviderUpdate(providerName: String) {
            // The trailing () invokes the runnable at once, which is what hands the forEach over
            // to the main thread.
            object : ThreadUtils.MainThreadRunnable() {
                @MainThread
                override fun run() =
                    forEach { providerUpdate -> providerUpdate.onProviderUpdate(providerName) }
            }()
        }
    }
}
