/*
 * Defines the drawing contract shared by the GL and Canvas backends. A texture comes from
 * uploadBitmap or allocateTexture, and updateQuad builds or reuses a quad handle for it.
 * bindTexture selects the texture that uploadSubImage and drawQuad act on. Each frame runs
 * clearScreen, then the drawQuad calls, then swapBuffers.
 */
package com.zalvevik.gba.gl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.Buffer;

/**
 * A rendering backend that draws textured quads onto a surface. All calls must come from the
 * thread that created the renderer.
 */
public interface Renderer {

    /**
     * A texture created by the renderer.
     */
    interface RenderConfig {
    }

    /**
     * A quad that draws a region of a texture onto a rectangle of the viewport.
     */
    interface TextureRegion {
    }

    /**
     * Creates a texture holding the bitmap.
     */
    RenderConfig uploadBitmap(Bitmap bitmap, boolean smooth);

    /**
     * Creates an RGB565 texture of the given size, filled later by 'uploadSubImage'.
     */
    RenderConfig allocateTexture(int width, int height, boolean smooth);

    /**
     * Lays out the region 'source' of the texture (the whole image if null) onto the rectangle
     * quad. A null buffer gets a new one; the updated one is returned.
     */
    TextureRegion updateQuad(TextureRegion buffer, RectF quad, Rect source, RenderConfig texture);

    /**
     * Gives back a quad created by 'updateQuad'. It must not be used afterwards.
     */
    void recycleVertexBuffer(TextureRegion buffer);

    /**
     * Makes the texture the one that 'uploadSubImage' and 'drawQuad' use.
     */
    void bindTexture(RenderConfig texture);

    /**
     * Uploads RGB565 pixels of the bound texture's size into the bound texture.
     */
    void uploadSubImage(Buffer pixels);

    /**
     * Draws the quad with the bound texture.
     */
    void drawQuad(TextureRegion quad);

    /**
     * Starts a frame, clearing the screen if requested.
     */
    void clearScreen(boolean clear);

    /**
     * Ends a frame and shows it.
     */
    void swapBuffers();

    /**
     * Gives the surface size in pixels; the Canvas backend ignores it.
     */
    void setViewport(int width, int height);

    /**
     * Frees the renderer's own resources; the Canvas backend only forgets the bound texture.
     */
    void release();

    /**
     * Returns the pipeline that can load shaders, or null if the renderer has none.
     */
    ProgrammablePipeline getProgrammablePipeline();
}
