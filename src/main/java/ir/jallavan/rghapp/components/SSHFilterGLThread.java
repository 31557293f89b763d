/*
 * Apart from setNeedRenderFirstFrameFromBitmapInline, which writes directly, and the running check
 * in getTexture, each public method posts its work to the handler. As a result GL state is touched
 * only on this thread, and calls run in the order they were made, after initGL, which the
 * constructor posts first. initGL builds the EGL context on the given surface, both shader
 * programs and the textures. drawFrame renders through render and swaps, while readPixels renders
 * without swapping to copy the picture out. For video, each frame goes from the SurfaceTexture
 * callback through updateTexImage and its transform matrix to drawFrame; shutdown posts releaseGL
 * and then ends the looper.
 */
package ir.jallavan.rghapp.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.melriria.messenger.FileLog;
import org.melriria.ui.Components.Point;

/**
 * Draws a picture or a playing video through the filter shaders onto the surface of a
 * TextureView, on its own GL thread. For a video it makes the texture the player decodes into
 * (handed out through the output texture callback) and draws each new frame; until the first
 * frame arrives it can draw the still bitmap instead. Filter values come from the delegate at
 * every draw.
 */
public class SSHFilterGLThread extends HandlerThread {

    /**
     * Heard once, on the GL thread inside initGL, and only when the thread was made for video.
     */
    public interface OutputTextureListener {
        void onOutputTexture(SurfaceTexture outputTexture);
    }

    public interface FrameRenderedListener {
        /** Called on the GL thread after a frame was drawn; timestampNs is the video frame's time. */
        void onFrameRendered(long timestampNs);
    }

    /**
     * A quad covering all of clip space, in triangle strip order: bottom-left, bottom-right,
     * top-left, top-right.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture coordinates matching VERTICES corner for corner; uTexMatrix transforms them before
     * sampling.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * The EGL window surface is built on this; every swap shows up here.
     */
    private final SurfaceTexture surfaceTexture;
    private final boolean isVideo;
    /**
     * Uploaded once to bitmapTexture in initGL, and read for its size on every bitmap draw.
     */
    private final Bitmap bitmap;
    /**
     * Rotation in degrees about the picture's centre, used only by the bitmap matrix.
     */
    private final int orientation;
    private final boolean isMirrored;
    private final OutputTextureListener outputTextureListener;
    private final FrameRenderedListener frameRenderedListener;

    /**
     * Made in the constructor on this thread's looper; posted tasks run on it in posting order.
     */
    private Handler handler;
    /**
     * Written and read only on the GL thread; null makes every draw show the original.
     */
    private SSHFilterShaders.FilterShadersDelegate delegate;

    /**
     * Reset to the no-object values by releaseGL, which checks them before destroying anything.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Program names for external (video) and 2D (bitmap) sampling; 0 until initGL builds them.
     */
    private int programOes;
    private int program2d;
    /**
     * 0 means the texture was not made.
     */
    private int videoTexture;
    private int bitmapTexture;
    /**
     * Made only for video; the player decodes into it, and each new frame triggers a draw.
     */
    private SurfaceTexture videoSurfaceTexture;
    /**
     * The transform SurfaceTexture reports for the latest video frame; identity until the first
     * one.
     */
    private final float[] videoMatrix = new float[16];
    private final float[] bitmapMatrix = new float[16];
    private final FloatBuffer vertexBuffer = floatBuffer(VERTICES);
    private final FloatBuffer texBuffer = floatBuffer(TEX_COORDS);

    /**
     * Volatile because the Inline setter may write it from the caller's thread; true makes render
     * pick the bitmap even after video frames have arrived.
     */
    private volatile boolean needRenderFirstFrameFromBitmap;
    /**
     * Set by the first video frame and never cleared; it gates requestRender for video.
     */
    private boolean hasVideoFrame;
    /**
     * One-shot flag that drawFrame consumes; set by each video frame and by requestRender with
     * reportFrame.
     */
    private boolean reportNextFrame;
    /**
     * 0 until setSurfaceTextureSize runs, which means a 0x0 viewport and no readPixels.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Used for texel size and aspect; 0 until setVideoSize.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Set in initGL once the programs and bitmap texture exist, and cleared by releaseGL; every
     * draw and read checks it.
     */
    private boolean running;

    public SSHFilterGLThread(int id, Context context, SurfaceTexture surfaceTexture, boolean isVideo, Bitmap bitmap, int orientation, boolean isMirrored,
                             OutputTextureListener outputTextureListener, FrameRenderedListener frameRenderedListener) {
        // Same as the full constructor, with the bitmap fallback off.
        this(id, context, surfaceTexture, isVideo, bitmap, orientation, isMirrored, outputTextureListener, frameRenderedListener, false);
    }

    /** renderFirstFrameFromBitmap: for a video, draw the bitmap until the first video frame arrives. */
    public SSHFilterGLThread(int id, Context context, SurfaceTexture surfaceTexture, boolean isVideo, Bitmap bitmap, int orientation, boolean isMirrored,
                             OutputTextureListener outputTextureListener, FrameRenderedListener frameRenderedListener, boolean renderFirstFrameFromBitmap) {
        // The id only names the thread.
        super("SSHFilterGLThread-" + id);
        this.surfaceTexture = surfaceTexture;
        this.isVideo = isVideo;
        this.bitmap = bitmap;
        this.orientation = orientation;
        this.isMirrored = isMirrored;
        this.outputTextureListener = outputTextureListener;
        this.frameRenderedListener = frameRenderedListener;
        // The fallback needs a bitmap; without one it stays off.
        this.needRenderFirstFrameFromBitmap = renderFirstFrameFromBitmap && bitmap != null;
        // The thread must be started before getLooper, which waits until the looper is ready.
        start();
        handler = new Handler(getLooper());
        // initGL is the first posted task, so every later call runs after GL setup.
        handler.post(this::initGL);
    }

    public void setFilterGLThreadDelegate(SSHFilterShaders.FilterShadersDelegate delegate) {
        // Posted so the delegate changes between draws, never during one.
        handler.post(() -> this.delegate = delegate);
    }

    public void postRunnable(Runnable runnable) {
        // Runs on the GL thread, with the context current if initGL succeeded.
        handler.post(runnable);
    }

    public void setSurfaceTextureSize(int width, int height) {
        handler.post(() -> {
            surfaceWidth = width;
            surfaceHeight = height;
        });
    }

    public void setVideoSize(int width, int height) {
        handler.post(() -> {
            videoWidth = width;
            videoHeight = height;
            // For a picture there is no video texture, so only the fields change.
            if (videoSurfaceTexture != null) {
                videoSurfaceTexture.setDefaultBufferSize(width, height);
            }
        });
    }

    public void setNeedRenderFirstFrameFromBitmap(boolean value) {
        // Posted, so it takes effect after work already queued, such as pending draws.
        handler.post(() -> needRenderFirstFrameFromBitmap = value);
    }

    /** Like {@link #setNeedRenderFirstFrameFromBitmap}, for calls made on the GL thread. */
    public void setNeedRenderFirstFrameFromBitmapInline(boolean value) {
        // No post: a draw that follows on this thread already sees the new value.
        needRenderFirstFrameFromBitmap = value;
    }

    public void requestRender(boolean updateBlur) {
        // No forced draw and no frame report.
        requestRender(updateBlur, false, false);
    }

    /**
     * Draws again with the current filter values. force draws even before a video frame has
     * arrived; reportFrame makes the frame listener hear about this draw.
     */
    public void requestRender(boolean updateBlur, boolean force, boolean reportFrame) {
        handler.post(() -> {
            if (reportFrame) {
                // Set even when the draw below is skipped, so the next frame that is drawn gets
                // reported.
                reportNextFrame = true;
            }
            // A video with no frame yet and no bitmap fallback is drawn only when forced; if there
            // is also no bitmap texture, render then draws nothing.
            if (force || !isVideo || hasVideoFrame || needRenderFirstFrameFromBitmap) {
                drawFrame();
            }
        });
    }

    /** The last drawn picture, read back from the surface; null when nothing could be read. */
    public Bitmap getTexture() {
        // Before initGL finishes, or after release, there is nothing to read.
        if (!running) {
            return null;
        }
        Bitmap[] result = new Bitmap[1];
        // The caller blocks until the GL thread has read the pixels; the one-element array carries
        // the result across threads.
        CountDownLatch latch = new CountDownLatch(1);
        handler.post(() -> {
            try {
                result[0] = readPixels();
            } finally {
                latch.countDown();
            }
        });
        try {
            // Waits at most two seconds; if that passes, or the wait is interrupted, null is
            // returned. If this is called on the GL thread itself, the posted task cannot run
            // during the wait, so the result is null after two seconds.
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
        return result[0];
    }

    public void shutdown() {
        // Posted behind any queued work, so pending draws run first; quitSafely then ends the
        // looper once the tasks already due have run.
        handler.post(() -> {
            releaseGL();
            quitSafely();
        });
    }

    private void initGL() {
        try {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // Fills version[0] and version[1] with the EGL major and minor version.
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new RuntimeException("eglInitialize failed");
            }
            // 8 bits per RGBA channel on an ES 2.0 capable config; only the first match is taken.
            int[] attribs = {
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Zero matches also counts as failure, since configs[0] would then be null.
            if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                throw new RuntimeException("eglChooseConfig failed");
            }
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // The TextureView's SurfaceTexture backs the window surface that draws and swaps go
            // to.
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
            // The GL calls below need this context current on this thread.
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed");
            }
            // Both programs share the vertex shader; a compile or link error throws and lands in
            // the catch.
            programOes = createProgram(SSHFilterShaders.VERTEX_SHADER, SSHFilterShaders.FRAGMENT_SHADER_OES);
            program2d = createProgram(SSHFilterShaders.VERTEX_SHADER, SSHFilterShaders.FRAGMENT_SHADER_2D);
            setupBitmapMatrix();
            Matrix.setIdentityM(videoMatrix, 0);
            // A null or recycled bitmap leaves bitmapTexture at 0, so render draws nothing until
            // video frames arrive.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmapTexture = createTexture(GLES20.GL_TEXTURE_2D);
                // Uploads into the texture that createTexture left bound.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            }
            // Set before the video setup so the frame callback can draw as soon as frames come in.
            running = true;
            if (isVideo) {
                videoTexture = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                videoSurfaceTexture = new SurfaceTexture(videoTexture);
                if (videoWidth > 0 && videoHeight > 0) {
                    videoSurfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);
                }
                // The callback only posts, so updateTexImage and the draw run on this thread with
                // its context current.
                videoSurfaceTexture.setOnFrameAvailableListener(texture -> handler.post(() -> {
                    // Frames queued before releaseGL are dropped.
                    if (!running) {
                        return;
                    }
                    // Latches the newest decoded frame into videoTexture; the transform read next
                    // belongs to that frame.
                    texture.updateTexImage();
                    texture.getTransformMatrix(videoMatrix);
                    hasVideoFrame = true;
                    // Every video frame is reported to the frame listener.
                    reportNextFrame = true;
                    drawFrame();
                }));
                if (outputTextureListener != null) {
                    // The player can start decoding into this texture from here on.
                    outputTextureListener.onOutputTexture(videoSurfaceTexture);
                }
            }
            // A video without the bitmap fallback shows nothing until its first frame.
            if (!isVideo || needRenderFirstFrameFromBitmap) {
                drawFrame();
            }
        } catch (Exception e) {
            // Any failure logs and frees whatever was made; running ends false, so later draws and
            // reads do nothing.
            FileLog.e(e);
            releaseGL();
        }
    }

    /** The picture's rotation and mirroring, for the bitmap texture (bitmaps are upside down in GL). */
    private void setupBitmapMatrix() {
        // Matrix calls post-multiply, so a coordinate passes through them from last to first: move
        // the centre to the origin, scale, rotate, move back. At orientation 0 without mirroring,
        // (0,0) becomes (-0.5,-0.5), then (-0.5,0.5), then (0,1), so rows are flipped; mirrored, x
        // is negated as well, which gives (1,1).
        Matrix.setIdentityM(bitmapMatrix, 0);
        Matrix.translateM(bitmapMatrix, 0, 0.5f, 0.5f, 0f);
        Matrix.rotateM(bitmapMatrix, 0, orientation, 0f, 0f, 1f);
        Matrix.scaleM(bitmapMatrix, 0, isMirrored ? -1f : 1f, -1f, 1f);
        Matrix.translateM(bitmapMatrix, 0, -0.5f, -0.5f, 0f);
    }

    private void drawFrame() {
        // Swaps only when render drew something, so the screen keeps its last frame when there is
        // nothing to draw.
        if (render()) {
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            if (reportNextFrame && frameRenderedListener != null) {
                // The flag is cleared before the listener is called, so each flag gives at most
                // one report.
                reportNextFrame = false;
                boolean fromVideo = isVideo && hasVideoFrame && !needRenderFirstFrameFromBitmap;
                // 0 is sent when the bitmap was drawn.
                frameRenderedListener.onFrameRendered(fromVideo ? videoSurfaceTexture.getTimestamp() : 0);
            }
        }
    }

    /** Draws the current picture with the filter into the back buffer; false when there is nothing to draw. */
    private boolean render() {
        if (!running) {
            return false;
        }
        // The bitmap is drawn when this is not a video, before the first frame, or while the
        // fallback flag is on.
        boolean fromVideo = isVideo && hasVideoFrame && !needRenderFirstFrameFromBitmap;
        if (!fromVideo && bitmapTexture == 0) {
            return false;
        }
        int program = fromVideo ? programOes : program2d;
        // Set on every draw, so a new surface size applies to the next one.
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // An external texture binds to the OES target and the bitmap to GL_TEXTURE_2D, matching
        // each program's sampler type.
        GLES20.glBindTexture(fromVideo ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, fromVideo ? videoTexture : bitmapTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, fromVideo ? videoMatrix : bitmapMatrix, 0);

        // This is the bitmap's own size, not the surface's; for video it is the size from
        // setVideoSize.
        int contentWidth = fromVideo ? videoWidth : bitmap.getWidth();
        int contentHeight = fromVideo ? videoHeight : bitmap.getHeight();
        // One texel in texture units, used to space the blur taps; a size of 0 counts as 1 so
        // nothing divides by zero. For example, a width of 1080 gives 1/1080.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uTexelSize"),
                1f / Math.max(1, contentWidth), 1f / Math.max(1, contentHeight));
        // Height over width: a 1920x1080 frame gives 1080/1920 = 0.5625, and an unknown width
        // gives 1. The shader divides vertical blur offsets by it.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAspect"),
                contentWidth > 0 ? contentHeight / (float) contentWidth : 1f);
        setFilterUniforms(program);

        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
        // Four vertices as a strip make two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        return true;
    }

    private void setFilterUniforms(int program) {
        // Read once, so a single draw uses one delegate throughout.
        SSHFilterShaders.FilterShadersDelegate d = delegate;
        boolean original = d == null || d.shouldShowOriginal();
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uOriginal"), original ? 1f : 0f);
        // The other filter uniforms keep their last values; the shader returns before reading
        // them.
        if (original) {
            return;
        }
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uShadows"), d.getShadowsValue());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uHighlights"), d.getHighlightsValue());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uLux"), d.getLuxValue());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBrightness"), d.getBrightnessValue());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uContrast"), d.getContrastValue());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uWarmth"), d.getWarmthValue());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uSaturation"), d.getSaturationValue());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uFade"), d.getFadeValue());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uVignette"), d.getVignetteValue());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uSharpen"), d.getSharpenValue());
        setColor(program, "uTintShadowsColor", d.getTintShadowsColor());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uTintShadowsIntensity"), d.getTintShadowsIntensityValue());
        setColor(program, "uTintHighlightsColor", d.getTintHighlightsColor());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uTintHighlightsIntensity"), d.getTintHighlightsIntensityValue());
        // Already column-major, so transpose stays false.
        GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(program, "uFilterMatrix"), 1, false, SSHFilterShaders.filterMatrix(d.filterId()), 0);
        // Id 0 forces the blend to 0, whatever filterSize returns.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uFilterSize"), d.filterId() == 0 ? 0f : d.filterSize());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uBlurType"), d.getBlurType());
        Point point = d.getBlurExcludePoint();
        float px = 0.5f;
        float py = 0.5f;
        if (point != null) {
            // Converted to a 0..1 fraction of the parent when its size is known, otherwise used as
            // given; for example, x 270 of width 1080 gives 0.25.
            px = point.parentWidth > 0 ? point.x / point.parentWidth : point.x;
            py = point.parentHeight > 0 ? point.y / point.parentHeight : point.y;
        }
        // The vertical axis is flipped, so py 0.2 is sent as 0.8; with no point, both stay at the
        // centre, 0.5.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uBlurPoint"), px, 1f - py);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBlurSize"), d.getBlurExcludeSize());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBlurFalloff"), d.getBlurExcludeBlurSize());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBlurAngle"), d.getBlurAngle());
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uWhiteAlpha"), d.getWhiteSurfaceAlphaSize());
    }

    private static void setColor(int program, String name, int color) {
        // Alpha is dropped and each channel becomes 0..1; for example, 0xFF8040 gives 1.0, 0.502
        // and 0.251.
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, name),
                Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
    }

    private Bitmap readPixels() {
        // With no surface size yet there are no pixels to read.
        if (!running || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return null;
        }
        // Read before the swap: after it the back buffer's content is undefined.
        if (!render()) {
            return null;
        }
        // Four bytes per pixel; for example, 1080x1920 needs 8,294,400 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(surfaceWidth * surfaceHeight * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, surfaceWidth, surfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Bitmap flipped = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        buffer.rewind();
        // Copied in as read, so the rows are still bottom-up here.
        flipped.copyPixelsFromBuffer(buffer);
        // GL rows start at the bottom.
        android.graphics.Matrix flip = new android.graphics.Matrix();
        flip.preScale(1f, -1f);
        // A -1 vertical scale puts the first GL row at the bottom of the returned bitmap.
        return Bitmap.createBitmap(flipped, 0, 0, surfaceWidth, surfaceHeight, flip, false);
    }

    private void releaseGL() {
        // Cleared first, so frame callbacks that are already queued return at once.
        running = false;
        if (videoSurfaceTexture != null) {
            // The listener is removed before release so that no further frames get posted.
            videoSurfaceTexture.setOnFrameAvailableListener(null);
            videoSurfaceTexture.release();
            videoSurfaceTexture = null;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            int[] textures = {videoTexture, bitmapTexture};
            // glDeleteTextures ignores names that are still 0, so this also works on a picture
            // thread that never made a video texture.
            GLES20.glDeleteTextures(2, textures, 0);
            if (programOes != 0) {
                GLES20.glDeleteProgram(programOes);
            }
            if (program2d != 0) {
                GLES20.glDeleteProgram(program2d);
            }
            // Unbinds the context from this thread before the surface and context are destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglTerminate(eglDisplay);
        }
        // Reset so that a second call skips the EGL teardown.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    private static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Leaves the new texture bound, which the bitmap upload in initGL relies on.
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Edge clamping makes blur taps past the border repeat the edge pixels.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // On link failure the program is deleted and the log is carried in the exception, which
        // initGL's catch logs.
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("link failed: " + log);
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Throws with the compiler log, after deleting the shader.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("shader compile failed: " + log);
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // A direct, native-ordered buffer, as GL reads client vertex arrays from native memory; 4
        // bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Position is set back to 0 so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }
}
