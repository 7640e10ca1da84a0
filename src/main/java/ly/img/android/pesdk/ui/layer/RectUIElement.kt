/*
 * Draws a stroked rectangle pivoting at its centre and counts any touch inside an enlarged box
 * around its x and y as a hit. A hit reports 0 and a miss reports Float.MAX_VALUE, with nothing in
 * between.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint

import androidx.annotation.MainThread

import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector

@MainThread
class RectUIElement : TouchableUIElement() {
  override val mainColor: Int
    get() = paint.color

  init {
    relativePivot[0] = 0.5f
    relativePivot[1] = 0.5f

    paint.color = TransformUILayer.LINE_COLOR
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = TransformUILayer.EDGE_THICKNESS * uiDensity
  }

  override fun onDraw(canvas: Canvas) {
    canvas.drawRect(0f, 0f, width, height, paint)
  }

  override fun getTouchDistance(vectorPos: TransformedVector): Float {
    val inside: Boolean

    // The box reaches a full width and height on each side of x and y, each at least the touch
    // tolerance. It tests the raw source position, not a locally transformed one.
    val rect = MultiRect.obtain(
      x - width.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity),
      y - height.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity),
      x + width.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity),
      y + height.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity)
    )
    inside = rect.contains(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
    rect.recycle()
    return if (inside) {
      0f
    } else {
      Float.MAX_VALUE
    }
  }
}
