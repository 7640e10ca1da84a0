package ly.img.android.opengl.textures;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A texture holding a bitmap, uploaded as it is (row 0 of the texture = top row of the bitmap,
 * premultiplied). Java, so that Kotlin callers can use both {@code setBitmap(b)} and {@code bitmap = b}.
 * The bitmap is kept, so the texture is uploaded again after the GL context was released.
 */
public class GlImageTexture extends GlTexture {

    private Bitmap bitmap;
    /**
     * volatile: written by the worker in setBitmapFromWorker and read on the GL thread in
     * bindTexture.
     */
    private volatile Bitmap workerBitmap;
    private boolean uploaded;

    public GlImageTexture() {
        super();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Sets the bitmap and uploads it now; call on the GL thread. */
    public void setBitmap(Bitmap bitmap) {
        // A pending worker bitmap is dropped, so it cannot replace this one at the next bind.
        workerBitmap = null;
        this.bitmap = bitmap;
        uploaded = false;
        upload();
    }

    /** Hands over a bitmap from another thread; it is uploaded on the GL thread at the next use. */
    public void setBitmapFromWorker(Bitmap bitmap) {
        // width and height report the new bitmap's size at once, before it is uploaded.
        setTextureWidth(bitmap.getWidth());
        setTextureHeight(bitmap.getHeight());
        workerBitmap = bitmap;
    }

    private void upload() {
        Bitmap bitmap = this.bitmap;
        // Without a bitmap nothing is uploaded, uploaded stays false and the size is left as it
        // was.
        if (bitmap == null) return;
        setTextureWidth(bitmap.getWidth());
        setTextureHeight(bitmap.getHeight());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTextureHandle());
        // Uploads at the bitmap's own size and config, top row first.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        uploaded = true;
    }

    @Override
    public void bindTexture(int uniformLocation, int unit) {
        // The volatile field is read once, so one value is taken over and uploaded.
        Bitmap pending = workerBitmap;
        if (pending != null) {
            workerBitmap = null;
            bitmap = pending;
            uploaded = false;
        }
        if (!uploaded) upload();
        super.bindTexture(uniformLocation, unit);
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // super deletes the GL name; clearing the flag makes the next bind upload the kept bitmap
        // to a new name.
        uploaded = false;
    }

    /** Factories for textures with a preset behaviour. */
    public static final class Create {
        private Create() {
        }

        /** A texture with linear filtering (and edge clamping). */
        public static GlImageTexture LINEAR() {
            GlImageTexture texture = new GlImageTexture();
            // Only the filter is changed; the wrap stays at GL_CLAMP_TO_EDGE.
            texture.setBehave(GLES20.GL_LINEAR);
            return texture;
        }
    }
}
