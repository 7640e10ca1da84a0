package ly.img.android.pesdk.backend.model.state.manager

/**
 * Utility extension to easily configure an `Settings` instance.
 *
 * @param T the type of `Settings` to configure
 * @param block the configuration body
 * @return the updated SettingsList
 */
inline fun <reified T : Settings<*>?> SettingsList.configure(block: T.() -> Unit): SettingsList =
  apply { block(getSettingsModel(T::class.java)) }
