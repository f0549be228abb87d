package com.zalvevik.gba.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.GLES11;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * OpenGL rendering backend, using GLES 2.0 where available and GLES 1.1 otherwise.
 *
 * Typical use:
 *
 * 1. The backend is created with a surface holder.
 *
 * 2. Viewport is set with 'setViewport(width, height)'.
 *
 * 3. Create a texture and a vertex buffer to draw it with.
 *
 * 4. 'updateQuad' is used to lay out the texture on the viewport.
 *
 * 5. 'bindTexture' is used to bind the texture to the GLES API.
 *
 * 6. Pixels are uploaded to the bound texture using 'uploadSubImage'.
 *
 * 7. 'drawQuad' is used to draw the buffer to the viewport.
 *
 * 8. Buffers are swapped with 'swapBuffers'.
 */
public final class GlRenderer implements Renderer {

    // rendering pipeline for a specific GLES version
    interface Pipeline {

        void init();

        void useTexture(Texture texture);

        void drawVertices(VertexBuffer verts);
    }

    // texture handle
    static class Texture implements RenderConfig {

        boolean hasAlpha;

        int texWidth;

        int texHeight;

        int imageWidth;

        int imageHeight;

        // native OpenGL stuff
        int glTexture;

        int filter;

        Object userData;

        Texture(int glTexture) {
            this.glTexture = glTexture;
        }
    }

    // vertex buffer handle
    static class VertexBuffer implements TextureRegion {

        // native OpenGL stuff
        final int glBuffer;

        float width;

        float height;

        VertexBuffer(int glBuffer) {
            this.glBuffer = glBuffer;
        }
    }

    /**
     * Set when the GL_RENDERER string names Android PixelFlinger, i.e. no hardware GL driver is in
     * use.
     */
    private boolean softwareRenderer;

    private EGL10 egl;

    private EGLDisplay display;

    private EGLContext context;

    private EGLSurface surface;

    private Texture currentTexture;

    private float halfWidth;

    private float halfHeight;

    /**
     * GL buffer names handed back by recycleVertexBuffer; obtainVertexBuffer reuses them last-in
     * first-out before it generates new ones.
     */
    private final ArrayList<Integer> freeVertexBuffers = new ArrayList<Integer>(10);

    /**
     * One-element output array shared by glGenTextures and glGenBuffers, which avoids an
     * allocation per call.
     */
    private final int[] scratchNames = new int[1];

    private Pipeline pipeline;

    /**
     * Creates the EGL display, context and window surface, then makes them current on the calling
     * thread. All later GL calls must come from that same thread.
     */
    public GlRenderer(SurfaceHolder holder) {
        // initialize the native opengl
        egl = (EGL10) EGLContext.getEGL();

        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);

        EGLConfig config = null;

        // try opengl 2.0 if supported
        // A GLES 2.0 context is only attempted on API level 9 and above. Below that, context stays
        // null and the 1.1 path is taken.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // try opengl 2.0
            config = chooseConfig(egl, display, 2);
            if (config != null) {
                final int[] attrib = new int[] {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE
                };
                context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attrib);
            }
        }

        // The pipeline must match the client version of the context that was actually created,
        // because pipeline.init() below issues version-specific calls.
        if (context != null && context != EGL10.EGL_NO_CONTEXT) {
            // only use if opengl 2.0 is supported
            pipeline = new Gles20Pipeline();
        } else {
            Log.i("myboy", "OpenGL ES 2.0 is not supported! Fall back to 1.1.");
            pipeline = new Gles11Pipeline();

            // no opengl 2.0 context could be created, try 1.1 instead
            config = chooseConfig(egl, display, 1);
            // If chooseConfig finds nothing here, config is null and context and surface creation
            // get no usable config.
            context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
        }

        surface = egl.eglCreateWindowSurface(display, config, holder, null);
        // Must come before glGetString and pipeline.init(), because GL calls need a current
        // context.
        egl.eglMakeCurrent(display, surface, surface, context);

        String renderer = GLES11.glGetString(GLES11.GL_RENDERER);
        softwareRenderer = renderer != null && renderer.indexOf("Android PixelFlinger") >= 0;

        // Sets standard alpha blending once. bindTexture only turns GL_BLEND on or off per
        // texture.
        GLES11.glBlendFunc(GLES11.GL_SRC_ALPHA, GLES11.GL_ONE_MINUS_SRC_ALPHA);
        pipeline.init();
    }

    public boolean isSoftwareRenderer() {
        return softwareRenderer;
    }

    /**
     * Releases all resources associated with rendering, including the EGL context and surface.
     */
    @Override
    public void release() {
        // destroy egl
        egl.eglMakeCurrent(
                display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
        surface = null;
        context = null;
        display = null;
        egl = null;
    }

    /**
     * Sets the viewport for the renderer.
     */
    @Override
    public void setViewport(int width, int height) {
        halfWidth = width / 2f;
        halfHeight = height / 2f;
        GLES11.glViewport(0, 0, width, height);
    }

    /**
     * Binds the bitmap as a texture in GLES.
     *
     * @param bitmap bitmap to bind
     * @return texture handle
     */
    @Override
    public RenderConfig uploadBitmap(Bitmap bitmap, boolean smooth) {
        Texture texture = createTexture(bitmap.getWidth(), bitmap.getHeight(), smooth);
        // Allocates the full power-of-two storage with no data. The bitmap then fills only the
        // top-left imageWidth by imageHeight area.
        GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGBA,
                texture.texWidth, texture.texHeight, 0, GLES11.GL_RGBA,
                GLES11.GL_UNSIGNED_BYTE, null);

        // uploads the bitmap into the power of two texture; bitmaps in a format
        // that cannot be uploaded are converted to ARGB_8888 first
        try {
            GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        } catch (IllegalArgumentException ex) {
            // Fallback for bitmap configs that texSubImage2D rejects: the bitmap is redrawn into
            // ARGB_8888 and the upload is retried once.
            Bitmap converted = Bitmap.createBitmap(
                    bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(converted).drawBitmap(bitmap, 0, 0, null);
            GLUtils.texSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, converted);
            bitmap = converted;
        }

        texture.hasAlpha = bitmap.hasAlpha();
        return texture;
    }

    @Override
    public RenderConfig allocateTexture(int width, int height, boolean smooth) {
        Texture texture = createTexture(width, height, smooth);
        Buffer initPixels = null;
        // When the image size is already a power of two, the texture is left uninitialised,
        // because the whole area is overwritten by uploads. Otherwise it is zero-filled so the
        // padding outside the image is defined.
        if (texture.texWidth != texture.imageWidth || texture.texHeight != texture.imageHeight) {
            short[] array = new short[texture.texWidth * texture.texHeight];
            initPixels = ShortBuffer.wrap(array);
        }

        GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB,
                texture.texWidth, texture.texHeight, 0,
                GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, initPixels);
        return texture;
    }

    /**
     * Generates a GL texture and leaves it bound to GL_TEXTURE_2D. Callers rely on that binding
     * for the glTexImage2D that follows.
     */
    private Texture createTexture(int width, int height, boolean smooth) {
        // round the texture size up to powers of two
        int texWidth = 1;
        int texHeight = 1;
        // Rounds each side up to a power of two. For example, 240 by 160 becomes 256 by 256. A
        // size of 0 or less stays 1.
        while (texWidth < width) {
            texWidth <<= 1;
        }
        while (texHeight < height) {
            texHeight <<= 1;
        }

        // create a texture in OpenGL
        GLES11.glGenTextures(1, scratchNames, 0);
        int textureId = scratchNames[0];
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureId);

        // linear filtering when smoothing, nearest otherwise
        int filter = smooth
                ? GLES11.GL_LINEAR
                : GLES11.GL_NEAREST;
        GLES11.glTexParameteri(
                GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, filter);
        GLES11.glTexParameteri(
                GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, filter);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D,
                GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_REPEAT);
        GLES11.glTexParameteri(GLES11.GL_TEXTURE_2D,
                GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_REPEAT);

        // initialize the texture
        Texture texture = new Texture(textureId);
        // The texture records both sizes: texWidth and texHeight are the GL allocation, while
        // imageWidth and imageHeight are the usable area used for uv math and uploads.
        texture.filter = filter;
        texture.texWidth = texWidth;
        texture.texHeight = texHeight;
        texture.imageWidth = width;
        texture.imageHeight = height;
        return texture;
    }

    /**
     * Returns a buffer bound to GL_ARRAY_BUFFER with exactly 64 bytes of storage, which is 4
     * vertices of 4 floats each.
     */
    private VertexBuffer obtainVertexBuffer() {
        int bufferId;
        if (!freeVertexBuffers.isEmpty()) {
            bufferId = freeVertexBuffers.remove(freeVertexBuffers.size() - 1);
        } else {
            GLES11.glGenBuffers(1, scratchNames, 0);
            bufferId = scratchNames[0];
        }

        // fixed size
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
        // The storage is reallocated even for a reused name, so the size is always exactly what
        // updateQuad writes.
        GLES11.glBufferData(
                GLES11.GL_ARRAY_BUFFER, 64, null, GLES11.GL_STATIC_DRAW);
        return new VertexBuffer(bufferId);
    }

    /**
     * Writes a 4-vertex triangle strip that maps the texture region "source", or the whole image
     * if it is null, onto the pixel rectangle quad. A null buffer gets a new or pooled one.
     * Requires setViewport to have been called first.
     */
    @Override
    public TextureRegion updateQuad(
            TextureRegion buffer, RectF quad, Rect source, RenderConfig texture) {
        // get the scales
        Texture tex = (Texture) texture;
        float texWidth = tex.texWidth;
        float texHeight = tex.texHeight;

        float left;
        float right;
        float top;
        float bottom;

        // compute the uv areas
        if (source == null) {
            left = 0;
            // The uv values are normalised against the padded texture size. For example, a
            // 240-pixel image in a 256-pixel texture gives right = 0.9375.
            right = tex.imageWidth / texWidth;
            bottom = tex.imageHeight / texHeight;
            top = 0;
        } else {
            left = source.left / texWidth;
            right = source.right / texWidth;
            top = source.top / texHeight;
            bottom = source.bottom / texHeight;
        }

        // compute the destination quad offsets in OpenGL device coordinate
        float x0 = (quad.left - halfWidth) / halfWidth;
        float x1 = (quad.right - halfWidth) / halfWidth;
        float y0 = (halfHeight - quad.top) / halfHeight;
        float y1 = (halfHeight - quad.bottom) / halfHeight;
        // vertices
        float[] verts = new float[] {
                // screen coordinates, uv coordinates
                x0, y0, left, top,
                x1, y0, right, top,
                x0, y1, left, bottom,
                x1, y1, right, bottom};
        // 64 bytes holds 16 floats. The buffer must be direct and in native byte order for
        // glBufferSubData.
        FloatBuffer vertexBuffer =
                ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(verts).position(0);
        VertexBuffer vb = (VertexBuffer) buffer;
        if (vb == null) {
            vb = obtainVertexBuffer();
        }

        // update the data
        vb.width = quad.width();
        vb.height = quad.height();
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vb.glBuffer);
        GLES11.glBufferSubData(GLES11.GL_ARRAY_BUFFER, 0, 64, vertexBuffer);
        return vb;
    }

    @Override
    public ProgrammablePipeline getProgrammablePipeline() {
        return pipeline instanceof ProgrammablePipeline
                ? (ProgrammablePipeline) pipeline
                : null;
    }

    /**
     * Returns a vertex buffer created with 'updateQuad' to the pool of free buffers. The buffer
     * must not be used after it is returned.
     *
     * @param buffer vertex buffer to deactivate
     */
    @Override
    public void recycleVertexBuffer(TextureRegion buffer) {
        // sets the vertex buffer for caching
        freeVertexBuffers.add(((VertexBuffer) buffer).glBuffer);
    }

    /**
     * Binds the texture in GLES.
     */
    @Override
    public void bindTexture(RenderConfig texture) {
        // uploadSubImage depends on currentTexture, so a texture must be bound before any upload.
        currentTexture = (Texture) texture;
        pipeline.useTexture(currentTexture);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, currentTexture.glTexture);
        if (currentTexture.hasAlpha) {
            GLES11.glEnable(GLES11.GL_BLEND);
        } else {
            GLES11.glDisable(GLES11.GL_BLEND);
        }
    }

    /**
     * Uploads the contents of a direct buffer to the bound texture.
     */
    @Override
    public void uploadSubImage(Buffer pixels) {
        // Writes only the image area at the origin. pixels must hold imageWidth times imageHeight
        // RGB565 values.
        GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0,
                currentTexture.imageWidth, currentTexture.imageHeight,
                GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, pixels);
    }

    /**
     * Draws the texture in GLES.
     *
     * @param quad texture region, must be created by this class
     */
    @Override
    public void drawQuad(TextureRegion quad) {
        VertexBuffer vb = (VertexBuffer) quad;
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, vb.glBuffer);
        pipeline.drawVertices(vb);
        // Four vertices as a strip form the two triangles of the quad, in the order that
        // updateQuad writes them.
        GLES11.glDrawArrays(GLES11.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Clears the color buffer if requested.
     *
     * @param clear whether to clear the screen
     */
    @Override
    public void clearScreen(boolean clear) {
        if (clear) {
            GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
        }
    }

    /**
     * Swaps the EGL buffers.
     */
    @Override
    public void swapBuffers() {
        egl.eglSwapBuffers(display, surface);
    }

    /**
     * Returns the closest RGB565 config for the requested API version, or null if none match.
     */
    private static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int apiVersion) {
        // build up the configuration
        int rBits = 5;
        int gBits = 6;
        int bBits = 5;
        int aBits = 0;
        int minDepth = 0;
        int minStencil = 0;

        // build the attribute list
        // Values follow EGL attribute/value pairs. Index 12 is EGL_RENDERABLE_TYPE.
        int[] attributes = new int[] {
                EGL10.EGL_RED_SIZE, rBits,
                EGL10.EGL_GREEN_SIZE, gBits,
                EGL10.EGL_BLUE_SIZE, bBits,
                EGL10.EGL_ALPHA_SIZE, aBits,
                EGL10.EGL_DEPTH_SIZE, minDepth,
                EGL10.EGL_STENCIL_SIZE, minStencil,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};
        // set gles 1.x if necessary
        if (apiVersion < 2) {
            // Ends the list at index 12, which drops the ES2 renderable requirement for 1.x.
            attributes[12] = EGL10.EGL_NONE;
        }

        int[] count = new int[1];
        // The first call only counts the matching configs, so the array can be sized exactly for
        // the second call.
        egl.eglChooseConfig(display, attributes, null, 0, count);
        if (count[0] <= 0) {
            return null;
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, attributes, configs, configs.length, count);
        return pickBestConfig(egl, display, configs);
    }

    /**
     * Scores each config by its total bit distance from 5/6/5/0 and keeps the first one with the
     * lowest score. For example, RGBA8888 scores 3 + 2 + 3 + 8 = 16.
     */
    private static EGLConfig pickBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        int bestMatch = 1000;
        EGLConfig bestConfig = null;
        // prefer an RGB565 surface
        int desiredRed = 5;
        int desiredGreen = 6;
        int desiredBlue = 5;
        int desiredAlpha = 0;

        for (EGLConfig config : configs) {
            int depth = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int stencil = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            if ((depth >= 0) && (stencil >= 0)) {
                int red = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int green = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int blue = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int alpha = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                int match = Math.abs(red - desiredRed)
                        + Math.abs(green - desiredGreen)
                        + Math.abs(blue - desiredBlue)
                        + Math.abs(alpha - desiredAlpha);
                if (match < bestMatch) {
                    bestMatch = match;
                    bestConfig = config;
                }
            }
        }
        return bestConfig;
    }

    private static int getConfigAttrib(
            EGL10 egl, EGLDisplay display, EGLConfig config, int name, int defaultVal) {
        int[] v = new int[1];
        // Falls back to defaultVal when the query fails.
        return (egl.eglGetConfigAttrib(display, config, name, v)) ? v[0] : defaultVal;
    }
}
