package ly.img.android.opengl

import android.opengl.GLES20
import android.util.Log

/** Logging of GL errors. */
object EGLLogWrapper {
    private const val TAG = "EGLLogWrapper"

    /** GL keeps at most one flag per error kind, so a few reads drain them. */
    private const val MAX_ERROR_FLAGS = 8

    /**
     * Reads every pending GL error of the current context, logs each and returns the first
     * (GL_NO_ERROR if there was none).
     */
    @JvmStatic
    fun readGlError(): Int {
        var first = GLES20.GL_NO_ERROR
        // Bounded, so a context that keeps returning an error cannot hold the loop forever.
        for (i in 0 until MAX_ERROR_FLAGS) {
            val error = GLES20.glGetError()
            if (error == GLES20.GL_NO_ERROR) break
            if (first == GLES20.GL_NO_ERROR) first = error
            // The Throwable is only logged, not thrown, so the entry carries the calling stack.
            Log.e(TAG, "GL error 0x${Integer.toHexString(error)}", Throwable())
        }
        return first
    }
}
