/*
 * Classifies a normalized touch position in a d-pad area into direction masks: either exactly one
 * direction, or up to two with a central dead zone.
 */
package com.zalvevik.gba.input.touch;

/**
 * Support class for managing a d-pad area.
 */
class DirectionalArea extends TouchArea {

    private final int leftMask;
    private final int rightMask;
    private final int upMask;
    private final int downMask;

    private boolean fourWay;

    public DirectionalArea(int leftMask, int rightMask, int upMask, int downMask) {
        this.leftMask = leftMask;
        this.rightMask = rightMask;
        this.upMask = upMask;
        this.downMask = downMask;
    }

    public final void setFourWay(boolean fourWay) {
        this.fourWay = fourWay;
    }

    @Override
    protected int classify(float normX, float normY) {
        int mask = 0;

        if (fourWay) {
            // The dominant axis wins and ties go horizontal. Even the exact centre yields right,
            // so four-way mode always presses something.
            if (Math.abs(normX) >= Math.abs(normY)) {
                if (normX < 0) {
                    mask = leftMask;
                } else {
                    mask = rightMask;
                }
            } else {
                if (normY < 0) {
                    mask = downMask;
                } else {
                    mask = upMask;
                }
            }
        } else {
            // In eight-way mode each axis has a dead zone of one third: (0.5, 0.5) presses right
            // and up together, while (0.1, 0.9) presses only up.
            if (normX < -0x1.5555555p-2f) {
                mask |= leftMask;
            } else if (normX > 0x1.5555555p-2f) {
                mask |= rightMask;
            }

            if (normY < -0x1.5555555p-2f) {
                mask |= downMask;
            } else if (normY > 0x1.5555555p-2f) {
                mask |= upMask;
            }
        }

        return mask;
    }

}
