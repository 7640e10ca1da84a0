package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread

/**
 * This UIElement manages the layer raw,
 */
@MainThread
open class BoundingBoxUIElement : UIGroupElement() {

    /**
     * This Edges are curser to manipulate a Layer.
     */
    private val edgeTopLeft: TouchableUIElement
    private val edgeTopRight: TouchableUIElement
    private val edgeBottomLeft: TouchableUIElement
    private val edgeBottomRight: TouchableUIElement

    /**
     * This lines connect the four [edges][edgeTopLeft] to an selection edge.
     */
    private val lines: List<LineUIElement>

    /**
     * Get the world width from this element
     * ([x1, y1] to [x2, y2]) added with the [PADDING_IN_DP],
     * see [transformations][localTransformation].
     */
    override var worldWidth: Float
        get() = super.worldWidth + PADDING_IN_DP * uiDensity * 2
        set(value) {
            // Setting passes through unchanged, so the getter's padding is never stored; reading
            // back gives the value plus 2 * PADDING_IN_DP * uiDensity.
            super.worldWidth = value
        }

    /**
     * Get the world height from this element ([x1, y1] to [x2, y2]) added with the [PADDING_IN_DP].
     * See [transformations][localTransformation].
     */
    override var worldHeight: Float
        get() = super.worldHeight + PADDING_IN_DP * uiDensity * 2
        set(value) {
            super.worldHeight = value
        }

    init {
        // the four edge elements
        edgeTopLeft = EdgeUIElement(EdgeUIElement.Type.TOP_LEFT)
                .apply { id = ELEMENT_TOP_LEFT }
                .alsoAddTo(elements)

        edgeTopRight = EdgeUIElement(EdgeUIElement.Type.TOP_RIGHT)
                .apply { id = ELEMENT_TOP_RIGHT }
                .alsoAddTo(elements)

        edgeBottomLeft = EdgeUIElement(EdgeUIElement.Type.BOTTOM_LEFT)
                .apply { id = ELEMENT_BOTTOM_LEFT }
                .alsoAddTo(elements)

        edgeBottomRight = EdgeUIElement(EdgeUIElement.Type.BOTTOM_RIGHT)
                .apply { id = ELEMENT_BOTTOM_RIGHT }
                .alsoAddTo(elements)


        /**
         * the Lines bit this Edges
         * ([set position][setPos])
         */
        lines = List(4) {
            // Lines 0 and 1 are the top and bottom edges, and lines 2 and 3 are the left and right
            // sides; their positions are set in onSize.
            LineUIElement(thicknessInDp = LINE_THICKNESS_IN_DP)
        }.alsoAddTo(elements)

        // Min Size with the line length
        minWorldWidth = (EdgeUIElement.EDGE_WIDTH_IN_DP * 2 + EDGE_LINE_GAP_IN_DP * 2) * uiDensity
        // The minimum keeps room for two corner edges and two gaps on each axis, so the lines
        // never get a negative length.
        minWorldHeight = (EdgeUIElement.EDGE_HEIGHT_IN_DP * 2 + EDGE_LINE_GAP_IN_DP * 2) * uiDensity

        relativePivot[0] = .5f
        relativePivot[1] = .5f
    }

    /**
     * Top-left stays at the origin. The other three corners must be moved before the lines read
     * their bounds.
     */
    override fun onSize(width: Float, height: Float) {
        edgeTopRight.apply {
            x = width
            y = 0F
        }
        edgeBottomRight.apply {
            x = width
            y = height
        }
        edgeBottomLeft.apply {
            x = 0F
            y = height
        }

        lines[0].apply {
            val begin = edgeTopLeft.obtainLocalBounds()
            val end = edgeTopRight.obtainLocalBounds()

            // The line runs from the gap after the top-left edge to the gap before the top-right
            // edge.
            setPos(
                    begin.right + EDGE_LINE_GAP_IN_DP * uiDensity, begin.top,
                    end.left - EDGE_LINE_GAP_IN_DP * uiDensity, end.top,
                    LineUIElement.ThicknessDirection.TOP)
            begin.recycle()
            end.recycle()
        }
        lines[1].apply {
            val begin = edgeBottomLeft.obtainLocalBounds()
            val end = edgeBottomRight.obtainLocalBounds()

            setPos(
                    begin.right + EDGE_LINE_GAP_IN_DP * uiDensity, begin.bottom,
                    end.left - EDGE_LINE_GAP_IN_DP * uiDensity, end.bottom,
                    LineUIElement.ThicknessDirection.TOP)

            begin.recycle()
            end.recycle()
        }

        // v-line
        lines[2].apply {
            val begin = edgeTopLeft.obtainLocalBounds()
            val end = edgeBottomLeft.obtainLocalBounds()

            // The vertical line runs along the left side of the edges, from below the top corner
            // to above the bottom corner.
            setPos(
                    begin.left, begin.bottom + EDGE_LINE_GAP_IN_DP * uiDensity,
                    end.left, end.top - EDGE_LINE_GAP_IN_DP * uiDensity,
                    LineUIElement.ThicknessDirection.TOP)
            begin.recycle()
            end.recycle()
        }
        lines[3].apply {
            val begin = edgeTopRight.obtainLocalBounds()
            val end = edgeBottomRight.obtainLocalBounds()

            // The line is drawn from bottom to top, because begin is the top-right corner and end
            // is the bottom-right corner.
            setPos(
                    end.right, end.top - EDGE_LINE_GAP_IN_DP * uiDensity,
                    begin.right, begin.bottom + EDGE_LINE_GAP_IN_DP * uiDensity,
                    LineUIElement.ThicknessDirection.TOP)
            begin.recycle()
            end.recycle()
        }
    }

    companion object {
        /**
         * The padding around the edges in dp.
         */
        @JvmStatic
        val PADDING_IN_DP = 8f
        /**
         * The gap between the edges and the lines in dp.
         */
        @JvmStatic
        val EDGE_LINE_GAP_IN_DP = 5f
        /**
         * The thickness of the lines in dp.
         */
        @JvmStatic
        val LINE_THICKNESS_IN_DP = 2f

        /**
         * IDs are generated once per class load and are shared by every bounding box instance.
         */
        @JvmStatic
        val ELEMENT_TOP_LEFT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_TOP_RIGHT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_BOTTOM_LEFT = UIGroupElement.generateID()
        @JvmStatic
        val ELEMENT_BOTTOM_RIGHT = UIGroupElement.generateID()
    }
}
