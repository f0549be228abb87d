/*
 * A touch area that reports the same fixed key mask for any touch inside it.
 */
package com.zalvevik.gba.input.touch;

/**
 * Support class for managing a single button area.
 */
class ButtonArea extends TouchArea {

    private final int mask;

    public ButtonArea(int mask) {
        this.mask = mask;
    }

    @Override
    protected int classify(float normX, float normY) {
        // Any touch assigned to the area presses its buttons.
        return mask;
    }

}
