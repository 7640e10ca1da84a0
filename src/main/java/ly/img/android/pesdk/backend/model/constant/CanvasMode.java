/*
 * Defines int bit flags for a canvas mode. Each flag sets its own bit, so modes combine with
 * bitwise OR; for example, PAN_ENABLED | ZOOM_ENABLED gives 0b0011, which is 3.
 */
package ly.img.android.pesdk.backend.model.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public final class CanvasMode {
    private CanvasMode() {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Value {
    }

    /**
     * STATIC is zero and sets no bit, so OR-ing it into a mode changes nothing.
     */
    public static final int STATIC = 0b0000;
    public static final int PAN_ENABLED = 0b0001;
    public static final int ZOOM_ENABLED = 0b0010;
    public static final int CLICK_ENABLED = 0b0100;
    public static final int DOUBLE_TAP_ENABLED = 0b1000;

    public static final int DISABLE_CROP = 0b10000;
    public static final int DISABLE_STATIC_LAYER = 0b100000;
}
