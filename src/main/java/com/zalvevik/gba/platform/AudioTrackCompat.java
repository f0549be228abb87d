/*
 * Wraps AudioTrack.setVolume, which exists from API level 21, so callers must check the level
 * before calling.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.media.AudioTrack;
import android.os.Build;

/**
 * AudioTrack helpers defined in API level 21 and later.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class AudioTrackCompat {

  public static void setTrackVolume(AudioTrack audioTrack, float vol) {
    audioTrack.setVolume(vol);
  }
}
