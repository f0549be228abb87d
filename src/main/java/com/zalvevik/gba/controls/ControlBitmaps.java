/*
 * Holds the fixed source rectangles of each control image in the sheet and declares computeLayout,
 * which subclasses fill with screen rectangles; the sizes of the sheet rectangles drive the sizes
 * on screen.
 */
package com.zalvevik.gba.controls;

import android.graphics.Rect;

import java.util.Map;

/**
 * The place of each touch control inside the vkeypad drawable sheet, in the sheet's own pixels,
 * and the screen layout of the controls.
 */
public abstract class ControlBitmaps {

    /**
     * The sheet is 256 pixels wide, and the d-pad is its largest image at 128 by 128.
     */
    public static final Rect DPAD = new Rect(0, 0, 128, 128);
    public static final Rect AB = new Rect(128, 0, 256, 64);
    /**
     * Same 128 by 64 size as AB, directly below it.
     */
    public static final Rect TURBO_AB = new Rect(128, 64, 256, 128);
    public static final Rect START = new Rect(0, 128, 96, 160);
    public static final Rect TL = new Rect(96, 128, 160, 160);
    public static final Rect TR = new Rect(160, 128, 224, 160);
    public static final Rect A = new Rect(0, 160, 64, 224);
    public static final Rect B = new Rect(64, 160, 128, 224);
    public static final Rect A_B = new Rect(128, 160, 192, 224);
    public static final Rect TL_TR = new Rect(192, 160, 256, 192);
    public static final Rect TL_A = new Rect(192, 192, 256, 224);
    public static final Rect TL_B = new Rect(0, 224, 64, 256);
    public static final Rect TR_A = new Rect(64, 224, 128, 256);
    public static final Rect TR_B = new Rect(128, 224, 192, 256);
    /**
     * The five buttons lie side by side at y 256, each 40 by 32, so a row of them is 200 sheet
     * pixels wide.
     */
    public static final Rect LOAD = new Rect(0, 256, 40, 288);
    public static final Rect SAVE = new Rect(40, 256, 80, 288);
    public static final Rect FAST_FORWARD = new Rect(80, 256, 120, 288);
    public static final Rect SCREENSHOT = new Rect(120, 256, 160, 288);
    public static final Rect MENU = new Rect(160, 256, 200, 288);

    /**
     * Returns the screen rectangle of each control for a surface of the given size, keyed by the
     * control name ("dpad", "ab", "start", ...), plus "video" for the emulated screen. The map may
     * be changed by the caller.
     */
    public abstract Map<String, Rect> computeLayout(int width, int height, boolean keyboardHidden);
}
