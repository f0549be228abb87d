/*
 * Converts control sheet pixels to screen pixels once per context, using the display density.
 */
package com.zalvevik.gba.controls;

import android.content.Context;

/**
 * Sizes of the touch controls on screen.
 */
public class ControlScale {

    /**
     * Step of the layout editor's grid, in dp.
     */
    public static final int gridSize = 8;

    /**
     * Size factor of a control: a control is its sheet size in dp times this factor.
     */
    public static final float scale = 1f;

    /**
     * Screen pixels per pixel of the control sheet.
     */
    final float pixelScale;

    public ControlScale(Context context) {
        // With scale 1 and density 2, a 128-pixel d-pad image is drawn 256 pixels wide.
        pixelScale = scale * context.getResources().getDisplayMetrics().density;
    }
}
