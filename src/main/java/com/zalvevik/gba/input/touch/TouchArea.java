package com.zalvevik.gba.input.touch;

import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvevik.gba.gl.Renderer;

/**
 * An area on the screen that maps touches to game controller button presses.
 */
abstract class TouchArea {

    private RectF bounds;
    private Rect imageRect;
    private int distanceWeight;
    private Renderer.TextureRegion drawable;

    public final void configure(Rect bounds, Rect imageRect, int distanceWeight) {
        this.bounds = new RectF(bounds);
        this.imageRect = imageRect;
        this.distanceWeight = distanceWeight;
    }

    public final int getMaskAt(float x, float y) {
        // Both axes are mapped to the range -1 to 1 across the bounds, with 0 at the centre. Y is
        // negated on top of that, so its sign is flipped before classify sees it.
        float normX = normalize(x, bounds.left, bounds.right);
        float normY = -normalize(y, bounds.top, bounds.bottom);

        return classify(normX, normY);
    }

    public final int distanceTo(float x, float y) {
        float distance = 0;

        if (x < bounds.left) {
            distance += bounds.left - x;
        } else if (x > bounds.right) {
            distance += x - bounds.right;
        }

        if (y < bounds.top) {
            distance += bounds.top - y;
        } else if (y > bounds.bottom) {
            distance += y - bounds.bottom;
        }

        // The distance is the Manhattan distance outside the bounds, 0 inside. The cast applies
        // before multiplying by distanceWeight, so a point 3 pixels from an area whose weight is 10
        // gives 30.
        return (int) distance * distanceWeight;
    }

    public final void bind(Renderer renderer, Renderer.RenderConfig renderConfig) {
        // The previous region is passed in so the renderer can reuse it.
        drawable = renderer.updateQuad(drawable, bounds, imageRect, renderConfig);
    }

    public final void unbind(Renderer renderer) {
        if (drawable != null) {
            renderer.recycleVertexBuffer(drawable);
            drawable = null;
        }
    }

    public final void draw(Renderer renderer) {
        renderer.drawQuad(drawable);
    }

    /**
     * Reset handler for multitouch.
     */
    public void reset() {}

    private static float normalize(float value, float min, float max) {
        float normalized = (value - min) / (max - min);

        return normalized * 2f - 1f;
    }

    /**
     * Perform classification into zero or more button presses.
     */
    protected abstract int classify(float normX, float normY);

}
