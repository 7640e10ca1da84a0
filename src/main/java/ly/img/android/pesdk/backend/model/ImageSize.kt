package ly.img.android.pesdk.backend.model

/**
 * The size of an image as shown: [width] and [height] are the sides after the [rotation] (in
 * degrees) is applied; [realWidth] and [realHeight] are the sides of the stored, unrotated image.
 */
data class ImageSize(
    val width: Int,
    val height: Int,
    val rotation: Int = 0
) {
    /** The unrotated width. */
    val realWidth: Int get() = if (rotation % 180 == 0) width else height

    /** The unrotated height. */
    val realHeight: Int get() = if (rotation % 180 == 0) height else width

    /** Width divided by height. */
    val aspect: Double get() = width.toDouble() / height

    /** True when a side is zero, so there is no known size. */
    val isZero: Boolean get() = width == 0 || height == 0

    /**
     * Check isZero before using aspect: ZERO.aspect is 0.0 / 0, which is NaN, and a zero height
     * alone gives Infinity.
     */
    companion object {
        /** The size of no image. */
        val ZERO = ImageSize(0, 0)
    }
}
