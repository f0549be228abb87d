package com.zalvevik.gba.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.List;
import java.util.Set;

/**
 * Helper methods for device specific utilities defined in newer API levels.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
final class DeviceFeatures {

  /**
   * Returns the multitouch level of the device,
   * {@code 2} if distinct multitouch pointers are supported,
   * {@code 1} if multitouch pointers are supported or the API level is below 7,
   * or {@code 0} if multitouch pointers are not supported.
   */
  @SuppressLint("InlinedApi")
  public static int getMultitouchLevel(Context context) {
    // Below API level 7 the feature strings cannot be queried, so basic multitouch is assumed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
      return 1;
    }

    PackageManager manager = context.getPackageManager();
    // The distinct-multitouch feature is only checked from API level 8.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
        manager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
      // supports distinct multi-touch
      return 2;
    } else {
      return manager.hasSystemFeature(
          PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ? 1 : 0;
    }
  }

  public static boolean isNavigationHidden(Configuration config) {
    return config.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES;
  }

  public static void addBondedDeviceNames(List<String> targetNames) {
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    // Devices without Bluetooth have no default adapter, so they add nothing.
    if (btAdapter == null) {
      return;
    }
    // A SecurityException from this block is caught, so the list is left with whatever was added
    // before it.
    try {
      Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
      if (devices != null) {
        for (BluetoothDevice dev : devices) {
          String name = dev.getName();
          // Devices with a null name are skipped.
          if (name != null) {
            targetNames.add(name);
          }
        }
      }
    } catch (SecurityException ex) {
      // ignored
    }
  }

  public static boolean hasBluetoothAdapter() {
    return BluetoothAdapter.getDefaultAdapter() != null;
  }

  public static boolean isBluetoothEnabled() {
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    return btAdapter != null && btAdapter.isEnabled();
  }
}
