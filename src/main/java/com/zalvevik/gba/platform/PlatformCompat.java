package com.zalvevik.gba.platform;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;

import java.util.ArrayList;

/**
 * Provides an abstraction for SDK features that are not available before a certain API level.
 */
public final class PlatformCompat {

  /**
   * Returns the multitouch level of the device: {@code 2} if distinct multitouch pointers are
   * supported, {@code 1} if multitouch pointers are supported, or {@code 0} if multitouch
   * pointers are not supported.
   */
  public static int getMultitouchLevel(Context context) {
    // Multitouch APIs exist from API level 5. Below that, the level is reported as 0.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR
        ? DeviceFeatures.getMultitouchLevel(context)
        : 0;
  }

  public static boolean hasMenuKey(Context context) {
    // From API level 14 the answer comes from the view helper. Levels 11 to 13 report false, and
    // levels below 11 report true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
        ? ViewLayerCompat.hasMenuKey(context)
        : Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
  }

  /**
   * Returns whether the vibrator can be used.
   */
  public static boolean canVibrate(Vibrator vibrator) {
    // Before API level 11, vibration is always assumed to be available.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || VibratorCompat.canVibrate(vibrator);
  }

  /**
   * Enables or disables the hardware layer for a view.
   */
  public static void setHardwareLayer(View view, boolean enabled) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      ViewLayerCompat.setHardwareLayer(view, enabled);
    }
  }

  /**
   * Creates an input handler for the current OS API level.
   */
  public static InputHandler createInputHandler(View renderView) {
    // TouchInputHandler needs API level 5. Older devices get the legacy handler, which takes only
    // a context.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR
        ? new TouchInputHandler(renderView)
        : new LegacyInputHandler(renderView.getContext());
  }

  /**
   * Sets a track's volume.
   */
  public static void setTrackVolume(AudioTrack audioTrack, float vol) {
    // setVolume is used from API level 21. Earlier levels apply the same value to both channels
    // through setStereoVolume.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      AudioTrackCompat.setTrackVolume(audioTrack, vol);
    } else {
      audioTrack.setStereoVolume(vol, vol);
    }
  }

  public static boolean isHardKeyboardHidden(Configuration config) {
    // On API level 5 and above, a hidden navigation control also counts as hidden.
    if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
      return true;
    }
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR
        ? DeviceFeatures.isNavigationHidden(config)
        : false;
  }

  /**
   * Always returns a list, which is empty below API level 5 or when no names are found.
   */
  public static ArrayList<String> getBluetoothDeviceNames() {
    ArrayList<String> names = new ArrayList<>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
      DeviceFeatures.addBondedDeviceNames(names);
    }
    return names;
  }

  public static boolean isBluetoothAvailable() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR
        ? DeviceFeatures.hasBluetoothAdapter()
        : false;
  }

  public static boolean isBluetoothEnabled() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR
        ? DeviceFeatures.isBluetoothEnabled()
        : false;
  }

  public static NfcPushProvider createNfcProvider(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      return NfcBeamProvider.create(context);
    } else {
      return null;
    }
  }
}
