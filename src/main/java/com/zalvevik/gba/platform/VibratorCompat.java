/*
 * Wraps Vibrator.hasVibrator, available from API level 11, to tell whether the device can vibrate
 * at all.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Vibrator;

/**
 * Vibrator helpers defined in API level 11 and later.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
final class VibratorCompat {

  public static boolean canVibrate(Vibrator vibrator) {
    return vibrator.hasVibrator();
  }
}
