package ly.img.android.opengl.programs

import android.opengl.GLES11Ext
import ly.img.android.opengl.textures.GlTexture

/**
 * Draws a texture onto a shape: each vertex takes the texel at its texture coordinate.
 */
class GlProgramShapeDraw : GlProgram(VERTEX_SHADER_SIMPLE, FRAGMENT_SHADER) {

    /**
     * True: the program follows the kind of texture it is given, and samples an external
     * (GL_TEXTURE_EXTERNAL_OES, e.g. camera or video frame) texture through an external sampler.
     * False: every texture is sampled as a GL_TEXTURE_2D.
     */
    var useDynamicInput = true

    /**
     * Made on first use, so the external shader is only compiled once an external texture is
     * drawn.
     */
    private val externalProgram by lazy { ExternalShapeDraw() }

    /** Makes the fitting program current and sets [texture] as the image to draw. */
    override fun setUniformImage(texture: GlTexture) {
        // An external texture must be sampled through samplerExternalOES. With useDynamicInput
        // false it takes the GL_TEXTURE_2D path like any other texture.
        if (useDynamicInput && texture.textureType == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            externalProgram.setUniformImage(texture)
        } else {
            super.setUniformImage(texture)
        }
    }

    /**
     * Shares the vertex shader and differs only in the sampler type of u_image.
     */
    private class ExternalShapeDraw : GlProgram(VERTEX_SHADER_SIMPLE, FRAGMENT_SHADER_EXTERNAL)

    companion object {
        private const val FRAGMENT_SHADER = """
precision mediump float;
uniform sampler2D u_image;
varying vec2 v_texCoord;
void main() {
    gl_FragColor = texture2D(u_image, v_texCoord);
}
"""

        private const val FRAGMENT_SHADER_EXTERNAL = """
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_image;
varying vec2 v_texCoord;
void main() {
    gl_FragColor = texture2D(u_image, v_texCoord);
}
"""
    }
}
