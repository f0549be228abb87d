/*
 * Wraps view calls from API level 14: one asks whether a hardware menu key exists, and the other
 * switches a view's hardware layer and its full-screen system UI flags together.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * View helpers defined in API level 14 and later.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class ViewLayerCompat {

  /**
   * Returns whether the device has a hardware menu key to reach the menu from.
   */
  public static boolean hasMenuKey(Context context) {
    return ViewConfiguration.get(context).hasPermanentMenuKey();
  }

  /**
   * Enables or disables the hardware layer of a view, together with full-screen immersive mode.
   */
  public static void setHardwareLayer(View view, boolean enabled) {
    // Turning the layer off sets the layer type to none, and the call below then clears all system
    // UI flags with 0, so the bars show again; the null paint leaves the layer's default
    // compositing.
    view.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
    // The immersive flags are only known from API level 19; older levels ignore them.
    view.setSystemUiVisibility(enabled
        ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        : 0);
  }
}
