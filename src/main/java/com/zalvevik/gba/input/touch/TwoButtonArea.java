/*
 * Splits an area at its horizontal centre into two buttons; with pressBoth set, a middle band
 * presses both.
 */
package com.zalvevik.gba.input.touch;

/**
 * Support class for managing areas divided into two buttons.
 */
class TwoButtonArea extends TouchArea {

    private final int firstMask;
    private final int secondMask;

    private boolean pressBoth;

    public TwoButtonArea(int firstMask, int secondMask) {
        this.firstMask = firstMask;
        this.secondMask = secondMask;
    }

    public void setPressBoth(boolean pressBoth) {
        this.pressBoth = pressBoth;
    }

    @Override
    protected int classify(float normX, float normY) {
        if (pressBoth) {
            int mask = 0;

            // The band is -0.2..0.2: normX 0.1 gives both masks, 0.5 only the second and -0.5 only
            // the first.
            if (normX < 0.2f) {
                mask |= firstMask;
            }

            if (normX > -0.2f) {
                mask |= secondMask;
            }

            return mask;
        }

        // A touch at exactly the centre (0) goes to the second button.
        return normX < 0 ? firstMask : secondMask;
    }

}
