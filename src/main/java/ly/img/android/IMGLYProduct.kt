package ly.img.android

/**
 * The products this library serves.
 */
enum class IMGLYProduct {
    PESDK,
    VESDK;

    /**
     * Without an unlocked licence every product shows its branding, and no licence is unlocked here.
     */
    fun hasBranding(): Boolean = true
}
