package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.os.Vibrator;

/**
 * Vibrator helpers defined in API level 11 and later.
 */
@TargetApi(11)
final class VibratorCompat {

  public static boolean canVibrate(Vibrator vibrator) {
    return vibrator.hasVibrator();
  }
}
