/*
 * Gives key-press feedback by running the system vibrator for a fixed time.
 */
package com.zalvevik.gba.platform;

import android.content.Context;
import android.os.Vibrator;

/**
 * Key-press feedback through a short vibration.
 */
final class LegacyInputHandler implements InputHandler {

  /**
   * Length of each pulse, in milliseconds.
   */
  private static final long VIBRATION_MS = 30;

  private final Vibrator vibrator;

  public LegacyInputHandler(Context context) {
    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  @Override
  public void vibrate() {
    vibrator.vibrate(VIBRATION_MS);
  }
}
