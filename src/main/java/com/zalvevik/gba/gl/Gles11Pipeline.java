/*
 * Sets up fixed-function GLES 1.1 state for textured quads: init enables texturing and the vertex
 * and texture-coordinate arrays once, and drawVertices points both arrays into the bound buffer.
 */
package com.zalvevik.gba.gl;

import android.opengl.GLES11;

/**
 * GLES 1.1 fixed function pipeline.
 */
final class Gles11Pipeline implements GlRenderer.Pipeline {

    @Override
    public void init() {
        GLES11.glEnable(GLES11.GL_TEXTURE_2D);
        GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
        GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void useTexture(GlRenderer.Texture texture) {
        // GlRenderer binds the texture itself
    }

    @Override
    public void drawVertices(GlRenderer.VertexBuffer verts) {
        // the bound buffer holds x, y, u, v floats per vertex (16 bytes)
        GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 16, 0);
        // Texture coordinates start 8 bytes in, after the two position floats.
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 16, 8);
    }
}
