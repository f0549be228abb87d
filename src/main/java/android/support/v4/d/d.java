package android.support.v4.d;

import android.os.Build;
import android.support.a.R;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class d {

  private static WeakHashMap<View, Object> c = null;
  private static WeakHashMap<View, String> b_3;
  private static boolean d_3 = false;

  private static final AtomicInteger a_4 = new AtomicInteger(1);

  public static String getTransitionName(View view) {
    if(Build.VERSION.SDK_INT >= 21) {
      return view.getTransitionName();
    } else {
      // Before API 21, names live in a weak map keyed by view, so an entry goes away once its view
      // is collected. The map stays null until the first setTransitionName, which yields null
      // here.
      WeakHashMap names = b_3;
      return names == null?null:(String)names.get(view);
    }
  }

  public static boolean hasOverlappingRendering(View view) {
    // Before API 16, overlapping rendering is always assumed.
    return Build.VERSION.SDK_INT >= 16?view.hasOverlappingRendering():true;
  }

  public static boolean c(View view) {
    if (Build.VERSION.SDK_INT >= 19) {
      return view.isAttachedToWindow();
    }
    // Before API 19, a non-null window token stands in for being attached.
    return view.getWindowToken() != null;
  }

  static boolean a(View view, KeyEvent event) {
    // From API 28 this emulated path is skipped and always returns false.
    if (Build.VERSION.SDK_INT >= 28) {
      return false;
    }
    return UnhandledKeyEventManager.a(view).preDispatch(event);
  }

  static boolean b(View view, KeyEvent event) {
    if (Build.VERSION.SDK_INT >= 28) {
      return false;
    }
    return UnhandledKeyEventManager.a(view).dispatch(view, event);
  }

  static class UnhandledKeyEventManager {

    private WeakHashMap<View, Boolean> b = null;
    private SparseArray<WeakReference<View>> mCapturedKeys = null;
    private WeakReference<KeyEvent> d_3 = null;
    private static final ArrayList<WeakReference<View>> sViewsWithListeners =
        new ArrayList<>();


    UnhandledKeyEventManager() {
    }

    private SparseArray<WeakReference<View>> getCapturedKeys() {
      if (mCapturedKeys == null) {
        mCapturedKeys = new SparseArray<>();
      }
      return mCapturedKeys;
    }

    /**
     * One manager per view, kept in the view's tag, so captured keys carry over between events
     * dispatched through the same view.
     */
    static UnhandledKeyEventManager a(View view) {
      UnhandledKeyEventManager manager = (UnhandledKeyEventManager) view.getTag(R.id.tag_unhandled_key_event_manager);
      if (manager == null) {
        manager = new UnhandledKeyEventManager();
        view.setTag(R.id.tag_unhandled_key_event_manager, manager);
      }
      return manager;
    }

    /**
     * On ACTION_DOWN, the set of views lying on a listener path is rebuilt before the walk. A
     * non-modifier key consumed by a listener is captured, so its later events go straight to that
     * view in preDispatch.
     */
    boolean dispatch(View view, KeyEvent event) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        b();
      }
      final View target = b(view, event);
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        final int keyCode = event.getKeyCode();
        if (target != null && !KeyEvent.isModifierKey(keyCode)) {
          getCapturedKeys().put(keyCode, new WeakReference<>(target));
        }
      }
      return target != null;
    }

    /**
     * Depth-first walk, children from last to first, visiting only views recorded in b so branches
     * without listeners are skipped. Returns the deepest view whose listener consumes the event,
     * or null.
     */
    private View b(final View root, KeyEvent event) {
      if (b == null || !b.containsKey(root)) {
        return null;
      }
      if (root instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) root;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
          final View child = group.getChildAt(i);
          final View target = b(child, event);
          if (target != null) {
            return target;
          }
        }
      }
      return c(root, event) ? root : null;
    }

    boolean preDispatch(KeyEvent event) {
      // The same event object can be offered more than once; only the first time is handled.
      if (d_3 != null && d_3.get() == event) {
        return false;
      }
      d_3 = new WeakReference<>(event);
      WeakReference<View> targetRef = null;
      final SparseArray<WeakReference<View>> capturedKeys =
          getCapturedKeys();
      // ACTION_UP ends a capture, so its entry is removed. Other actions look it up and leave it
      // in place.
      if (event.getAction() == KeyEvent.ACTION_UP) {
        final int idx = capturedKeys.indexOfKey(event.getKeyCode());
        if (idx >= 0) {
          targetRef = capturedKeys.valueAt(idx);
          capturedKeys.removeAt(idx);
        }
      }
      if (targetRef == null) {
        targetRef = capturedKeys.get(event.getKeyCode());
      }
      if (targetRef != null) {
        View target = targetRef.get();
        if (target != null && d.c(target)) {
          c(target, event);
        }
        // Returns true whenever a capture existed, even if the view was collected or detached, so
        // the event is still treated as handled.
        return true;
      }
      return false;
    }

    private boolean c(View view, KeyEvent event) {
      ArrayList listeners = (ArrayList) view.getTag(
          R.id.tag_unhandled_key_listeners);
      if (listeners != null) {
        // Dispatch to listeners from back to front.
        for (int i = listeners.size() - 1; i >= 0; i--) {
          final a listener =
              (a) listeners.get(i);
          if (listener.onUnhandledKeyEvent(view, event)) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Marks each live listener view and all its View ancestors in b, and drops list entries whose
     * view was collected. The list is static and shared by every manager, hence the lock.
     */
    private void b() {
      if (b != null) {
        b.clear();
      }
      if (sViewsWithListeners.isEmpty()) {
        return;
      }
      synchronized (sViewsWithListeners) {
        if (b == null) {
          b = new WeakHashMap<>();
        }
        for (int i = sViewsWithListeners.size() - 1; i >= 0; i--) {
          final View view = sViewsWithListeners.get(i).get();
          if (view == null) {
            sViewsWithListeners.remove(i);
          } else {
            b.put(view, Boolean.TRUE);
            ViewParent parent = view.getParent();
            while (parent instanceof View) {
              b.put((View) parent, Boolean.TRUE);
              parent = parent.getParent();
            }
          }
        }
      }
    }
  }

  public interface a {
    boolean onUnhandledKeyEvent(View v, KeyEvent event);
  }
  public static void setTransitionName(View view, String name) {
    if(Build.VERSION.SDK_INT >= 21) {
      view.setTransitionName(name);
    } else {
      if(b_3 == null) {
        b_3 = new WeakHashMap();
      }

      b_3.put(view, name);
    }
  }
}
