package android.support.v4.d;

import android.view.MotionEvent;

/**
 * Deprecated wrappers that forward straight to MotionEvent. Each index argument is a pointer
 * index, not a pointer ID.
 */
public final class MotionEventCompat {

  @Deprecated
  public static int getPointerCount(MotionEvent event) {
    return event.getPointerCount();
  }

  @Deprecated
  public static int getPointerId(MotionEvent event, int pointerIndex) {
    return event.getPointerId(pointerIndex);
  }

  @Deprecated
  public static float getX(MotionEvent event, int pointerIndex) {
    return event.getX(pointerIndex);
  }

  @Deprecated
  public static float getY(MotionEvent event, int pointerIndex) {
    return event.getY(pointerIndex);
  }
}
