package ly.img.android.opengl.egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES20
import ly.img.android.opengl.GlThreadRunner
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * The GL render thread: owns an EGL14 context (OpenGL ES 2.0) current on its own thread, drawing
 * into the window surface of [window] (a Surface, SurfaceTexture or SurfaceHolder) or, headless
 * (no window), into a 1x1 pbuffer. While it runs it is [ThreadUtils.glRenderIfExists].
 *
 * Use: `GLThread().apply { start() }`, then `queueEvent { ... }` or `runAndWait { ... }`, and
 * `quit()` (`join()` to wait for the end). Blending is on for premultiplied colours.
 * (The EGL handles are nullable because the EGL14 "no" constants are null where EGL has no
 * native part, as under Robolectric.)
 */
class GLThread @JvmOverloads constructor(private val window: Any? = null) : GlThreadRunner("GLThread") {

    /**
     * Start at the "no" values, so onGlStop after a failed onGlStart frees only what was made.
     */
    private var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var context: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var surface: EGLSurface? = EGL14.EGL_NO_SURFACE

    /** True when the thread renders into a pbuffer instead of a window. */
    val isHeadless: Boolean get() = window == null

    override fun onGlStart() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // The major version goes to index 0 and the minor to index 1.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw eglFailure("eglInitialize")
        }
        // 8 bits per channel with alpha, so blending and read-back keep transparency. The surface
        // type must match the surface made below.
        val configAttributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, if (isHeadless) EGL14.EGL_PBUFFER_BIT else EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for one config; a count of 0 means none fits, even when the call reports success.
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            throw eglFailure("eglChooseConfig")
        }
        val config = configs[0]
        context = EGL14.eglCreateContext(
            display, config, EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        // eglCreateContext returns EGL_NO_CONTEXT on failure, not an exception.
        if (context == EGL14.EGL_NO_CONTEXT) throw eglFailure("eglCreateContext")
        surface = if (isHeadless) {
            // A 1 x 1 pbuffer gives the context a surface to be current on without a window.
            EGL14.eglCreatePbufferSurface(display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        } else {
            EGL14.eglCreateWindowSurface(display, config, window, intArrayOf(EGL14.EGL_NONE), 0)
        }
        if (surface == EGL14.EGL_NO_SURFACE) throw eglFailure("eglCreate*Surface")
        // GL calls on this thread need the context to be current.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) throw eglFailure("eglMakeCurrent")

        GLES20.glEnable(GLES20.GL_BLEND)
        // Source over for premultiplied colours: dst = src + dst * (1 - src.a).
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Published only after the context is current.
        ThreadUtils.glRenderIfExists = this
        // Last, so objects rebound here can make GL calls at once.
        GlObject.onGlContextCreated()
    }

    /** Shows the frame drawn into the window surface; call on this thread. */
    fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(display, surface)

    override fun onGlStop() {
        if (ThreadUtils.glRenderIfExists === this) ThreadUtils.glRenderIfExists = null
        // Runs while the context is still current, so objects can delete their GL names.
        if (context != EGL14.EGL_NO_CONTEXT) GlObject.onGlContextDestroyed()
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds first, since EGL defers destroying a surface or context while it is current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface)
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context)
            // Frees the EGL state of this thread, which is about to end.
            EGL14.eglReleaseThread()
        }
        // Reset, so a second stop finds nothing left to free.
        surface = EGL14.EGL_NO_SURFACE
        context = EGL14.EGL_NO_CONTEXT
        display = EGL14.EGL_NO_DISPLAY
    }

    private fun eglFailure(call: String) =
        IllegalStateException("$call failed: EGL error 0x${Integer.toHexString(EGL14.eglGetError())}")
}
