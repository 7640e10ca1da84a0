/*
 * Draws an L-shaped corner handle as a stroked path and reports how far a touch lies from its
 * corner. The path is built once in init from sizes derived from the shared dp constants, so
 * changing those constants only affects instances created afterwards, and setting width or height
 * throws. Each corner type adds a fixed quarter turn to the inherited rotation, so one path shape
 * serves all four corners.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import androidx.annotation.MainThread
import androidx.core.content.res.ResourcesCompat

import kotlin.jvm.JvmField

import ly.img.android.IMGLY
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

@MainThread
class EdgeUIElement(val type: Type) : TouchableUIElement() {
  enum class Type {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT,
  }

  companion object {
    @JvmField
    var EDGE_WIDTH_IN_DP = 14f

    @JvmField
    var EDGE_HEIGHT_IN_DP = 14f

    @JvmField
    var EDGE_COLOR = ResourcesCompat.getColor(
      IMGLY.getAppResource(), R.color.imgly_sprite_handle_thumb_color,
      IMGLY.getAppContext().theme
    )
  }

  private val path = Path()

  // The stored value is not read back; the reported rotation depends on the edge type.
  override var rotation: Float = 0f
    get() {
      // For example, a BOTTOM_RIGHT edge whose base rotation is 10 reports 190.
      return super.rotation + when (type) {
        EdgeUIElement.Type.TOP_LEFT -> {
          0
        }
        EdgeUIElement.Type.TOP_RIGHT -> {
          90
        }
        EdgeUIElement.Type.BOTTOM_RIGHT -> {
          180
        }
        EdgeUIElement.Type.BOTTOM_LEFT -> {
          270
        }
      }
    }
    set(value) {
      field = value
    }

  override var width: Float
    get() {
      return EDGE_WIDTH_IN_DP * uiDensity
    }
    set(value) {
      throw RuntimeException("Set width is not supported, change EdgeUIElement.EDGE_WIDTH_IN_DP instead.")
    }

  override var height: Float
    get() {
      return EDGE_HEIGHT_IN_DP * uiDensity
    }
    set(value) {
      throw RuntimeException("Set height is not supported, change EdgeUIElement.EDGE_HEIGHT_IN_DP instead.")
    }

  override val mainColor: Int
    get() = paint.color

  init {
    touchable = true
    paint.color = EDGE_COLOR
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = TransformUILayer.EDGE_THICKNESS * uiDensity

    // With 14 dp at density 2, the path runs from (0,28) up to (0,0) and across to (28,0), so the
    // corner sits at the local origin.
    path.moveTo(0f, height)
    path.lineTo(0f, 0f)
    path.lineTo(width, 0f)
  }

  override fun onDraw(canvas: Canvas) {
    canvas.drawPath(path, paint)
  }

  override fun getTouchDistance(vectorPos: TransformedVector): Float {
    val distance: Float

    // Maps the touch into local space, then returns its straight-line distance to that origin. The
    // pooled vector is recycled before the value is returned.
    val localPos = TransformedVector.obtain()
    localPos.updateTransformation(localTransformation)
    localPos.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

    distance = VectorUtils.distance(
      0f,
      0f,
      localPos.sourcePositionX,
      localPos.sourcePositionY
    )
    localPos.recycle()
    return distance
  }
}
