/*
 * Draws textured quads on GLES 2.0, switching shader programs per texture. init compiles the
 * default program and enables attribute arrays 0 and 1 once. Every program, default or loaded,
 * binds its attributes to those same indices, so the enabled arrays stay valid across
 * glUseProgram. useTexture picks the program and points its sampler at texture unit 0, and
 * drawVertices sets the attribute pointers into the bound buffer. Every call needs a current GLES
 * 2.0 context.
 */
package com.zalvevik.gba.gl;

import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * GLES 2.0 pipeline. A texture is drawn with the default program, or with the shader program that
 * 'loadShader' stored in its userData.
 *
 * Shaders read the attributes 'aPosition' and 'aTexCoord' and the sampler 'uTexture'. A shader
 * named "name" is read from the assets "name.vsh" (vertex) and "name.fsh" (fragment).
 */
final class Gles20Pipeline implements GlRenderer.Pipeline, ProgrammablePipeline {

    /**
     * Attribute index bound to aPosition in every program.
     */
    private static final int POSITION = 0;

    private static final int TEX_COORD = 1;

    /**
     * No matrix is applied, so quad vertices must already be in clip space, from -1 to 1 on both
     * axes.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    vTexCoord = aTexCoord;\n"
            + "    gl_Position = vec4(aPosition, 0.0, 1.0);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /**
     * Zero until init runs.
     */
    private int defaultProgram;

    @Override
    public void init() {
        defaultProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        GLES20.glEnableVertexAttribArray(POSITION);
        GLES20.glEnableVertexAttribArray(TEX_COORD);
    }

    @Override
    public void useTexture(GlRenderer.Texture texture) {
        // userData holds the program id as an Integer, which loadShader sets only after a
        // successful link.
        int program = texture.userData != null
                ? (Integer) texture.userData
                : defaultProgram;
        GLES20.glUseProgram(program);
        // Every program's sampler reads texture unit 0.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
    }

    @Override
    public void drawVertices(GlRenderer.VertexBuffer verts) {
        // the bound buffer holds x, y, u, v floats per vertex (16 bytes)
        GLES20.glVertexAttribPointer(POSITION, 2, GLES20.GL_FLOAT, false, 16, 0);
        GLES20.glVertexAttribPointer(TEX_COORD, 2, GLES20.GL_FLOAT, false, 16, 8);
    }

    @Override
    public void loadShader(Renderer.RenderConfig texture, String name, AssetManager assets) {
        String vertexSource;
        String fragmentSource;
        try {
            // If either file cannot be read, the texture keeps whatever program it already had.
            vertexSource = readAsset(assets, name + ".vsh");
            fragmentSource = readAsset(assets, name + ".fsh");
        } catch (IOException e) {
            Log.w("Gles20Pipeline", "cannot read shader " + name, e);
            return;
        }

        int program = createProgram(vertexSource, fragmentSource);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A compile error in either shader also shows up here as a failed link, since compile
        // status is not checked on its own.
        if (status[0] == 0) {
            // keeps the default program
            Log.w("Gles20Pipeline",
                    "shader " + name + ": " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return;
        }
        ((GlRenderer.Texture) texture).userData = program;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        // every program reads its attributes from the same locations
        GLES20.glBindAttribLocation(program, POSITION, "aPosition");
        GLES20.glBindAttribLocation(program, TEX_COORD, "aTexCoord");
        // glBindAttribLocation only takes effect at link time, so the binds above must come before
        // this call.
        GLES20.glLinkProgram(program);
        // the shaders are freed together with the program
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static String readAsset(AssetManager assets, String path) throws IOException {
        InputStream in = assets.open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // Decoding only after all bytes are gathered keeps UTF-8 characters that are split
            // across 4096-byte reads intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
