/*
 * Lets the user arrange bitmap items on a canvas by dragging and resizing them, with positions
 * snapped to a grid and kept inside the view. Items are drawn in list order, so later ones appear
 * on top, and hit testing walks the list backwards to pick the topmost one. A touch-down either
 * starts a resize, when it lands on the selected item's handle, or selects the item under the
 * finger and starts a move. The chosen tracker then receives the move and up events. Each drag
 * step repaints the item's old and new area through invalidateItem and reports the item to the
 * item change listener.
 */
package com.zalvevik.gba.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gbafree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View where you enable layouting items.
 */
public final class ItemEditorView extends View {
  /**
   * Listener for when the view size changes.
   */
  public interface OnSizeChangeListener {
    /**
     * Forwarded from View.onSizeChanged with the new size first and the previous size after it.
     */
    void onSizeChanged(int width, int height, int previousWidth, int previousHeight);
  }

  /**
   * Listener for when an item is moved or resized.
   */
  public interface OnItemChangeListener {
    void onItemChanged(Item item);
  }

  /**
   * Current selected item for the context menu.
   */
  public static class ItemContextMenuInfo implements ContextMenu.ContextMenuInfo {
    /**
     * Holds the item that was selected when the context menu info was built; it is null when
     * nothing is selected.
     */
    public Item item;
  }

  /**
   * Drawing order: index 0 is painted first and ends up beneath the others.
   */
  private final ArrayList<Item> items = new ArrayList<Item>();
  /**
   * Shared by item drawing, the selection outline and the handle outline; the constructor sets it
   * to a thin green stroke with bitmap filtering.
   */
  private final Paint paint = new Paint();
  private final Bitmap handleBitmap;
  /**
   * The selected item; setCurrentItem, removeItem and clear keep selection non-null exactly when
   * this is non-null.
   */
  private Item currentItem;
  private ItemHandle selection;
  /**
   * Step in pixels used by snapToGrid as a divisor, so a value of zero makes snapping throw
   * ArithmeticException.
   */
  private int gridSize = 16;
  private OnSizeChangeListener sizeChangeListener;
  private OnItemChangeListener itemChangeListener;
  /**
   * The drag for the current gesture; set on touch-down and cleared on up or cancel.
   */
  private TouchTracker touchTracker;

  public ItemEditorView(Context context) {
    super(context);

    paint.setFilterBitmap(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(0);
    paint.setColor(Color.GREEN);

    handleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.resize);
  }

  public void setOnSizeChangeListener(OnSizeChangeListener listener) {
    sizeChangeListener = listener;
  }

  public void setOnItemChangeListener(OnItemChangeListener listener) {
    itemChangeListener = listener;
  }

  /**
   * Sets the grid size for layout items.
   */
  public void setGridSize(int gridSize) {
    this.gridSize = gridSize;
  }

  /**
   * Returns the list of items.
   */
  public List<Item> getAllItems() {
    return items;
  }

  /**
   * Returns the selected item.
   */
  public Item getCurrentItem() {
    return currentItem;
  }

  /**
   * Selects an item.
   */
  public void setCurrentItem(Item item) {
    // Picking the same item again does nothing, so its handle corner is not recomputed.
    if (currentItem != item) {
      if (currentItem != null) {
        // Repaints the old item and its handle while selection still points at them.
        invalidateItem(currentItem);
      }

      currentItem = item;
      selection = null;

      if (item != null) {
        // A fresh handle computes its corner and position from the item's current bounds.
        selection = new ItemHandle(handleBitmap, item);
        invalidateItem(currentItem);
      }
    }
  }

  /**
   * Adds an item to the view.
   */
  public Item addItem(Bitmap bitmap, Rect bounds) {
    Item item = new Item(bitmap, bounds);
    items.add(item);
    // Only the new item's area is repainted; the item is not selected.
    invalidate(bounds);
    return item;
  }

  /**
   * Removes an item from the view.
   */
  public void removeItem(Item item) {
    // Runs before the selection is cleared so the handle area is repainted too.
    invalidateItem(item);
    items.remove(item);

    if (currentItem == item) {
      currentItem = null;
      selection = null;
      // Drops any drag in progress so later move events don't act on the removed item.
      touchTracker = null;
    }
  }

  /**
   * Moves an item to the start of the item list, so it is drawn beneath the others.
   */
  public void sendToBack(Item item) {
    // Does nothing if the item is not in the list.
    if (items.remove(item)) {
      items.add(0, item);
      invalidateItem(item);
    }
  }

  /**
   * Removes all items from the view.
   */
  public void clear() {
    items.clear();
    currentItem = null;
    selection = null;
    touchTracker = null;
  }

  private Item itemAt(int x, int y) {
    // Walks from the end because the last item is drawn on top; returns null when no bounds
    // contain the point.
    for (int i = items.size(); --i >= 0;) {
      Item item = items.get(i);

      if (item.getBounds().contains(x, y)) {
        return item;
      }
    }

    return null;
  }

  /**
   * Called before and after a bounds change so both the old and the new area are redrawn.
   */
  void invalidateItem(Item item) {
    invalidate(item.getBounds());

    if (item == currentItem) {
      invalidate(selection.getBounds());
    }
  }

  void notifyItemChanged(Item item) {
    OnItemChangeListener listener = itemChangeListener;

    if (listener != null) {
      listener.onItemChanged(item);
    }
  }

  /**
   * Clamps to [min, max], rounds down to a multiple of gridSize, then jumps to max when the result
   * is more than one grid step below it. With gridSize 16 and max 100, 90 becomes 80, while 100
   * rounds to 96, which is above 84, so it becomes 100.
   */
  private int snapToGrid(int value, int min, int max) {
    if (value < min) {
      value = min;
    }

    if (value > max) {
      value = max;
    }

    value -= (value % gridSize);
    return (value > (max - gridSize)) ? max : value;
  }

  @Override
  protected void onSizeChanged(int width, int height, int previousWidth, int previousHeight) {
    OnSizeChangeListener listener = sizeChangeListener;

    if (listener != null) {
      listener.onSizeChanged(width, height, previousWidth, previousHeight);
    }
  }

  @Override
  protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
    ItemContextMenuInfo info = new ItemContextMenuInfo();
    info.item = currentItem;
    return info;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        if (touchTracker != null) {
          touchTracker.onTouchUp();
          touchTracker = null;
        }
        break;
      }

      case MotionEvent.ACTION_DOWN: {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // The handle is tested first, so it wins over any item lying under it.
        if ((selection != null) && selection.getBounds().contains(x, y)) {
          touchTracker = new ResizeTracker(selection);
        } else {
          // A tap on empty space selects null, which clears the selection and leaves no tracker.
          setCurrentItem(itemAt(x, y));

          if (currentItem != null) {
            touchTracker = new MoveTracker(currentItem);
          }
        }

        if (touchTracker != null) {
          touchTracker.onTouchDown(x, y);
        }

        // Only a move touch falls through to the base View handling, which can start long-press
        // detection for the context menu; resize and empty-area touches are consumed here.
        if (!(touchTracker instanceof ItemEditorView.MoveTracker)) {
          return true;
        }

        break;
      }

      case MotionEvent.ACTION_MOVE: {
        if (touchTracker != null) {
          touchTracker.onTouchMove((int) event.getX(), (int) event.getY());
        }
        break;
      }
    }

    return super.onTouchEvent(event);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    for (Item item : items) {
      item.draw(canvas, paint);
    }

    if (currentItem != null) {
      Rect r = currentItem.getBounds();
      // Outline inset by one pixel so it lies inside the item's bounds.
      canvas.drawRect(r.left + 1, r.top + 1, r.right - 1, r.bottom - 1, paint);
      selection.draw(canvas);
    }
  }

  private interface TouchTracker {
    void onTouchDown(int x, int y);

    void onTouchMove(int x, int y);

    void onTouchUp();
  }

  private class MoveTracker implements TouchTracker {
    private final Item item;
    private int offsetX, offsetY;

    public MoveTracker(Item item) {
      this.item = item;
    }

    @Override
    public void onTouchDown(int x, int y) {
      Rect r = item.getBounds();
      // Offset of the finger from the top-left, so the item keeps its grab point instead of
      // jumping to the finger.
      offsetX = x - r.left;
      offsetY = y - r.top;
    }

    @Override
    public void onTouchMove(int x, int y) {
      Rect r = item.getBounds();
      // The upper limit is the view size minus the item size, which keeps the whole item inside
      // the view.
      int newX = snapToGrid(x - offsetX, 0, getWidth() - r.width());
      int newY = snapToGrid(y - offsetY, 0, getHeight() - r.height());

      if ((newX != r.left) || (newY != r.top)) {
        invalidateItem(item);
        r.offsetTo(newX, newY);
        // The handle may flip sides when the item's centre crosses the middle of the view.
        selection.updateCorner();
        invalidateItem(item);
        notifyItemChanged(item);
        // Stops the long press begun on touch-down, so dragging does not open the context menu.
        cancelLongPress();
      }
    }

    @Override
    public void onTouchUp() {
    }
  }

  private class ResizeTracker implements TouchTracker {
    private final ItemHandle handle;
    private final int corner;
    private final Item item;
    private final Rect scratchBounds = new Rect();
    private Rect startBounds;
    private int startX, startY;

    public ResizeTracker(ItemHandle handle) {
      this.handle = handle;
      // The corner is fixed for the whole drag; the handle's side only changes again on touch up.
      corner = handle.corner;
      this.item = handle.item;
    }

    @Override
    public void onTouchDown(int x, int y) {
      // Each move applies the total delta to this copy, so rounding from earlier moves does not
      // accumulate.
      startBounds = new Rect(item.getBounds());
      startX = x;
      startY = y;
    }

    @Override
    public void onTouchMove(int x, int y) {
      int deltaX = x - startX;
      int deltaY = y - startY;

      scratchBounds.set(startBounds);

      // Bit 1 clear means the handle sits left of the item, so the left edge moves; set means the
      // right edge moves. Bit 2 does the same for top and bottom.
      if ((corner & 1) == 0) {
        // Edges are clamped to the full view, not to the view minus the item size.
        scratchBounds.left = snapToGrid(scratchBounds.left + deltaX, 0, getWidth());
      } else {
        scratchBounds.right = snapToGrid(scratchBounds.right + deltaX, 0, getWidth());
      }
      if ((corner & 2) == 0) {
        scratchBounds.top = snapToGrid(scratchBounds.top + deltaY, 0, getHeight());
      } else {
        scratchBounds.bottom = snapToGrid(scratchBounds.bottom + deltaY, 0, getHeight());
      }

      if (!scratchBounds.equals(item.getBounds())) {
        invalidateItem(item);
        // fitBounds applies minimum size and aspect ratio, keeping the edge opposite the dragged
        // one fixed.
        item.fitBounds(scratchBounds, corner);
        // Only repositions the handle; its corner stays as chosen at touch down.
        handle.layoutHandle();
        invalidateItem(item);
        notifyItemChanged(item);
      }
    }

    @Override
    public void onTouchUp() {
      invalidateItem(item);
      // Recomputes the corner now that the item may have crossed the view's middle; the
      // surrounding invalidations repaint the handle at both places.
      handle.updateCorner();
      invalidateItem(item);
    }
  }

  private class ItemHandle {
    private final Bitmap bitmap;
    private final Rect bounds;
    Item item;
    int corner;

    public ItemHandle(Bitmap bitmap, Item item) {
      this.bitmap = bitmap;
      this.item = item;
      // Sized to the handle bitmap at the origin; layoutHandle moves it into place.
      bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      updateCorner();
    }

    public Rect getBounds() {
      return bounds;
    }

    public void draw(Canvas canvas) {
      canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
      canvas.drawRect(
          bounds.left + 1, bounds.top + 1, bounds.right - 1, bounds.bottom - 1, paint);
    }

    /**
     * Bit 1 is set when the item's centre is in the left half and bit 2 when it is in the top
     * half, so the handle faces the view's centre. In a 400 by 400 view an item centred at (50,
     * 300) gets corner 1: handle to the right and above.
     */
    public void updateCorner() {
      Rect itemBounds = item.getBounds();

      corner = 0;
      if (itemBounds.centerX() <= (getWidth() / 2)) {
        corner |= 1;
      }
      if (itemBounds.centerY() <= (getHeight() / 2)) {
        corner |= 2;
      }

      layoutHandle();
    }

    /**
     * Places the handle just outside the item on the chosen side; if that would leave the view, it
     * goes inside the item against the same edge instead.
     */
    public void layoutHandle() {
      Rect itemBounds = item.getBounds();

      int width = bounds.width();
      int height = bounds.height();
      int left, top;

      if ((corner & 1) == 0) {
        left = itemBounds.left - width;
        if (left < 0) {
          left = itemBounds.left;
        }
      } else {
        left = itemBounds.right;
        if (left > (getWidth() - width)) {
          left = itemBounds.right - width;
        }
      }

      if ((corner & 2) == 0) {
        top = itemBounds.top - height;
        if (top < 0) {
          top = itemBounds.top;
        }
      } else {
        top = itemBounds.bottom;
        if (top > (getHeight() - height)) {
          top = itemBounds.bottom - height;
        }
      }

      bounds.offsetTo(left, top);
    }
  }

  /**
   * Generic image to be placed inside this view.
   */
  public final class Item {
    private final Bitmap bitmap;
    private final Rect bounds;
    /**
     * Zero until setMinSize is called, so fitBounds enforces no minimum before that.
     */
    private int minWidth, minHeight;
    private Object tag;
    private boolean keepAspect = true;

    /**
     * Keeps the passed Rect itself as its bounds.
     */
    Item(Bitmap bitmap, Rect bounds) {
      this.bitmap = bitmap;
      this.bounds = bounds;
    }

    public void setMinSize(int minWidth, int minHeight) {
      this.minWidth = minWidth;
      this.minHeight = minHeight;
    }

    public boolean isKeepAspect() {
      return keepAspect;
    }

    public void setKeepAspect(boolean keepAspect) {
      this.keepAspect = keepAspect;

      // Height is derived from width and capped at the view height, with width recomputed from a
      // capped height; the result is recentred on the old centre and snapped. A 240 by 160 bitmap
      // at width 96 gives height 64.
      if (keepAspect) {
        int width = bounds.width();
        int height = width * bitmap.getHeight() / bitmap.getWidth();

        if (height > getHeight()) {
          height = getHeight();
          width = height * bitmap.getWidth() / bitmap.getHeight();
        }

        setBounds(
            snapToGrid(bounds.centerX() - (width / 2), 0, getWidth() - width),
            snapToGrid(bounds.centerY() - (height / 2), 0, getHeight() - height),
            width, height);
      }
    }

    public void updateAspect() {
      // Integer arithmetic: a 120 by 80 item over a 240 by 160 bitmap gives 120 * 160 / 240 = 80,
      // so keepAspect becomes true.
      keepAspect = (bounds.width() * bitmap.getHeight() / bitmap.getWidth()) == bounds.height();
    }

    public Rect getBounds() {
      return bounds;
    }

    /**
     * Unchanged bounds cause no repaint or notification.
     */
    public void setBounds(int x, int y, int width, int height) {
      if ((bounds.left != x) || (bounds.top != y) ||
          (bounds.width() != width) || (bounds.height() != height))
      {
        invalidateItem(this);

        bounds.left = x;
        bounds.top = y;
        bounds.right = x + width;
        bounds.bottom = y + height;

        if (currentItem == this) {
          // Keeps the handle beside the item after a programmatic move.
          selection.updateCorner();
        }

        invalidateItem(this);
        notifyItemChanged(this);
      }
    }

    public void setTag(Object tag) {
      this.tag = tag;
    }

    public Object getTag() {
      return tag;
    }

    /**
     * Edits newBounds in place and then copies it into the item; the caller repaints and notifies.
     */
    void fitBounds(Rect newBounds, int corner) {
      int height = newBounds.height();
      int width = newBounds.width();

      if (width < minWidth) {
        width = minWidth;
      }

      if (keepAspect) {
        // Width 64 on a 200 by 100 bitmap gives height 32.
        height = width * bitmap.getHeight() / bitmap.getWidth();

        if (height > getHeight()) {
          height = getHeight();
          width = height * bitmap.getWidth() / bitmap.getHeight();
        }
      }

      // Applied after the aspect step, so minHeight can override the ratio.
      if (height < minHeight) {
        height = minHeight;
      }

      // A dragged left edge keeps right fixed and recomputes left; a dragged right edge keeps left
      // fixed.
      if ((corner & 1) == 0) {
        newBounds.left = newBounds.right - width;
      } else {
        newBounds.right = newBounds.left + width;
      }

      if ((corner & 2) == 0) {
        newBounds.top = newBounds.bottom - height;
      } else {
        newBounds.bottom = newBounds.top + height;
      }

      bounds.set(newBounds);
    }

    void draw(Canvas canvas, Paint paint) {
      // Scales the whole bitmap into the bounds.
      canvas.drawBitmap(bitmap, null, bounds, paint);
    }
  }
}
