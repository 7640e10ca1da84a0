/*
 * Marks each restored settings slot as holding a parcelled value or nothing.
 */
package ly.img.android.pesdk.backend.model.state.manager

sealed interface NonPersistentWrapper {
  data class Value(val value: Any?) : NonPersistentWrapper
  object Empty : NonPersistentWrapper
}
