package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import androidx.annotation.CallSuper
import androidx.annotation.MainThread
import ly.img.android.pesdk.utils.TransformedVector
import kotlin.jvm.JvmStatic

/**
 * This Element group allows you to create a "new" UI element
 * what is a users view of several other elements.
 */
@MainThread
abstract class UIGroupElement : TouchableUIElement() {
  val elements = ArrayList<TouchableUIElement>()

  companion object {
    // Shared by every group element and never reset, so IDs only grow within the process; the
    // counter is not synchronized, so calls are expected on the main thread.
    private var UNIQ_ID = 0
    @JvmStatic
    fun generateID() = UNIQ_ID++
  }

  init {
    // Centers the pivot at half width and half height, so the group transforms around its middle.
    relativePivot[0] = .5f
    relativePivot[1] = .5f
  }

  /**
   * Adds all items of this collection to [b] and returns this collection.
   */
  fun <A : Collection<C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
    b.addAll(this)
    return this
  }

  /**
   * Adds all values of this map to [b] and returns this map.
   */
  fun <A : Map<*, C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
    b.addAll(this.values)
    return this
  }

  /**
   * Adds this item to [b] and returns it.
   */
  fun <A, B : MutableCollection<A>> A.alsoAddTo(b: B): A {
    b.add(this)
    return this
  }

  /**
   * Get a registered touchable element with in the most closest distance to a screen position.
   *
   * @param screenPos The screen position as x and y.
   * @return A touchable element or null.
   */
  fun getTouchedElement(screenPos: FloatArray): TouchableUIElement? {
    return getTouchedElement(screenPos[0], screenPos[1])
  }

  /**
   * Get a registered touchable element with in the most closest distance to a screen position.
   *
   * @param screenPosX The x screen position.
   * @param screenPosY The y screen position.
   * @return A touchable element or null.
   */
  fun getTouchedElement(screenPosX: Float, screenPosY: Float): TouchableUIElement? {
    val vector = obtainLocalToWorldTransformedVector()
    vector.setDestinationPosition(screenPosX, screenPosY)
    val element = getTouchedElement(vector)
    vector.recycle()
    return element
  }

  /**
   * Get a registered touchable element with in the most closest distance to a touch event.
   *
   * @param vectorPos A transformed vector to the position from a touch event.
   * @return A touchable element or null.
   */
  fun getTouchedElement(vectorPos: TransformedVector): TouchableUIElement? {
    // The nearest child is picked by distance only; it is returned only if that same child also
    // accepts the touch within its tolerance, so a nearer child that rejects the touch hides a
    // farther one that would accept it.
    val preSelectedElement = elements.minByOrNull { it.getTouchDistanceInPixel(vectorPos) }

    return preSelectedElement?.takeIf {
      it.isTouchInsideTolerance(vectorPos)
    }
  }

  @CallSuper
  override fun isTouchInsideTolerance(vectorPos: TransformedVector): Boolean {
    // True as soon as any child can respond, so the group counts as touched when at least one
    // child does; an empty group never does.
    return elements.firstOrNull {
      it.canRespondToTouchAt(vectorPos)
    } != null
  }

  /**
   * Returns the distance to the nearest element, or [Float.MAX_VALUE] if there is none.
   */
  @CallSuper
  override fun getTouchDistance(vectorPos: TransformedVector): Float {
    getTouchDistanceInPixel(vectorPos)
    // Starts from Float.MAX_VALUE so an empty group reports no reachable distance rather than
    // zero.
    return elements.fold(Float.MAX_VALUE) { min, element ->
      Math.min(min, element.getTouchDistanceInPixel(vectorPos))
    }
  }

  override fun setSize(width: Float, height: Float) {
    super.setSize(width, height)
    // Children are laid out again from the world size after every resize.
    onSize(worldWidth, worldHeight)
  }

  override fun onDirtyWorld() {
    super.onDirtyWorld()
    // Also relays out after any world change, since the world size can change without a call to
    // setSize.
    onSize(worldWidth, worldHeight)
  }

  protected abstract fun onSize(width: Float, height: Float)

  override fun onDraw(canvas: Canvas) {
    elements.forEach { it.draw(canvas) }
  }

  override fun makeContrastTo(contrastReferanceColor: Int) {
    super.makeContrastTo(contrastReferanceColor)
    elements.forEach { it.makeContrastTo(contrastReferanceColor) }
  }

  @CallSuper
  override fun resetContrast() {
    super.resetContrast()
    elements.forEach { it.resetContrast() }
  }
}
