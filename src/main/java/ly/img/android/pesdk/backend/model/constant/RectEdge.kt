package ly.img.android.pesdk.backend.model.constant

/**
 * A corner of a rectangle.
 */
enum class RectEdge {
    /**
     * MultiRect.getEdges writes the corners in a different order from the order of these
     * constants.
     */
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
