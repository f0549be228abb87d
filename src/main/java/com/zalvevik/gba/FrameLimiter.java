package com.zalvevik.gba;

/**
 * Skipping frame rate limiter.
 */
public final class FrameLimiter {
    private int maxLag = 2;
    private int targetFps = 60;
    private long startTime;
    private long frameCount;
    private int behindCount;

    /**
     * Sets the max number of frames to skip.
     */
    public void setMaxLag(int maxLag) {
        this.maxLag = maxLag;
    }

    /**
     * Sets the target frames per second (normally 60).
     */
    public void setTargetFps(int targetFps) {
        this.targetFps = targetFps;
    }

    /**
     * Restarts the timing from now.
     */
    public void reset() {
        frameCount = 0;
        behindCount = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * Counts a frame and blocks while the emulation is ahead of the target
     * rate.
     *
     * @return whether the frame should be skipped
     */
    public boolean waitForFrame() {
        long elapsedTime = System.currentTimeMillis() - startTime;
        // Frames due so far; 500 ms at 60 fps gives 30.
        long targetCount = elapsedTime * targetFps / 1000;
        frameCount++;
        if (targetCount < frameCount) {
            // ahead of schedule: sleep until the frame is due
            behindCount = 0;
            long sleepTime = (frameCount - targetCount) * 1000 / targetFps;
            // Sleeps shorter than 20 ms are skipped, so the limiter can run slightly ahead.
            if (sleepTime >= 20) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    // don't care
                }
            }
        } else if (targetCount > frameCount) {
            // Up to maxLag frames in a row are skipped before the schedule is reset to the current
            // time.
            if (behindCount < maxLag) {
                // skip a frame to catch up
                behindCount++;
            } else {
                // we are giving up on sync
                frameCount = targetCount;
                behindCount = 0;
            }
        } else  {
            frameCount = targetCount;
            behindCount = 0;
        }
        // Frames are skipped only while catching up.
        return behindCount > 0;
    }
}
