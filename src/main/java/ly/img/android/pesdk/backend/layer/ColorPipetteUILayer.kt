/*
 * Draws a circular magnifier for a color pipette and moves the pipette's position from touch
 * input. While the pipette state is in edit mode, each UI draw paints a ring tinted with the
 * smoothed color, a preview bitmap masked to a circle, two outlines and a small crosshair whose
 * tint follows the sampled color's luminance. Drags move the position relative to where it stood
 * at the last checkpoint, clamped to the visible image region. A quick, short tap jumps the
 * position instead. Every motion event marks the color dirty and requests a redraw.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.layer.base.UILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.VectorUtils

class ColorPipetteUILayer(stateHandler: StateHandler) : UILayer(stateHandler) {

    companion object {
        /**
         * Both radii are in dp and are multiplied by uiDensity wherever they are drawn.
         */
        @JvmField
        val radiusInDPI = 45
        @JvmField
        val ringRadiusInDPI = 53
    }

    private val colorPipetteState: ColorPipetteState = stateHandler.getStateModel(ColorPipetteState::class.java)
    /**
     * Reused by getLimits on every call, so its contents are only valid right after that call.
     */
    private val limits = MultiRect.permanent()
    /**
     * Set at each checkpoint event; the tap test and the drag math in onMotionEvent measure from
     * these.
     */
    private var startTime = 0L
    private var startPosX = 0f
    private var startPosY = 0f

    private val layerSavePaint = Paint().apply {
        this.isAntiAlias = true
        this.isFilterBitmap = true
    }
    private val previewPaint = Paint().apply {
        // SRC_IN keeps the bitmap only where the white mask circle was drawn in the saved layer,
        // so the square preview shows as a circle.
        this.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        this.isAntiAlias = true
        this.isFilterBitmap = false
    }
    private val maskPaint = Paint().apply {
        this.isAntiAlias = true
        this.isFilterBitmap = true
    }
    private val ringPaint = Paint().apply {
        this.style = Paint.Style.FILL
        this.color = 0x66FFFFFF
        this.isAntiAlias = true
        this.isFilterBitmap = true
    }

    /**
     * Kept between calls so isCrossfireColorBlack can apply hysteresis.
     */
    private var isCrossfireColorBlack = false
    private val dotPaint = Paint().apply {
        this.style = Paint.Style.STROKE
        this.strokeWidth = 2f * uiDensity
        this.isAntiAlias = true
        this.isFilterBitmap = true
    }
    private val outlinePaint = Paint().apply {
        this.style = Paint.Style.STROKE
        this.strokeWidth = 1f * uiDensity
        this.isAntiAlias = true
        this.isFilterBitmap = true
    }

    override fun isRelativeToCrop(): Boolean = false

    /**
     * Subtracting 1 from right and bottom keeps clamped positions on the last pixel, not past it.
     * For example, a region spanning 0..1000 gives a maximum of 999.
     */
    private fun getLimits() = limits.apply {
        showState.getVisibleImageRegion(transformation, this)
        bottom -= 1
        right -= 1
        roundValues()
    }

    private fun isCrossfireColorBlack(): Boolean {
        val r = Color.red(colorPipetteState.color)
        val g = Color.green(colorPipetteState.color)
        val b = Color.blue(colorPipetteState.color)

        // Rec. 709 luma weights are applied, the result is rounded, then divided by 255 to give
        // 0..1. Pure white gives 1.0 and switches the crosshair to black. Mid gray (128) gives
        // about 0.50 and keeps the previous choice.
        val luminance = Math.rint((0.2126f * r + 0.7152f * g + 0.0722f * b).toDouble()).toFloat() / 255f

        // Hysteresis between the two thresholds keeps the crosshair color from flickering
        when {
            !isCrossfireColorBlack && luminance > 0.7 -> isCrossfireColorBlack = true
            isCrossfireColorBlack && luminance < 0.3 -> isCrossfireColorBlack = false
        }
        return isCrossfireColorBlack
    }

    /**
     * Recomputes the luminance choice on every call, so the tint tracks the current color.
     */
    private fun getDotPaint(): Paint = dotPaint.apply {
        dotPaint.color = if (isCrossfireColorBlack()) 0x66000000 else 0x66ffffff
    }

    private fun getOutlinePaint(): Paint = outlinePaint.apply {
        outlinePaint.color = if (isCrossfireColorBlack()) 0x29000000 else 0x29ffffff
    }

    /**
     * An existing position is pulled back inside the current limits so the pipette starts on the
     * image.
     */
    override fun onActivated() {
        super.onActivated()
        val limits = getLimits()
        if (colorPipetteState.hasInitialPosition()) {
            colorPipetteState.setPosition(
                    MathUtils.clamp(colorPipetteState.positionX, limits.left, limits.right),
                    MathUtils.clamp(colorPipetteState.positionY, limits.top, limits.bottom)
            )
        }
    }

    /**
     * Bounds come from the visible image region through getLimits, not from this rect.
     */
    override fun setImageRect(rect: Rect) {
        // Intentionally does nothing
    }

    /**
     * A square of 2 × radius dp centered on the pipette position. At density 2 it is 180 px wide.
     */
    private fun obtainPreviewMultiRect() = MultiRect.obtain(
            -radiusInDPI * uiDensity,
            -radiusInDPI * uiDensity,
            radiusInDPI * uiDensity,
            radiusInDPI * uiDensity
    ).apply {
        this.setCenter(colorPipetteState.positionX, colorPipetteState.positionY)
    }

    override fun onDrawUI(canvas: Canvas) {
        if (colorPipetteState.isInEditMode) {
            val previewRect = obtainPreviewMultiRect()

            // The ring is drawn first so that the masked preview covers its inner part.
            canvas.drawCircle(previewRect.centerX(), previewRect.centerY(), ringRadiusInDPI * uiDensity, ringPaint.apply {
                color = colorPipetteState.smoothColor
            })

            // Isolating the mask and bitmap in their own layer makes SRC_IN composite only against
            // the mask circle.
            canvas.saveLayer(previewRect, layerSavePaint, Canvas.ALL_SAVE_FLAG)
            canvas.drawCircle(previewRect.centerX(), previewRect.centerY(), radiusInDPI * uiDensity,
                    maskPaint.apply {
                        color = Color.WHITE
                    }
            )

            // lockPreview may return null. unlockPreview still runs, so the lock is released
            // either way.
            colorPipetteState.lockPreview()?.also {
                canvas.drawBitmap(it, null, previewRect, previewPaint)
            }
            colorPipetteState.unlockPreview()
            canvas.restore()

            canvas.drawCircle(previewRect.centerX(), previewRect.centerY(), radiusInDPI * uiDensity, getOutlinePaint())
            canvas.drawCircle(previewRect.centerX(), previewRect.centerY(), ringRadiusInDPI * uiDensity, getOutlinePaint())

            // Each crosshair arm starts 2 dp from the center and extends 3 dp more, leaving a gap
            // in the middle. At density 2 an arm runs from 4 px to 10 px.
            val startPos = 2 * uiDensity
            val len = 3 * uiDensity

            canvas.drawLine(previewRect.centerX(), previewRect.centerY() - startPos, previewRect.centerX(), previewRect.centerY() - (len + startPos), getDotPaint())
            canvas.drawLine(previewRect.centerX(), previewRect.centerY() + startPos, previewRect.centerX(), previewRect.centerY() + (len + startPos), getDotPaint())
            canvas.drawLine(previewRect.centerX() - startPos, previewRect.centerY(), previewRect.centerX() - (len + startPos), previewRect.centerY(), getDotPaint())
            canvas.drawLine(previewRect.centerX() + startPos, previewRect.centerY(), previewRect.centerX() + (len + startPos), previewRect.centerY(), getDotPaint())


            // The rect came from obtain, so it is returned to the pool here.
            previewRect.recycle()
        }
    }

    override fun doRespondOnClick(event: TransformedMotionEvent) = false

    @OnEvent(
            "EditorShowState.IMAGE_RECT"
    )
    /**
     * Places the pipette at the center of the visible stage, but only if no position has been set
     * yet.
     */
    fun onPreviewRect(editorShowState: EditorShowState) {
        if (!colorPipetteState.hasInitialPosition()) {
            editorShowState.obtainVisibleStage().also {
                colorPipetteState.setPosition(it.centerX(), it.centerY())
            }.recycle()
        }
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        super.onMotionEvent(event)

        val screenEvent = event.screenEvent
        val diff = screenEvent.obtainTransformDifference()
        val limits = getLimits()

        // A tap counts only if it comes within 150 ms of the last checkpoint and the pointer moved
        // less than 20 dp.
        if (event.hasClicked() && 150L > System.currentTimeMillis() - startTime && 20 * uiDensity > VectorUtils.distance(0f, 0f, diff.xDiff, diff.yDiff)) {
            val pos = screenEvent.getPosition(0)
            colorPipetteState.setPosition(
                    MathUtils.clamp(pos[0] - diff.xDiff, limits.left, limits.right),
                    MathUtils.clamp(pos[1] - diff.yDiff, limits.top, limits.bottom)
            )
        } else if (event.isCheckpoint) {
            startTime = System.currentTimeMillis()
            startPosX = colorPipetteState.positionX
            startPosY = colorPipetteState.positionY
        } else {
            // Each event moves the pipette halfway toward the target. A current x of 100 and a
            // target of 200 give 150.
            val centerScale = 0.5f
            var x = startPosX + diff.xDiff
            var y = startPosY + diff.yDiff

            // The overshoot is added to the start position, so reversing the drag moves the
            // pipette at once. For example, with left = 0, startPosX = 10 and xDiff = −30, x
            // becomes −20 and is clamped to 0, and startPosX becomes 30. A later xDiff of −25 then
            // gives x = 5.
            if (limits.left > x) {
                startPosX += limits.left - x
                x = limits.left
            }
            if (limits.right < x) {
                startPosX += limits.right - x
                x = limits.right
            }
            if (limits.top > y) {
                startPosY += limits.top - y
                y = limits.top
            }
            if (limits.bottom < y) {
                startPosY += limits.bottom - y
                y = limits.bottom
            }

            colorPipetteState.setPosition(
                    ((1f - centerScale) * colorPipetteState.positionX + x * centerScale),
                    ((1f - centerScale) * colorPipetteState.positionY + y * centerScale)
            )

        }
        // Runs for every event, taps and checkpoints included, so the sampled color is refreshed
        // after any touch.
        colorPipetteState.setColorDirtyFlag()

        // Both the difference and the screen event were obtained above, so both are recycled
        // before the redraw.
        diff.recycle()
        screenEvent.recycle()
        postInvalidateUi()
    }
}
