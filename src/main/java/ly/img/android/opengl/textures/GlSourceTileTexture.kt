package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.GLUtils
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Draws any region of a source image, which may be far larger than a texture, from tiles.
 *
 * The image (as shown, EXIF rotation applied) is cut into square tiles of [TILE_SIZE] decoded
 * pixels; a tile of sample size s covers TILE_SIZE * s image pixels and is decoded with
 * [ImageSource.getBitmap] (region decode, subsampled by s). [loadBufferedTexture] picks the sample
 * size from the region and target sizes and draws the tiles of the region into the target.
 *
 * In the preview missing tiles are decoded on a worker, newest request first; each arriving tile
 * calls the [setOnUpdate] callback (on the worker), and until they are there a small overview of
 * the whole image is drawn under them. With complete = true (export) the tiles are decoded at once.
 */
class GlSourceTileTexture : GlObject() {

    /**
     * Invoked on the worker thread, outside lock.
     */
    private var onUpdate: (() -> Unit)? = null

    private val lock = Any()

    // Guarded by lock: the source and the hand-over between the GL thread and the worker.
    @Volatile
    private var source: ImageSource? = null
    /**
     * Raised by every setSource. A decode started under an older value is thrown away.
     */
    private var sourceVersion = 0
    /**
     * Insertion order is kept; the worker always takes the first key.
     */
    private val wanted = LinkedHashSet<TileKey>()
    private val loading = HashSet<TileKey>()
    /**
     * A failed tile is not requested again until the next setSource.
     */
    private val failed = HashSet<TileKey>()
    /**
     * Decoded bitmaps waiting for the GL thread to upload them.
     */
    private val decoded = HashMap<TileKey, Bitmap>()

    // GL thread only.
    private var drawnVersion = -1
    /**
     * Uploaded tiles of drawnVersion's source, keyed like the requests.
     */
    private val tiles = HashMap<TileKey, TileTexture>()
    private val tileShape by lazy { GlRect() }
    private val program by lazy { GlProgramShapeDraw() }
    private val tileRect = RectF()
    private val textureCoords = FloatArray(8)

    /**
     * The thread name includes the identity hash of this instance, so each instance's loader has
     * its own name.
     */
    private val loader = object : ThreadUtils.ReplaceThreadRunnable(
        "SourceTileLoader" + System.identityHashCode(this@GlSourceTileTexture)
    ) {
        override fun run() {
            while (true) {
                val key: TileKey
                val version: Int
                val imageSource: ImageSource
                synchronized(lock) {
                    // The loop ends when there is no source or nothing is wanted.
                    imageSource = source ?: return
                    key = wanted.firstOrNull() ?: return
                    wanted.remove(key)
                    // Marked as loading, so the next draw does not request it again while it
                    // decodes.
                    loading.add(key)
                    version = sourceVersion
                }
                // Decoded outside lock, so the GL thread is not blocked during a decode. Any
                // exception counts as a failed tile.
                val bitmap = try {
                    decode(imageSource, key)
                } catch (e: Exception) {
                    null
                }
                val isCurrent = synchronized(lock) {
                    // On a version change setSource already cleared loading, so there is nothing
                    // to remove.
                    if (version == sourceVersion) loading.remove(key)
                    when {
                        // A bitmap of a former source is recycled and never shown.
                        version != sourceVersion -> bitmap?.recycle()
                        bitmap == null -> failed.add(key)
                        else -> decoded[key] = bitmap
                    }
                    version == sourceVersion
                }
                // The callback runs outside lock and only for a tile of the current source.
                if (bitmap != null && isCurrent) onUpdate?.invoke()
            }
        }
    }

    /** Sets the callback run (on a worker thread) whenever a preview tile has arrived. */
    fun setOnUpdate(onUpdate: () -> Unit) {
        this.onUpdate = onUpdate
    }

    fun hasSource(): Boolean = source != null

    /**
     * Sets the image to draw; the tiles of the former one are dropped. In the preview
     * ([exportMode] false) the overview starts loading at once.
     */
    fun setSource(source: ImageSource, exportMode: Boolean) {
        synchronized(lock) {
            this.source = source
            // The version bump makes decodes already running discard their results.
            sourceVersion++
            wanted.clear()
            loading.clear()
            failed.clear()
            // Bitmaps that were never uploaded are recycled here; uploaded tiles are released on
            // the GL thread at the next draw.
            decoded.values.forEach { it.recycle() }
            decoded.clear()
            if (!exportMode) wanted.add(OVERVIEW)
        }
        // In export mode nothing is loaded here: loadBufferedTexture decodes synchronously.
        if (!exportMode) loader()
    }

    /**
     * Draws [region] of the image (image pixels, y down) into [target] at the target's size; the
     * parts of the region outside the image stay transparent. Call on the GL thread.
     *
     * @param complete true: decode the missing tiles now and draw all of them; false: draw the
     * tiles that are there and request the others from the worker.
     * @return true when every tile of the region was drawn.
     */
    fun loadBufferedTexture(region: RectF, target: GlFrameBufferTexture, complete: Boolean): Boolean {
        val imageSource: ImageSource?
        val arrived: List<Pair<TileKey, Bitmap>>
        synchronized(lock) {
            imageSource = source
            // GL objects can only be released on the GL thread, so the old source's tiles are
            // dropped here, not in setSource.
            if (sourceVersion != drawnVersion) {
                releaseTiles()
                drawnVersion = sourceVersion
            }
            // Bitmaps are taken under lock and uploaded outside it.
            arrived = decoded.toList()
            decoded.clear()
        }
        // A tile already present for the key is replaced, and its texture released.
        arrived.forEach { (key, bitmap) -> tiles.put(key, TileTexture(bitmap))?.releaseGlContext() }

        // The target is cleared first, so an early false return leaves it transparent.
        target.startRecord(true, 0)
        val size = imageSource?.size
        if (imageSource == null || size == null || size.isZero || target.width <= 0 || target.height <= 0) {
            target.stopRecord()
            return false
        }

        // Example: region 4000 x 3000 into 1000 x 1000 gives ratio min(4, 3) = 3, so the sample
        // size is 2.
        val sampleSize = sampleSizeFor(region.width(), region.height(), target.width, target.height)
        val keys = tileKeysFor(region, size, sampleSize)
        val missing = ArrayList<TileKey>()
        var allDrawn = true
        try {
            if (!complete) {
                // The overview is drawn first, so finer tiles drawn later cover it.
                val overview = tiles[OVERVIEW]
                if (overview != null) {
                    drawTile(overview, tileRect.apply { set(0f, 0f, size.width.toFloat(), size.height.toFloat()) }, region, size.rotation)
                } else {
                    // A missing overview is requested but does not make allDrawn false.
                    missing.add(OVERVIEW)
                }
            }
            for (key in keys) {
                var texture = tiles[key]
                // Synchronous decode. A null result leaves the tile missing; an exception passes
                // through after stopRecord.
                if (texture == null && complete) {
                    texture = decode(imageSource, key)?.let { TileTexture(it) }?.also { tiles[key] = it }
                }
                if (texture != null) {
                    tileRect.set(tileBounds(key, size))
                    drawTile(texture, tileRect, region, size.rotation)
                } else {
                    allDrawn = false
                    missing.add(key)
                }
            }
        } finally {
            target.stopRecord()
        }

        if (!complete) {
            val startLoader = synchronized(lock) {
                // wanted is replaced, not added to, so queued tiles of former regions that have
                // not started are dropped.
                wanted.clear()
                // Tiles already loading, failed or waiting for upload are not asked for again.
                missing.filterTo(wanted) { it !in loading && it !in failed && it !in decoded }
                wanted.isNotEmpty()
            }
            if (startLoader) loader()
        }
        // Trimming runs after drawing and keeps every tile of this region.
        trimTiles(keys)
        return allDrawn
    }

    private fun drawTile(texture: TileTexture, rect: RectF, region: RectF, rotation: Int) {
        // Rotation is done only through the texture coordinates; the quad is always the shown
        // rect.
        rotatedTextureCoords(rotation, textureCoords)
        tileShape.setShape(rect, null, region)
        tileShape.updateTextureCoords(textureCoords)
        tileShape.enable(program)
        program.setUniformImage(texture)
        tileShape.draw()
        tileShape.disable()
    }

    /** Drops the tiles not in [keep] (and not the overview) while there are too many. */
    private fun trimTiles(keep: List<TileKey>) {
        // The overview and the current region's tiles are never dropped, so the count can stay
        // above the cap.
        if (tiles.size <= MAX_CACHED_TILES) return
        val keepSet = keep.toHashSet()
        val iterator = tiles.entries.iterator()
        // HashMap order decides which of the other tiles go first.
        while (tiles.size > MAX_CACHED_TILES && iterator.hasNext()) {
            val (key, texture) = iterator.next()
            if (key != OVERVIEW && key !in keepSet) {
                texture.releaseGlContext()
                iterator.remove()
            }
        }
    }

    private fun releaseTiles() {
        tiles.values.forEach { it.releaseGlContext() }
        tiles.clear()
    }

    override fun onRelease() {
        releaseTiles()
        // -1 matches no version, so the next draw treats all tiles as stale.
        drawnVersion = -1
    }

    /** A tile of the image at a sample size; the overview is the whole image at a small size. */
    internal data class TileKey(val sampleSize: Int, val column: Int, val row: Int)

    /** A texture holding one decoded tile, uploaded at once; the bitmap is recycled after. */
    private class TileTexture(bitmap: Bitmap) : GlTexture() {
        /**
         * Uploads at construction, so this must run on the GL thread. The bitmap is recycled and
         * must not be used afterwards.
         */
        init {
            textureWidth = bitmap.width
            textureHeight = bitmap.height
            // Edge clamping keeps linear filtering at a tile's border from wrapping around to the
            // opposite edge.
            setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
            bitmap.recycle()
        }
    }

    companion object {
        /** Side of a tile in decoded pixels. */
        const val TILE_SIZE = 512

        /** Longest side of the overview in decoded pixels (at most). */
        const val OVERVIEW_SIZE = 1024

        private const val MAX_CACHED_TILES = 48
        /**
         * 4096; both sample size loops stop here.
         */
        private const val MAX_SAMPLE_SIZE = 1 shl 12

        /**
         * Sample size 0 never occurs for real tiles (they start at 1), so this key stays distinct.
         */
        internal val OVERVIEW = TileKey(0, 0, 0)

        /** The largest power of two not above the image pixels per target pixel (at least 1). */
        internal fun sampleSizeFor(regionWidth: Float, regionHeight: Float, targetWidth: Int, targetHeight: Int): Int {
            // The smaller ratio is used, so the decoded tiles are at least as fine as the target
            // on both axes. The caller excludes a target side of 0.
            val ratio = min(regionWidth / targetWidth, regionHeight / targetHeight)
            var sampleSize = 1
            while (sampleSize < MAX_SAMPLE_SIZE && sampleSize * 2 <= ratio) sampleSize *= 2
            return sampleSize
        }

        /** The smallest power of two that brings the longest side of the image to [OVERVIEW_SIZE] or below. */
        internal fun overviewSampleSize(size: ImageSize): Int {
            var sampleSize = 1
            // Integer division. Example: a long side of 5000 gives 1250 at s = 4, which is above
            // 1024, so s = 8 (625).
            while (sampleSize < MAX_SAMPLE_SIZE && max(size.width, size.height) / sampleSize > OVERVIEW_SIZE) sampleSize *= 2
            return sampleSize
        }

        /** The tiles of [sampleSize] that cover the part of [region] inside the image, row by row. */
        internal fun tileKeysFor(region: RectF, size: ImageSize, sampleSize: Int): List<TileKey> {
            // Edge of a tile in image pixels.
            val tile = (TILE_SIZE * sampleSize).toFloat()
            val left = max(region.left, 0f)
            val top = max(region.top, 0f)
            val right = min(region.right, size.width.toFloat())
            val bottom = min(region.bottom, size.height.toFloat())
            // A region wholly outside the image needs no tiles.
            if (right <= left || bottom <= top) return emptyList()
            val keys = ArrayList<TileKey>()
            // Example: left 600, right 1100 at sample size 1 (tile 512) gives columns floor(600 /
            // 512) = 1 until ceil(1100 / 512) = 3, that is 1 and 2.
            for (row in floor(top / tile).toInt() until ceil(bottom / tile).toInt()) {
                for (column in floor(left / tile).toInt() until ceil(right / tile).toInt()) {
                    keys.add(TileKey(sampleSize, column, row))
                }
            }
            return keys
        }

        /** The image pixels (as shown) covered by the tile [key]; the whole image for the overview. */
        internal fun tileBounds(key: TileKey, size: ImageSize): Rect {
            if (key == OVERVIEW) return Rect(0, 0, size.width, size.height)
            val tile = TILE_SIZE * key.sampleSize
            // The last column and row are clipped to the image, so edge tiles can be smaller.
            return Rect(
                key.column * tile,
                key.row * tile,
                min((key.column + 1) * tile, size.width),
                min((key.row + 1) * tile, size.height)
            )
        }

        /**
         * The stored (unrotated) pixels of the shown [rect], for an image shown rotated clockwise by
         * [ImageSize.rotation] degrees.
         */
        internal fun storedRect(rect: Rect, size: ImageSize): Rect {
            val w = size.width
            val h = size.height
            // Normalised to 0..359, so -90 is treated as 270. Angles that are not a multiple of 90
            // fall through to no rotation.
            return when ((size.rotation % 360 + 360) % 360) {
                // w and h are the shown size. Example: stored 300 x 200 at 90 is shown as w 200, h
                // 300. The shown top strip (0, 0, 200, 100) maps to stored (0, 0, 100, 200), the
                // left part of the stored image.
                90 -> Rect(rect.top, w - rect.right, rect.bottom, w - rect.left)
                180 -> Rect(w - rect.right, h - rect.bottom, w - rect.left, h - rect.top)
                270 -> Rect(h - rect.bottom, rect.left, h - rect.top, rect.right)
                else -> Rect(rect)
            }
        }

        /**
         * Writes the texture coordinates of a stored (unrotated) bitmap tile for the corners of
         * its shown rect in strip order (top-left, bottom-left, top-right, bottom-right).
         * The bitmap is uploaded as it is, so t = 0 is its top row.
         */
        internal fun rotatedTextureCoords(rotation: Int, dst: FloatArray) {
            // Example: -90 becomes 270, that is 3 quarter turns.
            val quarterTurns = ((rotation % 360 + 360) % 360) / 90
            // Bitmap corners clockwise from top-left, and the shown corners of the strip as
            // clockwise indices (top-left 0, top-right 1, bottom-right 2, bottom-left 3).
            val clockwise = floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f)
            val stripCorners = intArrayOf(0, 3, 1, 2)
            for (i in 0 until 4) {
                // Example: one quarter turn maps the shown top-left (index 0) to corner 3, the
                // bitmap's bottom-left (0, 1).
                val corner = (stripCorners[i] - quarterTurns + 4) % 4
                dst[i * 2] = clockwise[corner * 2]
                dst[i * 2 + 1] = clockwise[corner * 2 + 1]
            }
        }

        /** Decodes the tile [key] of [source]; null when it cannot be decoded. */
        private fun decode(source: ImageSource, key: TileKey): Bitmap? {
            val size = source.size
            // The overview key carries sample size 0, so its real sample size is worked out from
            // the image.
            val sampleSize = if (key == OVERVIEW) overviewSampleSize(size) else key.sampleSize
            return source.getBitmap(storedRect(tileBounds(key, size), size), sampleSize)
        }
    }
}
