package com.zalvevik.gba.gl;

import android.content.res.AssetManager;

/**
 * A rendering pipeline that can draw a texture through a shader program.
 */
public interface ProgrammablePipeline {

    /**
     * Loads the named shader from the assets and uses it whenever the texture is drawn.
     */
    void loadShader(Renderer.RenderConfig texture, String name, AssetManager assets);
}
