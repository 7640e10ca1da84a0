/*
 * Draws a straight line segment as a rotated element and measures touches against its thickness
 * band. setPos turns start and end points into position, length and rotation, and picks a matching
 * y offset and vertical pivot for each ThicknessDirection. mainColor keeps only the color given at
 * construction, while onDraw reapplies the current color on every draw.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint

import androidx.annotation.MainThread
import androidx.core.content.res.ResourcesCompat

import kotlin.math.abs

import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

@MainThread
class LineUIElement(
  var color: Int = ResourcesCompat.getColor(
    PESDK.getAppResource(),
    R.color.imgly_sprite_handle_line_color,
    PESDK.getAppContext().theme
  ),
  thicknessInDp: Float = TransformUILayer.EDGE_THICKNESS,
) : TouchableUIElement() {
  enum class ThicknessDirection {
    TOP, CENTER, BOTTOM,
  }

  override val mainColor: Int = color

  public override var width: Float
    get() = super.width
    set(value) {
      super.width = value
    }

  init {
    pivotPoint[0] = 0f
    pivotPoint[1] = 0f
    height = uiDensity * thicknessInDp

    paint.color = color
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = uiDensity * thicknessInDp
  }

  fun setPos(
    startX: Float,
    startY: Float,
    endX: Float,
    endY: Float,
    type: ThicknessDirection
  ) {
    x = startX
    // The offset matches the pivot fraction set below, so CENTER on a 4 px thick line adds 2.
    y = startY + when (type) {
      ThicknessDirection.TOP -> 0f
      ThicknessDirection.CENTER -> height / 2f
      ThicknessDirection.BOTTOM -> height
    }

    pivotPoint[1] = when (type) {
      ThicknessDirection.TOP -> 0f
      ThicknessDirection.CENTER -> 0.5f
      ThicknessDirection.BOTTOM -> 1f
    }

    width = VectorUtils.distance(startX, startY, endX, endY)
    rotation = VectorUtils.getAngle(startX, startY, endX, endY) + 180f
  }

  override fun onDraw(canvas: Canvas) {
    paint.color = color
    canvas.drawLine(0f, 0f, width, 0f, paint)
  }

  override fun getTouchDistance(vectorPos: TransformedVector): Float {
    val distance: Float

    val localPos = TransformedVector.obtain()
    localPos.updateTransformation(localTransformation)
    localPos.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

    // Short lines get slack along their length. If the tolerance times density were 20 and the
    // width 8, x could reach 12 past each end, while lines at least that long get none.
    val tolerance = (TOUCH_TOLERANCE_IN_DP * uiDensity - width).butMin(0f)
    distance = if (-tolerance <= localPos.sourcePositionX
      && localPos.sourcePositionX <= width + tolerance
    ) {
      ((abs(height / 2 - localPos.sourcePositionY) - height / 2)).butMin(0f)
    } else {
      Float.MAX_VALUE
    }
    localPos.recycle()
    return distance
  }
}
