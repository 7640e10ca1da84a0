package ly.img.android.opengl.programs

/**
 * Turns an image texture (GL row order, premultiplied) into pixels that glReadPixels(GL_RGBA)
 * returns, read as little-endian ints, as Android colour ints: un-premultiplied ARGB
 * (bytes B, G, R, A), top row of the image first, ready for Bitmap.createBitmap(int[], ...).
 * Draw it over the whole target with [blitToViewPort]; the target should have the image's size.
 */
class GlProgramPreparePNGData : GlProgram(VERTEX_SHADER, FRAGMENT_SHADER) {

    companion object {
        /** Window row 0 (read back first) samples the top of the image, which is t = 1. */
        private const val VERTEX_SHADER = """
attribute vec4 a_position;
varying vec2 v_texCoord;
void main() {
    gl_Position = a_position;
    v_texCoord = vec2(a_position.x * 0.5 + 0.5, 0.5 - a_position.y * 0.5);
}
"""

        /**
         * Alpha 0 gives black instead of dividing by zero. Premultiplied (0.25, 0, 0, 0.5) gives r
         * 0.5. Writing b, g, r, a and reading the bytes little-endian gives 0xAARRGGBB.
         */
        private const val FRAGMENT_SHADER = """
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
uniform sampler2D u_image;
varying vec2 v_texCoord;
void main() {
    vec4 color = texture2D(u_image, v_texCoord);
    vec3 rgb = color.a > 0.0 ? color.rgb / color.a : vec3(0.0);
    gl_FragColor = vec4(rgb.b, rgb.g, rgb.r, color.a);
}
"""
    }
}
