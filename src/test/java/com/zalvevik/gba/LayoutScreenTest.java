/*
 * Checks where the game screen draws the video and the touch controls for a layout profile, and
 * which keys a touch at those places presses. frame swaps in a QuadHolder surface through the
 * view's own surface callbacks and waits for its first posted frame, which records each bitmap
 * region drawn and its target rect; touch reads the virtual keypad directly. start stores the
 * profile, stretch and hide settings before Games.start, so the screen reads them when it is
 * created.
 */
package com.zalvevik.gba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zalvevik.gba.controls.ControlBitmaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

/** The game screen lays out the video and the touch controls from the active layout profile. */
@RunWith(RobolectricTestRunner.class)
public class LayoutScreenTest {

  /**
   * The source rect of the 240x160 game frame, under which the video draw is recorded.
   */
  private static final Rect VIDEO = new Rect(0, 0, 240, 160);

  /** A surface that keeps, for the last posted frame, where each source region was drawn. */
  private static final class QuadHolder extends ShadowSurfaceView.FakeSurfaceHolder {
    /**
     * Written on the render thread at post time and read by the test thread in waitFor, hence
     * volatile.
     */
    volatile Map<Rect, RectF> frame;
    private Map<Rect, RectF> drawing;

    @Override
    public Canvas lockCanvas() {
      // A fresh map per frame, so the draws of one frame never mix with those of the previous one.
      drawing = new HashMap<>();
      return new Canvas() {
        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
          // Copies both rects in case the caller reuses them; only this drawBitmap overload is
          // recorded, and a second draw from the same source region replaces the first.
          drawing.put(new Rect(src), new RectF(dst));
        }
      };
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
      // Publishes the finished map whole, so readers never see a half-drawn frame.
      frame = drawing;
    }
  }

  /** Replaces the surface by a new one of the given size, as the window system does. */
  private static Map<Rect, RectF> frame(EmulatorActivity activity, int width, int height) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    QuadHolder holder = new QuadHolder();
    for (SurfaceHolder.Callback callback :
        shadowOf((SurfaceView) content.getChildAt(0)).getFakeSurfaceHolder().getCallbacks()) {
      // Destroy, create and change go to every callback with the new holder, so the screen drops
      // its old surface and lays out for the new size.
      callback.surfaceDestroyed(holder);
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, PixelFormat.RGB_565, width, height);
    }
    // The first frame posted on the new holder already uses the new size.
    Games.waitFor(() -> holder.frame != null);
    return holder.frame;
  }

  /** The keys a finger held at x, y presses. */
  private static int touch(EmulatorActivity activity, float x, float y) {
    View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    // Reads the keypad's mask while the finger is down, before the up event clears it.
    int keys = activity.virtualKeypad.poll();
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    return keys;
  }

  private static ActivityController<EmulatorActivity> start(String profile, boolean stretch,
      boolean hide) throws Exception {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("layoutProfile", profile).putBoolean("stretchToFit", stretch)
        .putBoolean("hideControls", hide).commit();
    return Games.start(Games.writeRom(Games.romDir(), "layout.gba", "LAYT"));
  }

  @Test
  public void gameScreenUsesTheSavedLayoutOrTheDefault() throws Exception {
    // The layout editor's file for this profile, an 800x480 screen and the keyboard hidden here.
    File saved = new File(AppDirs.getLayoutDir(), "my%20layout-800x480.xml");
    // The file name joins the profile name, with its space encoded as %20, and the screen size.
    FileWriter out = new FileWriter(saved);
    out.write("<screen><control type=\"video\" bounds=\"0,0,480,320\"/>"
        + "<control type=\"dpad\" bounds=\"600,300,728,428\"/></screen>");
    out.close();
    ActivityController<EmulatorActivity> controller = start("my layout", false, false);
    try {
      EmulatorActivity activity = controller.get();
      Map<Rect, RectF> frame = frame(activity, 800, 480);
      // Only the two controls in the file are drawn: the video and the d-pad.
      assertEquals(2, frame.size());
      assertEquals(new RectF(0, 0, 480, 320), frame.get(VIDEO));
      assertEquals(new RectF(600, 300, 728, 428), frame.get(ControlBitmaps.DPAD));
      // x 610 lies 10 pixels inside the d-pad's left edge, at its vertical centre 364, which gives
      // left, 32.
      assertEquals(32, touch(activity, 610, 364)); // left on the d-pad

      // No file for 640x400: the video at 3:2 centred, the d-pad bottom left, A/B bottom right.
      frame = frame(activity, 640, 400);
      // With no file for this size, the default layout draws 11 regions.
      assertEquals(11, frame.size());
      // Video at 3:2 that fills the height is 600 by 400, centred by (640 - 600) / 2 = 20.
      assertEquals(new RectF(20, 0, 620, 400), frame.get(VIDEO));
      // A 128 by 128 d-pad at the bottom left starts at y 400 - 128 = 272.
      assertEquals(new RectF(0, 272, 128, 400), frame.get(ControlBitmaps.DPAD));
      // A/B, 128 by 64, starts at x 640 - 128 = 512 and y 400 - 64 = 336.
      assertEquals(new RectF(512, 336, 640, 400), frame.get(ControlBitmaps.AB));
    } finally {
      Games.finish(controller);
      // Deleted after finish, so later tests see the default layout.
      saved.delete();
    }
  }

  @Test
  public void stretchToFitOnlyOnAWideSurfaceAndHiddenControlsStillPress() throws Exception {
    ActivityController<EmulatorActivity> controller = start("Default", true, true);
    try {
      EmulatorActivity activity = controller.get();
      Map<Rect, RectF> frame = frame(activity, 800, 480);
      // With the controls hidden, only the video is drawn, stretched over the full 800x480.
      assertEquals(1, frame.size());
      assertEquals(new RectF(0, 0, 800, 480), frame.get(VIDEO));
      // Hidden controls still press keys: y 416 is the centre of a 128-high d-pad at the bottom of
      // 480, which gives left.
      assertEquals(32, touch(activity, 10, 416));
      // A surface taller than wide keeps the layout's video rect.
      assertEquals(new RectF(0, 0, 480, 320), frame(activity, 480, 800).get(VIDEO));
    } finally {
      Games.finish(controller);
    }
  }
}
