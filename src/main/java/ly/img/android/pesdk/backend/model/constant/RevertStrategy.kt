package ly.img.android.pesdk.backend.model.constant

/**
 * How a settings value is saved for undo and redo.
 */
enum class RevertStrategy {
    /** The value is not saved and not reverted. */
    NONE,

    /** The value itself is saved and set back on revert. */
    PRIMITIVE
}
