/*
 * Renders emulator frames through both output paths under Robolectric. The software test starts
 * EmulatorActivity with GL off and hands the activity's surface callbacks a holder backed by a
 * 600x320 bitmap. It then waits for frames to be posted and checks where the video lands. The GL
 * test builds a GlRenderer without running its constructor, wires in a GLES 2.0 pipeline by
 * reflection and pushes one frame through an EmulatorThread. In both tests open supplies the
 * running game, and Games.finish ends it in a finally block.
 */
package com.zalvevik.gba;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import com.zalvevik.gba.gl.GlRenderer;
import com.zalvevik.gba.gl.Renderer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;


@RunWith(RobolectricTestRunner.class)
public class RendererTest {

  /** A surface whose canvas draws into a bitmap, as a real window surface would. */
  private static final class BitmapHolder implements SurfaceHolder {
    /**
     * The size matches getSurfaceFrame and the surfaceChanged call, so the layout math and the
     * pixel checks share one 600x320 coordinate space.
     */
    final Bitmap bitmap = Bitmap.createBitmap(600, 320, Bitmap.Config.ARGB_8888);
    /**
     * The render thread bumps this on every post and the test thread reads it inside waitFor,
     * hence volatile.
     */
    volatile int posted;

    /**
     * Every lock draws onto the same bitmap, so the assertions read whatever frame was posted
     * last.
     */
    public Canvas lockCanvas() { return new Canvas(bitmap); }
    public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    public void unlockCanvasAndPost(Canvas canvas) { posted++; }
    public void addCallback(Callback callback) { }
    public void removeCallback(Callback callback) { }
    public boolean isCreating() { return false; }
    public void setType(int type) { }
    public void setFixedSize(int width, int height) { }
    public void setSizeFromLayout() { }
    public void setFormat(int format) { }
    public void setKeepScreenOn(boolean screenOn) { }
    public Rect getSurfaceFrame() { return new Rect(0, 0, 600, 320); }
    public Surface getSurface() { return null; }
  }

  /**
   * Writes the ROM and the preferences before building the activity, so the activity reads the GL
   * and overlay settings as it starts.
   */
  private static ActivityController<EmulatorActivity> open(boolean gl) throws Exception {
    File rom = Games.writeRom(Games.romDir(), "render.gba", "RNDE");
    // GL off selects the software renderer; with the virtual keypad and linear filtering off, the
    // frame is drawn without on-screen controls or filtering.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putBoolean("enableGl", gl).putBoolean("enableVKeypad", false)
        .putBoolean("linearFiltering", false).commit();
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(rom),
        RuntimeEnvironment.getApplication(), EmulatorActivity.class);
    // Window focus is granted explicitly after setup, and the wait then blocks until a console
    // exists.
    ActivityController<EmulatorActivity> controller = Robolectric.buildActivity(
        EmulatorActivity.class, intent).setup().windowFocusChanged(true);
    Games.waitFor(() -> Link.getInstance().currentConsole != null);
    return controller;
  }

  private static Iterable<SurfaceHolder.Callback> callbacks(EmulatorActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The game's SurfaceView is taken to be the first child of the content view; Robolectric's
    // fake holder keeps the callbacks the activity registered on it.
    ShadowSurfaceView.FakeSurfaceHolder fake =
        org.robolectric.Shadows.shadowOf((SurfaceView) content.getChildAt(0)).getFakeSurfaceHolder();
    return fake.getCallbacks();
  }

  @Test
  public void softwareRendererDrawsTheFrameIntoTheVideoRegion() throws Exception {
    ActivityController<EmulatorActivity> controller = open(false);
    try {
      BitmapHolder holder = new BitmapHolder();
      for (SurfaceHolder.Callback callback : callbacks(controller.get())) {
        // Each registered callback is told that the surface exists and is 600x320, which starts
        // drawing into the bitmap.
        callback.surfaceCreated(holder);
        callback.surfaceChanged(holder, PixelFormat.RGB_565, 600, 320);
      }
      // Posting happens on another thread, so the test polls the counter.
      Games.waitFor(() -> holder.posted > 2);
      controller.get().onPause();
      // The default layout centres the 480x320 video: x 60 to 540; the rest is cleared black.
      assertEquals(Color.BLACK, holder.bitmap.getPixel(30, 100));
      assertEquals(Color.BLACK, holder.bitmap.getPixel(570, 100));
      // (300, 100) lies inside the 480-wide video. Below, (62, 296) is source pixel (1, 148)
      // doubled and shifted right by the 60-pixel margin.
      assertNotEquals(Color.BLACK, holder.bitmap.getPixel(300, 100));
      // The core's key strip (rows 140-155 of 160, dark grey blocks) lands at twice the scale.
      assertEquals(Color.rgb(0x21, 0x20, 0x21), holder.bitmap.getPixel(62, 296));
    } finally {
      Games.finish(controller);
    }
  }

  @Test
  public void glRendererRunsAFrame() throws Exception {
    // EGL's implementation is loaded outside Robolectric's sandbox and cannot even initialise
    // there, so the renderer is built past its EGL set-up and the frame stops short of the EGL
    // buffer swap. The GL calls themselves do nothing under the host.
    Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    // allocateInstance creates the GlRenderer without running any constructor, so none of its
    // fields are set; the three that a frame needs are filled in by hand.
    GlRenderer renderer = (GlRenderer) ((sun.misc.Unsafe) unsafeField.get(null))
        .allocateInstance(GlRenderer.class);
    // The GLES 2.0 pipeline is built and initialised by reflection, then stored in the renderer's
    // pipeline field.
    Constructor<?> gles20 = Class.forName("com.zalvevik.gba.gl.Gles20Pipeline").getDeclaredConstructor();
    gles20.setAccessible(true);
    Object pipeline = gles20.newInstance();
    set(renderer, "pipeline", pipeline);
    set(renderer, "freeVertexBuffers", new ArrayList<Integer>());
    set(renderer, "scratchNames", new int[1]);
    Method init = pipeline.getClass().getDeclaredMethod("init");
    init.setAccessible(true);
    init.invoke(pipeline);

    ActivityController<EmulatorActivity> controller = open(false);
    // A separate EmulatorThread shares the running game's Link; finally stops it before the game
    // is finished.
    EmulatorThread thread = new EmulatorThread(Link.getInstance());
    try {
      // A shader whose pack is not installed leaves the pipeline's default program in place.
      PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
          .putString("shader", "crt").commit();
      // The configuration is read from the activity's preferences only after the shader has been
      // set.
      Renderer.RenderConfig config = controller.get().configureRenderer(renderer);
      // One frame as the game screen draws it.
      renderer.setViewport(800, 480);
      thread.setRenderConfig(config, null);
      thread.updateRenderTarget(renderer, new Rect(80, 0, 720, 480));
      renderer.clearScreen(true);
      thread.renderTo(renderer);
      assertNotNull(renderer.getProgrammablePipeline());
    } finally {
      thread.stop();
      Games.finish(controller);
    }
  }

  private static void set(Object target, String name, Object value) throws Exception {
    // The field is looked up on GlRenderer itself, so only fields declared there, not inherited
    // ones, can be set.
    Field field = GlRenderer.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }
}
