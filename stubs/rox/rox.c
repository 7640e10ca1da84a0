/*
 * librox: a STAND-IN for the native JPEG encoder of RoxSaverJPEG, which is not to be had.
 * It is a plain baseline encoder on libjpeg(-turbo), called through JNI, with the three natives
 * RoxSaverJPEG declares:
 *
 *   writeHeader(out, buffer, width, height, chunkWidth, chunkHeight, quality)
 *       starts a baseline YCbCr JPEG of width x height and writes its header (SOI up to SOS).
 *   readChunkInSwappedOrder(out, buffer)
 *       reads the chunk of the bound framebuffer through android.opengl.GLES20.glReadPixels
 *       (called through JNI, so it gets what the GPU, or the GPU stand-in, holds), undoes the
 *       order GlProgramShiftOrderAndConvertToYUV writes, places the chunk in its strip and
 *       encodes the strip once its last chunk is in. Chunks come row by row, left to right.
 *   writeEOF(out, buffer)
 *       encodes what is left and ends the file (EOI).
 *
 * Bytes go out through the given java.io.OutputStream, copied through the given byte[] buffer.
 * One export runs at a time (the natives take no handle), so the encoder state is global.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

#define GL_RGBA 0x1908
#define GL_UNSIGNED_BYTE 0x1401
#define OUT_SIZE 65536

typedef struct {
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr jerr;
    jmp_buf jump;
    struct jpeg_destination_mgr dest;
    JOCTET out[OUT_SIZE];

    /* Set for the duration of each JNI call. */
    JNIEnv *env;
    jobject stream;
    jbyteArray buffer;

    int width, height, chunkWidth, chunkHeight, chunksPerLine, step;
    unsigned char *strip;  /* width x chunkHeight, 3 bytes (Y, Cb, Cr) per pixel */
    unsigned char *pixels; /* the chunk as glReadPixels gives it, 4 bytes per pixel */
} Encoder;

static Encoder *encoder = NULL;

static void throwState(JNIEnv *env, const char *message) {
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
    }
}

/* Writes n bytes to the Java stream through the Java buffer; false once Java has thrown. */
static int javaWrite(Encoder *e, const JOCTET *data, size_t n) {
    JNIEnv *env = e->env;
    jsize size = (*env)->GetArrayLength(env, e->buffer);
    jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->stream), "write", "([BII)V");
    while (n > 0 && !(*env)->ExceptionCheck(env)) {
        jsize part = n < (size_t) size ? (jsize) n : size;
        (*env)->SetByteArrayRegion(env, e->buffer, 0, part, (const jbyte *) data);
        (*env)->CallVoidMethod(env, e->stream, write, e->buffer, 0, part);
        data += part;
        n -= part;
    }
    return !(*env)->ExceptionCheck(env);
}

static void initDestination(j_compress_ptr cinfo) {
    Encoder *e = (Encoder *) cinfo->client_data;
    e->dest.next_output_byte = e->out;
    e->dest.free_in_buffer = OUT_SIZE;
}

static boolean emptyOutput(j_compress_ptr cinfo) {
    Encoder *e = (Encoder *) cinfo->client_data;
    if (!javaWrite(e, e->out, OUT_SIZE)) longjmp(e->jump, 1);
    initDestination(cinfo);
    return TRUE;
}

/* Hands on what libjpeg has put in the output buffer so far. */
static int flushOutput(Encoder *e) {
    size_t n = OUT_SIZE - e->dest.free_in_buffer;
    int ok = javaWrite(e, e->out, n);
    initDestination(&e->cinfo);
    return ok;
}

static void termDestination(j_compress_ptr cinfo) {
    flushOutput((Encoder *) cinfo->client_data);
}

static void errorExit(j_common_ptr cinfo) {
    Encoder *e = (Encoder *) cinfo->client_data;
    char message[JMSG_LENGTH_MAX];
    (*cinfo->err->format_message)(cinfo, message);
    throwState(e->env, message);
    longjmp(e->jump, 1);
}

static void release(void) {
    if (encoder != NULL) {
        jpeg_destroy_compress(&encoder->cinfo);
        free(encoder->strip);
        free(encoder->pixels);
        free(encoder);
        encoder = NULL;
    }
}

static Encoder *begin(JNIEnv *env, jobject stream, jbyteArray buffer) {
    if (encoder == NULL) {
        throwState(env, "rox: writeHeader was not called");
        return NULL;
    }
    encoder->env = env;
    encoder->stream = stream;
    encoder->buffer = buffer;
    return encoder;
}

/* Encodes the first `rows` rows of the strip. */
static void writeStrip(Encoder *e, int rows) {
    JSAMPROW row[1];
    for (int y = 0; y < rows; y++) {
        row[0] = e->strip + (size_t) y * e->width * 3;
        jpeg_write_scanlines(&e->cinfo, row, 1);
    }
}

JNIEXPORT void JNICALL
Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_writeHeader(
        JNIEnv *env, jobject thiz, jobject stream, jbyteArray buffer,
        jint width, jint height, jint chunkWidth, jint chunkHeight, jint quality) {
    release();
    encoder = calloc(1, sizeof(Encoder));
    Encoder *e = begin(env, stream, buffer);
    e->width = width;
    e->height = height;
    e->chunkWidth = chunkWidth;
    e->chunkHeight = chunkHeight;
    e->chunksPerLine = (width + chunkWidth - 1) / chunkWidth;
    e->strip = calloc((size_t) width * chunkHeight, 3);
    e->pixels = calloc((size_t) chunkWidth * chunkHeight, 4);

    e->cinfo.client_data = e;
    e->cinfo.err = jpeg_std_error(&e->jerr);
    e->jerr.error_exit = errorExit;
    if (setjmp(e->jump)) {
        release();
        return;
    }
    jpeg_create_compress(&e->cinfo);
    e->dest.init_destination = initDestination;
    e->dest.empty_output_buffer = emptyOutput;
    e->dest.term_destination = termDestination;
    e->cinfo.dest = &e->dest;

    e->cinfo.image_width = width;
    e->cinfo.image_height = height;
    e->cinfo.input_components = 3;
    e->cinfo.in_color_space = JCS_YCbCr;
    jpeg_set_defaults(&e->cinfo);
    jpeg_set_quality(&e->cinfo, quality, TRUE);
    jpeg_start_compress(&e->cinfo, TRUE);
    /* Writing no rows makes libjpeg emit the frame and scan headers (DQT, SOF, DHT, SOS). */
    jpeg_write_scanlines(&e->cinfo, NULL, 0);
    if (!flushOutput(e)) release();
}

JNIEXPORT void JNICALL
Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_readChunkInSwappedOrder(
        JNIEnv *env, jobject thiz, jobject stream, jbyteArray buffer) {
    Encoder *e = begin(env, stream, buffer);
    if (e == NULL) return;
    if (setjmp(e->jump)) {
        release();
        return;
    }
    int cw = e->chunkWidth, ch = e->chunkHeight;

    /* The framebuffer is transposed: chunkHeight wide, chunkWidth high. */
    jclass gles = (*env)->FindClass(env, "android/opengl/GLES20");
    if (gles == NULL) return;
    jmethodID readPixels = (*env)->GetStaticMethodID(env, gles, "glReadPixels", "(IIIIIILjava/nio/Buffer;)V");
    jobject pixels = (*env)->NewDirectByteBuffer(env, e->pixels, (jlong) cw * ch * 4);
    memset(e->pixels, 0, (size_t) cw * ch * 4);
    (*env)->CallStaticVoidMethod(env, gles, readPixels, 0, 0, ch, cw, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
    if ((*env)->ExceptionCheck(env)) return;

    int column = e->step % e->chunksPerLine;
    int line = e->step / e->chunksPerLine;
    int left = column * cw;
    int width = e->width - left < cw ? e->width - left : cw;

    /*
     * Undo the order of GlProgramShiftOrderAndConvertToYUV: the chunk pixel (x, y), y counted
     * from the chunk's top row, is the framebuffer pixel (y, x) as glReadPixels returns it
     * (column y of row x), holding Y, Cb, Cr in its R, G, B bytes.
     */
    for (int y = 0; y < ch; y++) {
        unsigned char *target = e->strip + ((size_t) y * e->width + left) * 3;
        for (int x = 0; x < width; x++) {
            const unsigned char *source = e->pixels + ((size_t) x * ch + y) * 4;
            target[x * 3] = source[0];
            target[x * 3 + 1] = source[1];
            target[x * 3 + 2] = source[2];
        }
    }
    e->step++;

    if (column == e->chunksPerLine - 1) {
        int rows = e->height - line * ch < ch ? e->height - line * ch : ch;
        if (rows > 0) writeStrip(e, rows);
    }
    if (!flushOutput(e)) release();
}

JNIEXPORT void JNICALL
Java_ly_img_android_pesdk_backend_operator_rox_saver_RoxSaverJPEG_writeEOF(
        JNIEnv *env, jobject thiz, jobject stream, jbyteArray buffer) {
    Encoder *e = begin(env, stream, buffer);
    if (e == NULL) return;
    if (setjmp(e->jump)) {
        release();
        return;
    }
    jpeg_finish_compress(&e->cinfo);
    release();
}
