package ly.img.android.opengl.programs

/**
 * Converts a chunk of the image to JPEG YCbCr, transposed, for the native JPEG writer.
 *
 * Input: the chunk as a texture of chunkWidth x chunkHeight (GL row order, premultiplied, so
 * transparent parts come out as if over black). Target: a frame buffer of
 * width = chunkHeight, height = chunkWidth, drawn over wholly with [blitToViewPort].
 *
 * Byte order read back with glReadPixels(0, 0, chunkHeight, chunkWidth, GL_RGBA,
 * GL_UNSIGNED_BYTE, buf) (buf = chunkWidth * chunkHeight * 4 bytes):
 *
 *     buf[(x * chunkHeight + y) * 4 + 0] = Y
 *     buf[(x * chunkHeight + y) * 4 + 1] = Cb
 *     buf[(x * chunkHeight + y) * 4 + 2] = Cr
 *     buf[(x * chunkHeight + y) * 4 + 3] = 255
 *
 * of the chunk pixel in column x (0 = left, < chunkWidth) and row y (0 = top, < chunkHeight).
 * So read row x is column x of the chunk, top to bottom; scanline y of the chunk is gathered from
 * every read row at offset y. Y, Cb and Cr are full range JFIF (ITU-R BT.601):
 * Y = 0.299 R + 0.587 G + 0.114 B, Cb = -0.168736 R - 0.331264 G + 0.5 B + 128,
 * Cr = 0.5 R - 0.418688 G - 0.081312 B + 128, rounded to bytes by GL.
 */
class GlProgramShiftOrderAndConvertToYUV : GlProgram(VERTEX_SHADER, FRAGMENT_SHADER) {

    /**
     * Worked corner: a_position (-1, -1), the bottom-left target pixel, gives v_texCoord (0, 1).
     * In GL row order t = 1 is the top row, so target x = 0 reads the top of the chunk and target
     * y = 0 its left column.
     */
    companion object {
        /**
         * Target x runs down the chunk (x = 0 samples the top row, t = 1), target y runs along
         * it from the left.
         */
        private const val VERTEX_SHADER = """
attribute vec4 a_position;
varying vec2 v_texCoord;
void main() {
    gl_Position = a_position;
    v_texCoord = vec2(a_position.y * 0.5 + 0.5, 0.5 - a_position.x * 0.5);
}
"""

        /**
         * Colours here run 0..1, so the +128 offset is written as 128 / 255. Example: white (1, 1,
         * 1) gives Y 1 (255), while Cb and Cr are 0 + 0.50196, which rounds to 128. highp is used
         * where the fragment stage has it.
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
    vec3 rgb = texture2D(u_image, v_texCoord).rgb;
    float y = dot(rgb, vec3(0.299, 0.587, 0.114));
    float cb = dot(rgb, vec3(-0.168736, -0.331264, 0.5)) + 128.0 / 255.0;
    float cr = dot(rgb, vec3(0.5, -0.418688, -0.081312)) + 128.0 / 255.0;
    gl_FragColor = vec4(y, cb, cr, 1.0);
}
"""
    }
}
