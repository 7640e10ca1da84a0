/*
 * Draws the editor's preview image onto the screen with GL. Each doOperation pass asks the source
 * chain for a preview texture of only the visible stage region, sampled to match the canvas scale.
 * It then draws that texture with a shared shape program onto a rect mapped into the viewport, and
 * adds a branding overlay when the product has one. While display updates are blocked, it keeps
 * drawing a frozen copy of the last result. In color pipette edit mode it also reads a small pixel
 * square around the pipette into the pipette state, and renderToBuffer runs the same drawing into
 * an offscreen framebuffer.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import kotlin.math.roundToInt
import ly.img.android.PESDK
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin

class RoxScreenOperation : RoxGlOperation() {

  private val showState: EditorShowState by stateHandlerResolve()

  private val colorPipetteState: ColorPipetteState by stateHandlerResolve()

  private val screenShape: GlRect by SetupInit(ScreenShapeFactory)
  private val offscreenTexture: GlFrameBufferTexture by SetupInit(OffscreenTextureFactory)
  private val shapeDrawProgram: GlProgramShapeDraw by SetupInit { GlProgramShapeDraw() }

  private val brandingTexture: GlImageTexture by lazy(BrandingTextureFactory)
  private val brandingShape: GlRect by lazy {
    GlRect().apply {
      val texRect = MultiRect.obtain(
          0f,
          0f,
          this@RoxScreenOperation.brandingTexture.width.toFloat(),
          this@RoxScreenOperation.brandingTexture.height.toFloat()
      )
      // The texture rect is flipped vertically before being set on the shape, and it is recycled
      // because only setTexture needs it.
      texRect.flipVertical()
      setTexture(texRect, width = this@RoxScreenOperation.brandingTexture.width, height = this@RoxScreenOperation.brandingTexture.height)
      texRect.recycle()
    }
  }

  // Frozen copy of the last result, shown while display updates are blocked.
  private var lastUpdateCopy: GlFrameBufferTexture? = null
  private var lastResult: GlTexture? = null

  private var estimatedMemoryConsumptionFactor: Float = 0f

  init {
    // doOperation draws into the current target and returns null, so there is no result to cache.
    this.canCache = false
  }

  override fun getEstimatedMemoryConsumptionFactor(): Float {
    return estimatedMemoryConsumptionFactor
  }

  override fun doOperation(requested: Requested): GlFrameBufferTexture? {
    val recycler = RecyclerMark.obtain()

    val canvasTransformation = showState.obtainCanvasTransformation().also { recycler.add(it) }
    // The stage rect is mapped back through the inverted canvas transformation into image
    // coordinates and rounded outward, which gives the image region visible on screen. Only that
    // region is requested from the source.
    val imageChunkRect = MultiRect.obtainIn(recycler, 0, 0, showState.stageWidth, showState.stageHeight).apply {
      mapRectWith(canvasTransformation.obtainInvertedIn(recycler))
      roundOut()
    }

    val lastUpdate = lastUpdateCopy
    val lastResultLocal = lastResult
    // The copy is taken only on the first blocked pass that has a previous result, and later
    // blocked passes reuse it. Once updates resume, the copy is released.
    if (showState.displayUpdatesBlocked && lastResultLocal != null && lastUpdate == null) {
      lastUpdateCopy = GlFrameBufferTexture().apply {
        setBehave(GLES20.GL_LINEAR)
        copyFrom(lastResultLocal)
      }
    } else if (!showState.displayUpdatesBlocked) {
      lastUpdateCopy?.releaseGlContext()
      lastUpdateCopy = null
    }

    var texture: GlTexture?

    Request.generateSourceRequest(requested).apply {
      setIsPreviewMode(true)
      setRegion(imageChunkRect)
      // Sampling is 1/scale but at least 1. A scale of 0.25 gives 4, so a zoomed-out view fetches
      // a coarser source, while a scale of 2 gives 0.5, which is raised to 1.
      setSourceSampling(1f / canvasTransformation.scale butMin 1f)
      texture = requestSourceAsTexture(this)
    }.recycle()

    lastResult = texture

    // The frozen copy takes precedence while it exists. The fresh texture is still requested so
    // that lastResult stays current.
    val outTex: GlTexture = lastUpdateCopy ?: texture!!

    // While updates are blocked, the shape keeps its last viewport mapping, so the frozen image
    // stays in place.
    if (!showState.displayUpdatesBlocked) {
      updateMagnifierIfNeeded(outTex)
      screenShape.setShapeInViewport(imageChunkRect, canvasTransformation)
    }

    screenShape.drawWith(shapeDrawProgram) {
      it.setUniformImage(lastUpdateCopy ?: outTex)
    }

    if (showState.product.hasBranding()) {
      // Branding is drawn at a third of its pixel size times uiDensity, offset 12 density-scaled
      // units from the stage origin.
      val pos = MultiRect.obtain(0f, 0f, brandingTexture.width / 3f * uiDensity, brandingTexture.height / 3f * uiDensity)
      pos.offset(12 * uiDensity, 12 * uiDensity)
      recycler.add(pos)
      brandingShape.setShape(pos, width = showState.stageWidth, height = showState.stageHeight)
      brandingShape.drawWith(shapeDrawProgram) {
        it.setUniformImage(brandingTexture)
      }
    }

    recycler.recycle()
    return null
  }

  private fun updateMagnifierIfNeeded(outTex: GlTexture) {
    if (colorPipetteState.isInEditMode) {
      val needColorUpdate = colorPipetteState.getAndRemoveColorDirtyFlag()
      // Pixels are read from a framebuffer texture, so any other texture is first copied into a
      // temporary one.
      val magnifierTexture = (outTex as? GlFrameBufferTexture ?: GlFrameBufferTexture().apply {
        setBehave(GLES20.GL_LINEAR)
        copyFrom(outTex)
      })

      // These ratios convert the pipette's stage coordinates into texture pixels.
      val stretchToInputX = magnifierTexture.width.toFloat() / showState.stageWidth
      val stretchToInputY = magnifierTexture.height.toFloat() / showState.stageHeight

      // Texture rows run bottom-up, so the y position is flipped.
      magnifierTexture.copyToRaw(rawBitmap,
          (colorPipetteState.positionX * stretchToInputX).roundToInt() - COLOR_PICKER_COLOR_PADDING,
          (magnifierTexture.textureHeight - 1f - (colorPipetteState.positionY * stretchToInputY)).roundToInt() - COLOR_PICKER_COLOR_PADDING,
          COLOR_PICKER_PREVIEW_SIZE,
          COLOR_PICKER_PREVIEW_SIZE)
      // A temporary copy is released again once it has been read.
      if (magnifierTexture !== outTex) magnifierTexture.releaseGlContext()

      rawBitmap.copyToBitmapBuffer(argbBuffer)

      colorPipetteState.setPreview(argbBuffer, COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE)

      // A dirty color flag takes the color from the preview immediately; otherwise only the
      // smoothed color advances.
      if (needColorUpdate) {
        colorPipetteState.takeColorFromPreview()
      } else {
        colorPipetteState.updateSmoothColor()
      }
    }
  }

  private val argbBuffer = IntArray(COLOR_PICKER_PREVIEW_SIZE * COLOR_PICKER_PREVIEW_SIZE)
  private val rawBitmap = GlRawBitmap(COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE)

  /**
   * Errors during drawing are printed and swallowed. stopRecord runs in finally, and the offscreen
   * texture is returned even when drawing failed.
   */
  fun renderToBuffer(): GlFrameBufferTexture {
    try {
      offscreenTexture.startRecord(true, 0)
      Request.obtain().apply {
        setIsPreviewMode(true)
        doOperation(this)
      }.recycle()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      offscreenTexture.stopRecord()
    }

    return offscreenTexture
  }

  @OnEvent("EditorShowState.PREVIEW_DIRTY")
  override fun flagAsDirty() {
    super.flagAsDirty()
  }

  companion object {
    /**
     * The padding is 7 density-scaled pixels, and the preview square is 2 × padding + 1 wide, so
     * the pipette pixel sits at its center. At density 2, the padding is 14 and the size is 29.
     */
    private val COLOR_PICKER_COLOR_PADDING = (7f * PESDK.getAppResource().displayMetrics.density).roundToInt()
    private val COLOR_PICKER_PREVIEW_SIZE = 1 + COLOR_PICKER_COLOR_PADDING * 2
  }
}
