/*
 * Adds two touchable adjuster lines to the bounding box, and both share one ID. The base onSize
 * places the edges and lines first. Then the adjusters are set at the left and right sides,
 * centered vertically.
 */
package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread
import kotlin.jvm.JvmField

/**
 * This UIElement manages the layer raw,
 * [BoundingBoxUIElement]
 */
@MainThread
class AdjustableBoundingBoxUIElement : BoundingBoxUIElement() {

    /**
     * This Lines are curser to adjust the a size of a Layer.
     */
    protected val adjusterLines: List<LineUIElement>

    init {

        adjusterLines =
                List(2) {
                    // Adjusters are drawn twice as thick as the base box's lines.
                    LineUIElement(EdgeUIElement.EDGE_COLOR, LINE_THICKNESS_IN_DP * 2f)
                            .apply {
                                width = LINE_LENGTH_IN_DP * uiDensity; touchable = true
                                visible = true;
                                // Pivot of the bounding box itself, not of the line
                                this@AdjustableBoundingBoxUIElement.relativePivot[0] = .5f
                                this@AdjustableBoundingBoxUIElement.relativePivot[1] = .5f
                                rotation = 90F;
                            }
                }.alsoAddTo(elements)


        // Adds one adjuster length (28 dp times density by default) to the minimum height.
        minHeight += LINE_LENGTH_IN_DP * uiDensity
        adjusterLines[0].id = ELEMENT_ADJUST
        adjusterLines[1].id = ELEMENT_ADJUST
    }

    override fun onSize(width: Float, height: Float) {
        super.onSize(width, height)

        adjusterLines[0].apply {
            x = LINE_THICKNESS_IN_DP * uiDensity / 2f
            // Example: a height of 200 and a line width of 56 give y = 72, so the line's width is
            // centered on 100.
            y = height / 2f - this.width / 2f
        }
        adjusterLines[1].apply {
            x = LINE_THICKNESS_IN_DP * uiDensity / 2f + width
            y = height / 2f - this.width / 2f
        }

    }

    companion object {
        @JvmField
        var LINE_LENGTH_IN_DP = 28f

        @JvmField
        val ELEMENT_ADJUST = UIGroupElement.generateID()
    }
}
