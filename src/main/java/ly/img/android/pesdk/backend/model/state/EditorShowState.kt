package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect
import android.graphics.RectF
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.constant.CanvasMode
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/**
 * How the image is shown: the stage (the pixels of the editor view, or of a headless render) and
 * the image fitted into it.
 *
 * Whoever shows or renders sets the stage with [setStage] and then [isReady]. The image (the
 * source, rotated and flipped by the [TransformSettings]) is shown whole, fitted and centred in
 * the stage, with no user zoom. The world transformation maps image pixels to stage pixels; the
 * canvas transformation is the same.
 */
open class EditorShowState : ImglyState() {

    /**
     * Guards sourceSize, imageRect, worldTransformation and the writes of the stage size, so that
     * updateImageRect works from one consistent set of them.
     */
    private val lock = Any()

    /**
     * True once the stage is set up; setting it to true sends [Event.IS_READY].
     */
    @Volatile
    var isReady = false
        set(value) {
            // Computed before the field is written, so only a step from false to true sends
            // IS_READY. Setting true again sends nothing.
            val becomesReady = value && !field
            field = value
            if (becomesReady) dispatchEvent(Event.IS_READY)
        }

    /** The width of the stage in pixels. */
    @Volatile
    var stageWidth = 0
        private set

    /** The height of the stage in pixels. */
    @Volatile
    var stageHeight = 0
        private set

    /**
     * While true the screen shows its last frame instead of new ones.
     */
    @Volatile
    var displayUpdatesBlocked = false

    /**
     * The display the preview is drawn on; null for a headless renderer.
     */
    @Volatile
    var currentPreviewDisplay: Any? = null

    /**
     * Replaced whole by setCanvasMode, not combined with earlier flags. hasCanvasMode tests
     * (canvasMode and mode) == mode, so a mode of 0 always counts as set.
     */
    @Volatile
    private var canvasMode = CanvasMode.STATIC

    /**
     * Stays ZERO until invalidateImageRect runs. Until then updateImageRect does nothing.
     */
    private var sourceSize = ImageSize.ZERO
    /**
     * Never handed out: getImageRect returns copies.
     */
    private val imageRect = Rect()
    /**
     * Never handed out: obtainWorldTransformation returns pooled copies.
     */
    private val worldTransformation = Transformation.permanent()

    /**
     * Sets the stage size; a change sends [Event.CHANGE_SIZE], and the image rect follows.
     */
    @AnyThread
    fun setStage(width: Int, height: Int) {
        // Compared outside the lock. Setting the same size again sends no CHANGE_SIZE.
        if (width != stageWidth || height != stageHeight) {
            synchronized(lock) {
                stageWidth = width
                stageHeight = height
            }
            dispatchEvent(Event.CHANGE_SIZE)
        }
    }

    /**
     * @return a new rect of the stage, (0, 0, stageWidth, stageHeight).
     */
    fun getRealStageRect() = Rect(0, 0, stageWidth, stageHeight)

    /**
     * @return a copy of the image rect: where the image lies on the stage, in stage pixels.
     */
    fun getImageRect(): Rect = synchronized(lock) { Rect(imageRect) }

    /**
     * Sets the canvas mode, a combination of [CanvasMode] flags.
     */
    fun setCanvasMode(@CanvasMode.Value mode: Int) {
        canvasMode = mode
    }

    /**
     * @return true if every flag of [mode] is set in the canvas mode.
     */
    fun hasCanvasMode(@CanvasMode.Value mode: Int) = canvasMode and mode == mode

    /**
     * Reads the source size from the [loadState] and computes the image rect again.
     */
    @WorkerThread
    fun invalidateImageRect(loadState: LoadState) {
        val size = loadState.getSourceSize()
        // Written under the lock because updateImageRect reads it under the same lock.
        synchronized(lock) { sourceSize = size }
        updateImageRect(getStateModel(TransformSettings::class.java))
    }

    /**
     * The rotation or the flip changed: the image rect is computed again.
     */
    @MainThread
    fun onImageRotationChanged(transformSettings: TransformSettings) {
        updateImageRect(transformSettings)
    }

    /**
     * The transform settings were reverted: the image rect is computed again.
     */
    fun invalidateCrop() {
        updateImageRect(getStateModel(TransformSettings::class.java))
    }

    /**
     * Fits the oriented image into the stage, then sends [Event.IMAGE_RECT] and
     * [Event.TRANSFORMATION]. Nothing happens while the stage or the source size is unknown.
     */
    private fun updateImageRect(transformSettings: TransformSettings) {
        synchronized(lock) {
            val size = sourceSize
            // Returns before any event is sent. A zero stage or source keeps the previous image
            // rect and transformation.
            if (size.isZero || stageWidth <= 0 || stageHeight <= 0) return
            val orientation = transformSettings.obtainImageTransformation(size.width, size.height)
            val oriented = RectF(0f, 0f, size.width.toFloat(), size.height.toFloat())
            // Now the bounds of the oriented source, at (0, 0). A 4000x3000 source rotated by 90
            // gives 3000x4000.
            orientation.mapRect(oriented)
            // Fitted whole into the stage. 3000x4000 in a 1080x1920 stage gives 1080x1440, with
            // top = (1920 - 1440) / 2 = 240.
            val fitted = MultiRect.generateCenteredRect(
                oriented.width().toDouble(), oriented.height().toDouble(),
                stageWidth.toDouble(), stageHeight.toDouble()
            )
            // Order matters because each post step applies after the last: orient, then scale to
            // the fitted size, then move to the fitted offset. In the example this is a scale of
            // 0.36 and a move of (0, 240).
            worldTransformation.set(orientation)
            worldTransformation.postScale(fitted.width / oriented.width(), fitted.height / oriented.height())
            worldTransformation.postTranslate(fitted.left, fitted.top)
            // Rounded to whole pixels, while the transformation keeps the exact floats, so the two
            // may differ by under a pixel.
            fitted.round(imageRect)
            // Both are pooled and are not used after this.
            fitted.recycle()
            orientation.recycle()
        }
        // Sent after the lock is released, IMAGE_RECT first.
        dispatchEvent(Event.IMAGE_RECT)
        dispatchEvent(Event.TRANSFORMATION)
    }

    /**
     * @return a pooled copy of the world transformation (image pixels to stage pixels).
     */
    fun obtainWorldTransformation(): Transformation = Transformation.obtain().also {
        // Copied under the lock, so an update running at the same time is never seen half applied.
        synchronized(lock) { it.set(worldTransformation) }
    }

    /**
     * @return a pooled copy of the canvas transformation (image pixels to stage pixels); with no
     * user zoom it equals the world transformation.
     */
    fun obtainCanvasTransformation(): Transformation = obtainWorldTransformation()

    /**
     * @return a pooled rect of the visible stage, (0, 0, stageWidth, stageHeight).
     */
    fun obtainVisibleStage(): MultiRect = MultiRect.obtain(0, 0, stageWidth, stageHeight)

    /**
     * Sets [out] to the image bounds mapped by [transformation] (from image pixels), cut to the
     * visible stage.
     */
    fun getVisibleImageRegion(transformation: Transformation, out: MultiRect): MultiRect {
        // A ZERO source size gives an empty region.
        val size = synchronized(lock) { sourceSize }
        out.set(0f, 0f, size.width.toFloat(), size.height.toFloat())
        out.mapRectWith(transformation)
        out.intersect(0f, 0f, stageWidth.toFloat(), stageHeight.toFloat())
        return out
    }

    /**
     * @return [out] set to the crop rect in the oriented image: the region and size an export
     * writes.
     */
    fun getCropRegion(out: MultiRect): MultiRect {
        val transformSettings = getStateModel(TransformSettings::class.java)
        val imageTransformation = transformSettings.obtainImageTransformation()
        // Mapped in place into the oriented image. A full crop of 4000x3000 at rotation 90 becomes
        // (0, 0, 3000, 4000).
        transformSettings.getCropRect(out).mapRectWith(imageTransformation)
        imageTransformation.recycle()
        return out
    }

    /**
     * Asks for a new preview frame ([Event.PREVIEW_DIRTY]).
     */
    @AnyThread
    fun callPreviewDirty() {
        dispatchEvent(Event.PREVIEW_DIRTY)
    }

    /**
     * The events sent by [EditorShowState].
     */
    @ImglyEvents
    object Event {
        private const val CLASS = "EditorShowState"

        /** The stage is set up ([isReady]). */
        const val IS_READY = "$CLASS.IS_READY"

        /** The image rect was computed. */
        const val IMAGE_RECT = "$CLASS.IMAGE_RECT"

        /** The world transformation changed. */
        const val TRANSFORMATION = "$CLASS.TRANSFORMATION"

        /** A new preview frame is needed. */
        const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"

        /** The stage size changed. */
        const val CHANGE_SIZE = "$CLASS.CHANGE_SIZE"
    }
}
