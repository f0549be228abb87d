/*
 * Turns screen touches into emulator buttons using areas built from a map of named rectangles.
 * layout creates and binds the areas, and draw renders them with one shared overlay texture.
 * onTouch assigns each new pointer to the area it lands in or near and keeps that pairing until
 * the pointer lifts. It then ORs every tracked pointer's mask into a fresh state, and setKeys
 * vibrates when a button becomes newly pressed.
 */
package com.zalvevik.gba.input.touch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gba.controls.ControlBitmaps;
import com.zalvevik.gba.gl.Renderer;
import com.zalvevik.gba.input.BaseInput;
import com.zalvevik.gba.platform.InputHandler;
import com.zalvevik.gba.platform.PlatformCompat;
import com.zalvevik.gbafree.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Reads touches on the screen to emulate controller keys from a map of named
 * button areas.
 */
public class TouchOverlay extends BaseInput implements View.OnTouchListener {

  private final SharedPreferences prefs;
  /**
   * Order matters: buttonAt returns the first area that contains a point and breaks distance ties
   * toward earlier areas.
   */
  private final ArrayList<TouchArea> buttons = new ArrayList<>(10);
  private final SparseArray<TouchArea> buttonsByPointer = new SparseArray<>(4);

  private View view;
  private Context context;
  private Renderer.RenderConfig overlayTexture;
  private InputHandler vibrator;
  private boolean menuPresent;
  /**
   * Largest weighted distance (pixels times the area's weight) at which a touch outside every area
   * still snaps to the nearest one.
   */
  private int hitSlop;

  public TouchOverlay(View view) {
    this.view = view;
    this.view.setOnTouchListener(this);
    context = view.getContext();
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  @Override
  public void detach() {
    super.detach();

    this.view.setOnTouchListener(null);
  }

  @Override
  public void loadPreferences(SharedPreferences prefs) {
    boolean enableVibrator = prefs.getBoolean("enableVibrator", false);
    if (!enableVibrator) {
      vibrator = null;
    } else if (vibrator == null) {
      vibrator = PlatformCompat.createInputHandler(view);
    }

    int controlsSensitivity = prefs.getInt("controlsSensitivity", 7);
    // Level 0 or below demands a hit inside an area, and 10 or above snaps from any distance. In
    // between, 320 dpi at the default 7 gives 3200 / 3 = 1066 with integer division, so the d-pad
    // (weight 10) captures touches up to about 106 pixels away.
    if (controlsSensitivity <= 0) {
      hitSlop = 0;
    } else if (controlsSensitivity >= 10) {
      hitSlop = Integer.MAX_VALUE;
    } else {
      hitSlop = context.getResources().getDisplayMetrics().densityDpi * 10
          / (10 - controlsSensitivity);
    }
  }

  public boolean hasMenu() {
    return menuPresent;
  }

  public void release(Renderer renderer) {
    buttons.clear();
    overlayTexture = null;
  }

  public void layout(Renderer renderer, Map<String, Rect> boundingBoxes) {
    for (TouchArea n : buttons) {
      n.unbind(renderer);
    }
    buttons.clear();

    for (String buttonName : boundingBoxes.keySet()) {
      // Names that createButton does not know yield null and get no area. The map's iteration
      // order decides the list order.
      TouchArea touchArea = createButton(buttonName, boundingBoxes.get(buttonName), prefs);
      if (touchArea != null) {
        buttons.add(touchArea);
      }
    }

    menuPresent = boundingBoxes.get("menu") != null;

    // The texture is created once and reused across layouts. With no areas, or with hidden
    // controls, nothing is bound and overlayTexture may stay null, which makes draw do nothing.
    if (!buttons.isEmpty() && !prefs.getBoolean("hideControls", false)) {
      if (overlayTexture == null) {
        overlayTexture = createTexture(renderer);
      }

      for (TouchArea n : buttons) {
        n.bind(renderer, overlayTexture);
      }
    }
  }

  public void onRendererAttached(Renderer renderer) {
  }

  public void draw(Renderer renderer) {
    if (overlayTexture != null) {
      renderer.bindTexture(overlayTexture);
      for (TouchArea n : buttons) {
        n.draw(renderer);
      }
    }
  }

  private Renderer.RenderConfig createTexture(Renderer renderer) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inScaled = false;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap overlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.vkeypad,
        options);

    int controlsTransparency = prefs.getInt("controlsTransparency", 0);
    if (controlsTransparency > 0 && controlsTransparency <= 10) {
      Bitmap blend = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(),
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(blend);
      Paint paint = new Paint();
      // Transparency 1 gives alpha 235 and 10 gives 55; 0, or any value outside 1..10, keeps the
      // opaque decoded bitmap.
      paint.setAlpha((10 - controlsTransparency) * 20 + 55);
      canvas.drawBitmap(overlay, 0, 0, paint);
      overlay = blend;
    }

    return renderer.uploadBitmap(overlay, true);
  }

  @Override
  protected void setKeys(int buttonState) {
    if (vibrator != null && isNewlyPressed(this.buttonState, buttonState)) {
      vibrator.vibrate();
    }

    super.setKeys(buttonState);
  }

  private static TouchArea createButton(String buttonName, Rect boundingBox,
      SharedPreferences prefs) {
    TouchArea touchArea = null;

    if ("dpad".equals(buttonName)) {
      // The mask arguments are left, right, up and down, matching the bits that gamepad and sensor
      // input use.
      touchArea = new DirectionalArea(32, 16, 64, 128);
      ((DirectionalArea) touchArea).setFourWay(prefs.getBoolean("dpad4Way", false));
      touchArea.configure(boundingBox, ControlBitmaps.DPAD, 10);
    } else if ("ab".equals(buttonName)) {
      // The left half sends 2 and the right half 1; turbo_ab and start follow the same
      // first-mask-on-the-left pattern.
      touchArea = new TwoButtonArea(2, 1);
      ((TwoButtonArea) touchArea).setPressBoth(prefs.getBoolean("abButtonPress", false));
      touchArea.configure(boundingBox, ControlBitmaps.AB, 10);
    } else if ("a".equals(buttonName)) {
      touchArea = new ButtonArea(1);
      touchArea.configure(boundingBox, ControlBitmaps.A, 10);
    } else if ("b".equals(buttonName)) {
      touchArea = new ButtonArea(2);
      touchArea.configure(boundingBox, ControlBitmaps.B, 10);
    } else if ("turbo_ab".equals(buttonName)) {
      touchArea = new TwoButtonArea(8192, 4096);
      ((TwoButtonArea) touchArea).setPressBoth(prefs.getBoolean("abButtonPress", false));
      touchArea.configure(boundingBox, ControlBitmaps.TURBO_AB, 10);
    } else if ("a+b".equals(buttonName)) {
      // Combined buttons OR single masks: 3 = 1|2, 768 = 512|256, 513 = 512|1, and so on.
      touchArea = new ButtonArea(3);
      touchArea.configure(boundingBox, ControlBitmaps.A_B, 10);
    } else if ("tl".equals(buttonName)) {
      touchArea = new ButtonArea(512);
      // The last argument weights the distance outside the area: 10 for the main buttons, 15 for
      // shoulders, 100 for start, and 1000 for load, save, ff, ss and menu. A touch 2 pixels
      // outside menu already scores 2000.
      touchArea.configure(boundingBox, ControlBitmaps.TL, 15);
    } else if ("tr".equals(buttonName)) {
      touchArea = new ButtonArea(256);
      touchArea.configure(boundingBox, ControlBitmaps.TR, 15);
    } else if ("tl+tr".equals(buttonName)) {
      touchArea = new ButtonArea(768);
      touchArea.configure(boundingBox, ControlBitmaps.TL_TR, 15);
    } else if ("tl+a".equals(buttonName)) {
      touchArea = new ButtonArea(513);
      touchArea.configure(boundingBox, ControlBitmaps.TL_A, 15);
    } else if ("tl+b".equals(buttonName)) {
      touchArea = new ButtonArea(514);
      touchArea.configure(boundingBox, ControlBitmaps.TL_B, 15);
    } else if ("tr+a".equals(buttonName)) {
      touchArea = new ButtonArea(257);
      touchArea.configure(boundingBox, ControlBitmaps.TR_A, 15);
    } else if ("tr+b".equals(buttonName)) {
      touchArea = new ButtonArea(258);
      touchArea.configure(boundingBox, ControlBitmaps.TR_B, 15);
    } else if ("start".equals(buttonName)) {
      touchArea = new TwoButtonArea(4, 8);
      touchArea.configure(boundingBox, ControlBitmaps.START, 100);
    } else if ("load".equals(buttonName)) {
      touchArea = new ButtonArea(65536);
      touchArea.configure(boundingBox, ControlBitmaps.LOAD, 1000);
    } else if ("save".equals(buttonName)) {
      touchArea = new ButtonArea(131072);
      touchArea.configure(boundingBox, ControlBitmaps.SAVE, 1000);
    } else if ("ff".equals(buttonName)) {
      touchArea = new ButtonArea(262144);
      touchArea.configure(boundingBox, ControlBitmaps.FAST_FORWARD, 1000);
    } else if ("ss".equals(buttonName)) {
      touchArea = new ButtonArea(524288);
      touchArea.configure(boundingBox, ControlBitmaps.SCREENSHOT, 1000);
    } else if ("menu".equals(buttonName)) {
      touchArea = new ButtonArea(1048576);
      touchArea.configure(boundingBox, ControlBitmaps.MENU, 1000);
    }

    return touchArea;
  }

  private TouchArea buttonAt(float x, float y) {
    TouchArea bestButton = null;
    int bestDistance = Integer.MAX_VALUE;

    for (TouchArea button : this.buttons) {
      int distance = button.distanceTo(x, y);
      if (distance <= 0) {
        return button;
      }

      if (bestDistance > distance) {
        bestDistance = distance;
        bestButton = button;
      }
    }

    // With hitSlop 1066, a touch 50 pixels from the d-pad (500) and 20 from start (2000) goes to
    // the d-pad. Beyond hitSlop the touch presses nothing.
    return bestDistance <= hitSlop ? bestButton : null;
  }

  @SuppressLint("InlinedApi")
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
        // The pointer index sits in the action's high bits; for ACTION_DOWN it is 0.
        int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerId = MotionEventCompat.getPointerId(event, index);
        // Only the low action bits are tested: POINTER_UP (6) masks to 6, POINTER_DOWN (5) to 4
        // and DOWN (0) to 0, so only pointer-up takes this branch.
        if ((event.getAction() & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
          // Clear the button pressed by this pointer.
          TouchArea button = buttonsByPointer.get(pointerId);
          if (button != null) {
            button.reset();
            // Removing the entry now means the lifted pointer, still listed in this event, adds
            // nothing to the state computed below.
            buttonsByPointer.delete(pointerId);
          }
        } else {
          // Lookup and remember this button for the pointer.
          float x = MotionEventCompat.getX(event, index);
          float y = MotionEventCompat.getY(event, index);
          TouchArea button = buttonAt(x, y);
          // A pointer that lands too far from every area is not tracked, and its later moves never
          // pick up an area.
          if (button != null) {
            buttonsByPointer.put(pointerId, button);
          }
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        int buttonCount = buttonsByPointer.size();
        for (index = 0; index < buttonCount; index++) {
          buttonsByPointer.valueAt(index).reset();
        }
        // After the last pointer lifts, or the gesture is cancelled, no pairing remains, so the
        // state below becomes 0.
        buttonsByPointer.clear();
        break;
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_OUTSIDE:
        // Nothing to do
        break;
      default:
        return false;
    }

    int newButtonState = 0;
    int pointerCount = MotionEventCompat.getPointerCount(event);
    for (int index = 0; index < pointerCount; index++) {
      TouchArea button = buttonsByPointer.get(MotionEventCompat.getPointerId(event, index));
      if (button != null) {
        // The mask comes from the pointer's current position, so sliding within the d-pad changes
        // direction. Normalized coordinates are not clamped, so a pointer dragged past the edge
        // still feeds its area's classify values beyond ±1.
        newButtonState |= button.getMaskAt(MotionEventCompat.getX(event, index),
            MotionEventCompat.getY(event, index));
      }
    }

    setKeys(newButtonState);

    return true;
  }

  private static boolean isNewlyPressed(int oldButtonState, int newButtonState) {
    // Returns the bits set now but not before: going from 0b01 to 0b11 gives 0b10, which is true,
    // while a pure release gives 0.
    return ((oldButtonState ^ newButtonState) & newButtonState) != 0;
  }

}
