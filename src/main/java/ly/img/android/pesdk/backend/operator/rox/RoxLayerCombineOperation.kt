package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.R
import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/**
 * Draws the source and over it every [GlLayer] of the [LayerListSettings] ([GlLayer.glDrawLayer]).
 * In the preview a checkerboard lies under the image, so that its transparent parts show.
 */
class RoxLayerCombineOperation : RoxGlOperation() {

    /**
     * Looks the model up again on every call instead of caching it, so callers always get whatever
     * the state handler currently holds.
     */
    private val layerListState: LayerListSettings
        get() = stateHandler.getStateModel(LayerListSettings::class.java)
    private val transformState: TransformSettings
        get() = stateHandler.getStateModel(TransformSettings::class.java)

    /**
     * Six tiles on each axis, e.g. a 1200 px wide stage shows the checkerboard in 200 px tiles.
     */
    private val xTIDPatches = 6f
    private val yTIDPatches = 6f

    /**
     * Full stage quad whose texture coordinates repeat six times in each direction.
     */
    private val stageShape by SetupInit {
        // Texture coordinates span 0 to 6 on each axis, so with a repeating texture the image tiles
        // six by six across the stage.
        GlRect(
            floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f),
            floatArrayOf(0f, 0f, 0f, yTIDPatches, xTIDPatches, 0f, xTIDPatches, yTIDPatches),
            true,
        )
    }

    /**
     * Linear filtered, repeating texture of the transparent identity drawable.
     */
    private val transparentIdentityTexture by SetupInit {
        GlImageTexture().apply {
            // Repeat wrapping lets coordinates beyond 1 tile the image instead of clamping at the edge.
            setBehave(
                GLES20.GL_LINEAR,
                GLES20.GL_REPEAT,
            )
            // Fails with a null pointer exception if the drawable cannot be decoded into a bitmap.
            setBitmap(ImageSource.create(R.drawable.imgly_transparent_identity).bitmap!!)
        }
    }

    private val sourceShape by SetupInit { GlRect() }
    private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }
    /**
     * Not a SetupInit, so it is not made again after a context loss.
     */
    private val scissor = GlClearScissor()
    private val resultTexture by SetupInit { GlFrameBufferTexture().apply { setBehave(GLES20.GL_LINEAR) } }

    override fun doOperation(requested: Requested): GlTexture {
        val sourceRequest = Request.generateSourceRequest(requested)
        val sourceTexture = requestSourceAsTexture(sourceRequest)
        // Only the texture is used below, so the request goes back to its pool at once.
        sourceRequest.recycle()

        // Sized before recording, so the output matches the request.
        resultTexture.changeSize(requested.width, requested.height)
        // Drawn in order with the blending of the GL thread (premultiplied alpha, source over).
        resultTexture.startRecord(true, 0)
        if (requested.isPreviewMode) {
            // Only inside the image, the stage around it stays clear.
            val fitRect = transformState.obtainFitRect(requested.transformation)
            // The fit rect is mapped into the requested region; a pooled rect is recycled once the
            // scissor holds it.
            scissor.set(fitRect, requested.region).enable()
            fitRect.recycle()
            stageShape.drawWith(shapeDrawProgram) {
                it.setUniformImage(transparentIdentityTexture)
            }
            // Disabled before the source draw, so the source and layers are not clipped to the
            // image.
            scissor.disable()
        }

        // The source goes over the checkerboard, and the layers then go over the source.
        sourceShape.drawWith(shapeDrawProgram) {
            it.setUniformImage(sourceTexture)
        }

        // A layer that is not set up yet, or not complete, makes the result incomplete.
        layerListState.layerSettingsList.forEach {
            val layer = it.layer
            // Layers that are not GlLayer are not drawn here. An incomplete layer does not stop
            // the loop; the result is still returned.
            if (layer is GlLayer && !layer.glDrawLayer(requested)) flagAsIncomplete()
        }

        resultTexture.stopRecord()
        // The same texture is returned on every call, and the next call draws over it.
        return resultTexture
    }
}
