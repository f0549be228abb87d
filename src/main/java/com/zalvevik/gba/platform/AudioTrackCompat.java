package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.media.AudioTrack;

/**
 * AudioTrack helpers defined in API level 21 and later.
 */
@TargetApi(21)
final class AudioTrackCompat {

  public static void setTrackVolume(AudioTrack audioTrack, float vol) {
    audioTrack.setVolume(vol);
  }
}
