package com.zalvevik.gba;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioTrack;

import com.zalvevik.gba.gl.Renderer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Runs the emulation on its own thread.
 */
public final class EmulatorThread {
    /**
     * Interface for elements interested in knowing pause status.
     */
    public interface PauseListener {
        /**
         * Notifies that the emulator has been suspended.
         */
        void onPause();

        /**
         * Notifies that the emulator is being resumed.
         */
        void onResume();
    }

    /**
     * Interface for elements interested in knowing pressed keys.
     */
    public interface KeyListener {
        /**
         * Notifies that the pressed keys are being changed.
         */
        void onKeysChanged(int keys, int changedKeys);
    }

    /**
     * Interface for elements interested in knowing frame events.
     */
    public interface FrameListener {
        /**
         * Called before each emulated frame.
         */
        void onFrame();
    }

    /**
     * Interface for elements interested in frames that were not skipped.
     */
    public interface DrawListener {
        /**
         * Called after each emulated frame that was not skipped.
         */
        void onDrawFrame();
    }

    // number of frames between polling external input
    private final int pollInterval = 5;
    private final Link link;
    private final FrameLimiter frameLimiter = new FrameLimiter();

    /**
     * One 240x160 frame at 2 bytes per pixel, matching the RGB_565 bitmap in captureFrame.
     */
    private final ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(240 * 160 * 2);
    private final short[] audioBuffer = new short[8192];

    // the thread that executes emulation
    private final Thread thread;

    // logical state
    private boolean running;
    private float speed = 1;
    private int frameSkipLimit;
    private PauseListener pauseListener;
    private KeyListener keyListener;
    private FrameListener frameListener;

    // input state
    private LinkConnection inputSource;
    /**
     * Written by input threads and read each frame on the emulator thread, hence volatile.
     */
    private volatile int pendingKeys;

    // analog stick state
    private int moveX, moveY;

    // Mutex state
    private volatile int state = STATE_PAUSED;
    private static final int STATE_PAUSED = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PAUSE_REQUEST = 2;
    private static final int STATE_RESUME_REQUEST = 3;
    private static final int STATE_DEAD = 4;

    private AudioTrack audioTrack;

    private int pollCountdown;
    private boolean stepPending;

    // OpenGL state
    private Renderer.RenderConfig renderConfig;
    private Renderer.TextureRegion renderTarget;

    // task to run on the emulator thread
    private Runnable pendingTask;

    private DrawListener drawListener;

    /**
     * Creates the emulation thread in suspended mode.
     */
    public EmulatorThread(Link link) {
        this.link = link;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // run tasks on the thread
                while (waitForWork()) {
                    runEmulation();
                }
            }
        });
        thread.start();
    }

    public Console getConsole() {
        return link.currentConsole;
    }

    /**
     * Sets the input source (either local or remote).
     */
    public void setInputSource(LinkConnection inputSource) {
        this.inputSource = inputSource;
        // A new source drops any step left pending from the previous one and restarts the poll
        // countdown.
        stepPending = false;
        pollCountdown = pollInterval;
    }

    /**
     * Presses the d-pad for a number of frames proportional to the given
     * values (60 frames per unit). Negative x presses left, positive x right;
     * negative y presses up, positive y down.
     */
    public void setMoveRate(float x, float y) {
        // For example, x = 0.5 holds right for 30 frames; the fraction is truncated toward zero.
        moveX = (int) (x * 60);
        moveY = (int) (y * 60);
    }

    public void setPauseListener(PauseListener pauseListener) {
        this.pauseListener = pauseListener;
    }

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    /**
     * Writes the given key bitfield to the virtual GBA state.
     *
     * @param keys the updated GBA key state bitfield
     */
    public void setKeys(int keys) {
        KeyListener listener = keyListener;
        if (listener != null) {
            // The listener gets the new keys and the previous ones, before the new value is
            // stored.
            listener.onKeysChanged(keys, pendingKeys);
        }
        pendingKeys = keys;
    }

    /**
     * Sets the emulation speed multiplier.
     *
     * @param speed the speed multiplier
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Sets a maximum number of frames to skip in a row.
     * The limit is raised to a minimum of 5 when speed > 1x and is scaled
     * with the speed.
     *
     * @param limit the number of frames to skip
     */
    public void setFrameSkipLimit(int limit) {
        frameSkipLimit = limit;
    }

    /**
     * Returns a copy of the last emulated frame as a 240x160 bitmap.
     *
     * @return an image of the emulator screen
     */
    public Bitmap captureFrame() {
        Bitmap screenshot = Bitmap.createBitmap(240, 160, Bitmap.Config.RGB_565);
        ((Buffer) pixelBuffer).position(0);
        screenshot.copyPixelsFromBuffer(pixelBuffer);
        return screenshot;
    }

    /**
     * Lets an external thread force pausing of the emulator. This method is
     * relatively cheap if already paused. The pause listener is notified of
     * the pause event after the emulation thread has paused.
     *
     * @see #resume()
     */
    public void pause() {
        // running is the caller-side intent; the emulator thread state is tracked separately in
        // state.
        if (running) {
            running = false;
            waitForPause();
            PauseListener listener = pauseListener;
            if (listener != null) {
                listener.onPause();
            }
        }
    }

    /**
     * Resumes from a call to {@link #pause()}. If the emulator was already
     * running, has no effect. The emulation thread is resumed after notifying
     * the pause listener.
     *
     * @see #pause()
     */
    public void resume() {
        if (!running) {
            running = true;
            PauseListener listener = pauseListener;
            if (listener != null) {
                listener.onResume();
            }
            waitForResume();
        }
    }

    /**
     * Blocks until the emulation thread confirms pause. This method will
     * request a pause if necessary (only when running).
     */
    public void waitForPause() {
        synchronized (this) {
            if (state == STATE_RUNNING) {
                state = STATE_PAUSE_REQUEST;
                // The interrupt wakes the thread if it is blocked, for example in processIncoming,
                // so it can see the request.
                thread.interrupt();
                while (state == STATE_PAUSE_REQUEST) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // don't care
                    }
                }
            }
        }
    }

    /**
     * Blocks until the emulation thread confirms resume. This method will
     * request a resume if necessary (only when not running).
     */
    public void waitForResume() {
        synchronized (this) {
            // Emulation only starts with a console and a render target; otherwise state stays
            // PAUSED until a later call.
            if (running && link.currentConsole != null && renderTarget != null) {
                if (state == STATE_PAUSED) {
                    state = STATE_RESUME_REQUEST;
                    notify();
                    while (state == STATE_RESUME_REQUEST) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // don't care
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels running of the emulator thread. This method will
     * wait for the thread to die (which takes a moment).
     */
    public void stop() {
        synchronized (this) {
            state = STATE_DEAD;
            notify();
            // The interrupt wakes the thread if it is blocked, for example in processIncoming.
            thread.interrupt();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Thread safe way to supply a task to be run on the emulator thread.
     * If the method is called from the emulator thread it would deadlock.
     *
     * @param task the task to perform
     */
    public void runOnEmulatorThread(Runnable task) {
        synchronized (this) {
            // The task runs only while the thread waits in waitForWork, so emulation is paused
            // first and resumed afterward.
            waitForPause();
            pendingTask = task;
            notify();
            while (pendingTask != null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // don't care
                }
            }
            waitForResume();
        }
    }

    /**
     * Called on the OpenGL thread only.
     */
    public void setRenderConfig(Renderer.RenderConfig config, DrawListener listener) {
        renderConfig = config;
        drawListener = listener;
    }

    /**
     * Called on the OpenGL thread only.
     */
    public void release(Renderer renderer) {
        renderConfig = null;
        renderTarget = null;
        drawListener = null;
    }

    /**
     * Called on the OpenGL thread to inform a size change in the layout.
     */
    public void updateRenderTarget(Renderer renderer, Rect rect) {
        renderTarget = renderer.updateQuad(renderTarget, new RectF(rect), null, renderConfig);
    }

    /**
     * Called on the OpenGL thread to draw the current frame.
     *
     * @param renderer the renderer to draw to
     */
    public void renderTo(Renderer renderer) {
        renderer.bindTexture(renderConfig);
        ((Buffer) pixelBuffer).position(0);
        renderer.uploadSubImage(pixelBuffer);
        renderer.drawQuad(renderTarget);
    }

    /**
     * Waits to resume emulation, possibly until quitting. This thread
     * automatically enters this state when paused, or after initial creation.
     *
     * @return if false this method returns because the application is quitting
     */
    private boolean waitForWork() {
        synchronized (this) {
            if (state == STATE_PAUSE_REQUEST) {
                // acknowledge the pause request
                state = STATE_PAUSED;
                // Clears the interrupt raised by waitForPause so it does not cut short the wait
                // below.
                Thread.interrupted();
                notify();
            }
            while (state == STATE_PAUSED) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // don't care
                }
                if (pendingTask != null) {
                    // Tasks run inside the wait loop while holding the monitor, so the caller is
                    // blocked until completion.
                    pendingTask.run();
                    pendingTask = null;
                    notify();
                }
            }
            if (state == STATE_RESUME_REQUEST) {
                state = STATE_RUNNING;
                notify();
            }
            // Reaching here with DEAD ends the thread loop.
            return state != STATE_DEAD;
        }
    }

    /**
     * Returns the d-pad keys for the pending movement and counts it down.
     */
    private int pollMoveKeys() {
        int pad = 0;

        // poll move acceleration
        if (moveX != 0) {
            if (moveX < 0) {
                // 0x10 to 0x80 are the right, left, up and down d-pad bits; each call moves the
                // counter one step toward zero.
                pad |= 0x20; // left
                moveX++;
            } else if (moveX > 0) {
                pad |= 0x10; // right
                moveX--;
            }
        }
        if (moveY != 0) {
            if (moveY < 0) {
                pad |= 0x40; // up
                moveY++;
            } else if (moveY > 0) {
                pad |= 0x80; // down
                moveY--;
            }
        }

        return pad;
    }

    /**
     * Runs emulation frames until a pause or stop is requested.
     */
    private void runEmulation() {
        LinkConnection inputSource = this.inputSource;

        // A step cut off by an interrupt during input exchange is finished before new frames run,
        // so the frame sequence stays in step with the link.
        if (stepPending) {
            try {
                inputSource.processIncoming();
            } catch (InterruptedException exc) {
                return;
            }
            link.runFrame(true);
            stepPending = false;
        }

        Console console = link.currentConsole;
        FrameLimiter frameLimiter = this.frameLimiter;
        AudioTrack audioTrack = this.audioTrack;
        // Samples are requested at sample rate divided by speed, so 44100 Hz at 2x asks for 22050
        // per second.
        int audioRate = audioTrack == null ? 0 : (int) (audioTrack.getSampleRate() / speed);
        FrameListener frameListener = this.frameListener;

        int turboCounter = 0;
        // Movement from a previous run does not carry over after a pause.
        moveX = moveY = 0;

        // prepare the console and the frame limiter
        console.setScreenBuffer(pixelBuffer);
        frameLimiter.setTargetFps((int) (speed * 60));
        frameLimiter.setMaxLag(scaleFrameCount(speed, frameSkipLimit));
        frameLimiter.reset();

        if (audioTrack != null) {
            audioTrack.play();
        }
        while (state == STATE_RUNNING) {
            int moveKeys = pollMoveKeys();
            if (inputSource == null) {
                int keys = moveKeys | pendingKeys;
                // The turbo phase flips every two polled frames: bit 1 of the counter goes
                // 0,0,1,1.
                int turbo = turboCounter++;
                int polledKeys = remapKeys(keys, (turbo & 2) != 0);
                console.setKeys(polledKeys);
            } else if (--pollCountdown <= 0) {
                pollCountdown = pollInterval;
                int keys = moveKeys | pendingKeys;
                int turbo = turboCounter++;
                int polledKeys = remapKeys(keys, (turbo & 2) != 0);
                console.setKeys(polledKeys);
                try {
                    inputSource.sendKeys(polledKeys);
                } catch (IOException e) {
                    // ignore dropped packets
                }
                try {
                    inputSource.processIncoming();
                } catch (InterruptedException exc) {
                    // The step is marked pending and completed at the next resume.
                    stepPending = true;
                    break;
                }
            }
            if (frameListener != null) {
                frameListener.onFrame();
            }
            boolean skipFrame = frameLimiter.waitForFrame();
            link.runFrame(skipFrame);
            if (!skipFrame) {
                // Assumes a draw listener has been set by setRenderConfig.
                drawListener.onDrawFrame();
            }
            if (audioTrack != null) {
                int sampleCount = console.getAudioSamples(audioBuffer, audioRate);
                audioTrack.write(audioBuffer, 0, sampleCount);
            }
        }
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }

    /**
     * Determines maximum frames to skip, scaled with the game speed.
     * Uses a minimum limit of 5 when speed > 1x.
     */
    private static int scaleFrameCount(float speed, int frameCount) {
        if (speed > 1 && frameCount < 5) {
            // For example, a limit of 2 at 1.5x becomes 5 and then 7.
            frameCount = 5;
        }
        return (int) (speed * frameCount);
    }

    /**
     * Applies the turbo buttons: in the active phase each turbo bit presses
     * its button, then the turbo bits are cleared.
     */
    private static int remapKeys(int keys, boolean phase) {
        if ((keys & 0xf000) != 0) {
            if (phase) {
                // Turbo bits 0x1000 to 0x8000 press 0x1, 0x2, 0x200 and 0x100; they are always
                // stripped before reaching the console.
                if ((keys & 0x1000) != 0) keys |= 0x1;
                if ((keys & 0x2000) != 0) keys |= 0x2;
                if ((keys & 0x4000) != 0) keys |= 0x200;
                if ((keys & 0x8000) != 0) keys |= 0x100;
            }
            keys &= ~0xf000;
        } 
        return keys;
    }
}
