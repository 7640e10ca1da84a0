/*
 * Adds two arrow thumbs to a bounding box, centred above and below it and sharing one ID. setSize
 * records the requested size before the superclass applies it, and onSize offsets the thumbs by
 * the larger recorded side times relativeBackgroundSize, but at least minHeight. The thumbs start
 * hidden and untouchable.
 */
package ly.img.android.pesdk.ui.layer

import androidx.annotation.MainThread

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max

import ly.img.android.pesdk.kotlin_extension.butMin

@MainThread
class ScaleBackgroundBoundingBoxUIElement(
  thumbDrawable: Int
) : BoundingBoxUIElement() {
  protected val arrowThumbs: List<ArrowThumbUIElement>

  var relativeBackgroundSize: Float = 0.0f

  protected var actualWidth: Float = 0f
  protected var actualHeight: Float = 0f

  companion object {
    @JvmField
    var LINE_LENGTH_IN_DP = 28.0f

    @JvmStatic
    val ELEMENT_ADJUST_BACKGROUND: Int = UIGroupElement.generateID()
  }

  var enableBackgroundAdjustThumbs = false
    set(value) {
      // Visibility and touchability change only on a real toggle, so setting the same value again
      // does nothing.
      if (field != value) {
        arrowThumbs.forEach {
          it.visible = value
          it.touchable = value
        }
      }
      field = value
    }

  init {
    arrowThumbs = List(2) {
      ArrowThumbUIElement(ArrowThumbUIElement.THUMB_ALIGNMENT.CENTER, thumbDrawable).apply {
        width = LINE_LENGTH_IN_DP * uiDensity
        touchable = enableBackgroundAdjustThumbs
        visible = enableBackgroundAdjustThumbs
      }
    }.alsoAddTo(elements)
    minHeight += LINE_LENGTH_IN_DP * uiDensity

    arrowThumbs[0].id = ELEMENT_ADJUST_BACKGROUND
    arrowThumbs[1].id = ELEMENT_ADJUST_BACKGROUND
    relativeBackgroundSize = 0.1f
  }

  override fun setSize(width: Float, height: Float) {
    actualWidth = width
    actualHeight = height
    super.setSize(width, height)
  }

  override fun onSize(width: Float, height: Float) {
    super.onSize(width, height)

    val maxSize = max(actualWidth, actualHeight)
    // A 400 by 300 box with factor 0.1 gives an offset of 40, unless minHeight is larger.
    val backSize = (maxSize * relativeBackgroundSize).butMin(minHeight)

    arrowThumbs[0].apply {
      x = width / 2f
      y = 0f - backSize
    }
    arrowThumbs[1].apply {
      x = width / 2f
      y = height + backSize
      // The lower thumb is turned half a circle so its arrow faces the opposite way.
      rotation = 180f
    }
  }
}
