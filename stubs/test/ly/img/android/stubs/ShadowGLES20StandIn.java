package ly.img.android.stubs;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * A plain stand-in for the GPU, which is not here (Robolectric shadow of {@link GLES20}, used in
 * place of Robolectric's own ShadowGLES20 through robolectric.properties {@code shadows=}).
 *
 * It hands out object ids (textures, frame buffers, buffers, shaders, programs), answers success
 * (COMPILE_STATUS, LINK_STATUS, FRAMEBUFFER_COMPLETE) for shader, program and frame buffer
 * queries, answers glGetIntegerv for the device limits as a common device does (GL_MAX_TEXTURE_SIZE,
 * GL_MAX_RENDERBUFFER_SIZE, GL_MAX_VIEWPORT_DIMS: 4096) and for GL_VIEWPORT, GL_FRAMEBUFFER_BINDING
 * and GL_CURRENT_PROGRAM from what was set. It does nothing else: nothing is drawn, and pixels
 * read back stay 0. All other GLES20 calls do nothing (Robolectric's default for native methods).
 */
@Implements(GLES20.class)
public class ShadowGLES20StandIn {

    /** The limits a common device reports. */
    public static final int DEVICE_MAX_SIZE = 4096;

    private static int lastId;
    private static final int[] viewport = new int[4];
    private static int frameBufferBinding;
    private static int currentProgram;

    @Resetter
    public static synchronized void reset() {
        lastId = 0;
        viewport[0] = viewport[1] = viewport[2] = viewport[3] = 0;
        frameBufferBinding = 0;
        currentProgram = 0;
    }

    private static synchronized void generate(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            ids[offset + i] = ++lastId;
        }
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        generate(n, textures, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        generate(n, framebuffers, offset);
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        generate(n, buffers, offset);
    }

    @Implementation
    protected static synchronized int glCreateShader(int type) {
        if (type != GLES20.GL_VERTEX_SHADER && type != GLES20.GL_FRAGMENT_SHADER) return 0;
        return ++lastId;
    }

    @Implementation
    protected static synchronized int glCreateProgram() {
        return ++lastId;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        // Reports success without compiling anything; real GL reports GL_FALSE for a shader that
        // failed to compile.
        if (pname == GLES20.GL_COMPILE_STATUS) params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        if (pname == GLES20.GL_LINK_STATUS || pname == GLES20.GL_VALIDATE_STATUS) params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        // Complete whatever is attached, whereas real GL reports a missing or mismatched
        // attachment as incomplete.
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static synchronized void glViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    @Implementation
    protected static synchronized void glBindFramebuffer(int target, int framebuffer) {
        if (target == GLES20.GL_FRAMEBUFFER) frameBufferBinding = framebuffer;
    }

    @Implementation
    protected static synchronized void glUseProgram(int program) {
        currentProgram = program;
    }

    @Implementation
    protected static synchronized void glGetIntegerv(int pname, int[] params, int offset) {
        switch (pname) {
            case GLES20.GL_MAX_TEXTURE_SIZE:
            case GLES20.GL_MAX_RENDERBUFFER_SIZE:
                params[offset] = DEVICE_MAX_SIZE;
                break;
            case GLES20.GL_MAX_VIEWPORT_DIMS:
                params[offset] = DEVICE_MAX_SIZE;
                params[offset + 1] = DEVICE_MAX_SIZE;
                break;
            case GLES20.GL_VIEWPORT:
                System.arraycopy(viewport, 0, params, offset, 4);
                break;
            case GLES20.GL_FRAMEBUFFER_BINDING:
                params[offset] = frameBufferBinding;
                break;
            case GLES20.GL_CURRENT_PROGRAM:
                params[offset] = currentProgram;
                break;
            default:
                break;
        }
    }
}
