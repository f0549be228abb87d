/*
 * Implements the renderer contract on a Canvas: textures are plain Bitmaps, quads are source and
 * destination rectangles, and drawQuad scales the bound bitmap onto the canvas that clearScreen
 * locked. The surface stays locked between clearScreen and swapBuffers, so the two calls must pair
 * up on the same thread.
 */
package com.zalvevik.gba.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Rendering backend that draws with a Canvas locked from the surface, used when OpenGL is turned
 * off. A frame starts with 'clearScreen' and is posted with 'swapBuffers'.
 */
public final class SoftwareRenderer implements Renderer {

    // texture handle
    static class Texture implements RenderConfig {

        final Bitmap bitmap;

        /**
         * Applied as bitmap filtering on the shared paint when the texture is bound.
         */
        final boolean smooth;

        Texture(Bitmap bitmap, boolean smooth) {
            this.bitmap = bitmap;
            this.smooth = smooth;
        }
    }

    // quad handle
    static class Region implements TextureRegion {

        // source rect in the texture
        Rect source;

        // destination rect on the surface
        RectF destination;
    }

    private final SurfaceHolder holder;

    /**
     * One paint serves every draw; its filter flag follows the bound texture.
     */
    private final Paint paint = new Paint();

    private Texture currentTexture;

    // the canvas of the frame being drawn, null outside a frame
    private Canvas canvas;

    public SoftwareRenderer(SurfaceHolder holder) {
        this.holder = holder;
    }

    @Override
    public RenderConfig uploadBitmap(Bitmap bitmap, boolean smooth) {
        return new Texture(bitmap, smooth);
    }

    @Override
    public RenderConfig allocateTexture(int width, int height, boolean smooth) {
        return new Texture(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565), smooth);
    }

    @Override
    public TextureRegion updateQuad(
            TextureRegion buffer, RectF quad, Rect source, RenderConfig texture) {
        Region region = (Region) buffer;
        if (region == null) {
            // When a region is passed in, it is reused, so the caller's handle is updated in
            // place.
            region = new Region();
        }
        if (source == null) {
            // A null source means the whole bitmap, e.g. 0,0 to 256,128 for a 256 by 128 texture.
            Bitmap bitmap = ((Texture) texture).bitmap;
            region.source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        } else {
            // Copies are kept, so later changes to the caller's Rect or RectF do not move the
            // quad.
            region.source = new Rect(source);
        }
        region.destination = new RectF(quad);
        return region;
    }

    @Override
    public void recycleVertexBuffer(TextureRegion buffer) {
        // nothing to free
    }

    @Override
    public void bindTexture(RenderConfig texture) {
        currentTexture = (Texture) texture;
        paint.setFilterBitmap(currentTexture.smooth);
    }

    @Override
    public void uploadSubImage(Buffer pixels) {
        // Copies from a duplicate, so the position of the frame buffer, which captureFrame also
        // reads on the UI thread, is left as it is, as with glTexSubImage2D.
        Buffer copy = ((ByteBuffer) pixels).duplicate();
        // Rewinding the duplicate copies from byte 0 whatever the original's position; the buffer
        // must be a ByteBuffer with at least width times height times 2 bytes, e.g. 65536 for 256
        // by 128.
        copy.rewind();
        currentTexture.bitmap.copyPixelsFromBuffer(copy);
    }

    @Override
    public void drawQuad(TextureRegion quad) {
        // lockCanvas gives null when the surface cannot be drawn
        if (canvas == null) {
            return;
        }
        Region region = (Region) quad;
        // The paint's filter flag, set by bindTexture, decides between smooth and nearest scaling.
        canvas.drawBitmap(currentTexture.bitmap, region.source, region.destination, paint);
    }

    @Override
    public void clearScreen(boolean clear) {
        // Locks the whole surface, and the lock is held until swapBuffers posts it.
        canvas = holder.lockCanvas();
        if (canvas != null && clear) {
            canvas.drawColor(Color.BLACK);
        }
    }

    @Override
    public void swapBuffers() {
        if (canvas != null) {
            holder.unlockCanvasAndPost(canvas);
            // Cleared so that quads drawn outside a frame are skipped.
            canvas = null;
        }
    }

    @Override
    public void setViewport(int width, int height) {
        // the canvas always covers the whole surface
    }

    @Override
    public void release() {
        currentTexture = null;
    }

    @Override
    public ProgrammablePipeline getProgrammablePipeline() {
        return null;
    }
}
