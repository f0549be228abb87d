/*
 * Gives key-press feedback through the given view's haptic feedback with the virtual-key pattern,
 * so the user's system haptic setting applies.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;

/**
 * Key-press feedback through the haptic feedback of a view.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
final class TouchInputHandler implements InputHandler {

  private final View view;

  public TouchInputHandler(View view) {
    this.view = view;
  }

  @Override
  public void vibrate() {
    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
  }
}
