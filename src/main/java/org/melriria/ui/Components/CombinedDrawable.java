/*
 * Composes two optional drawables into one. draw stretches the background over this drawable's
 * bounds, then places the icon in the centre plus fixed offsets. The icon's size is the set size,
 * else its intrinsic size, else the full bounds. Both children use this drawable as their
 * callback, so their redraw and scheduling requests are passed on as this drawable's own. State
 * and alpha go to both children, but a colour filter tints only the icon.
 */
package org.melriria.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A background drawable filling the bounds with an icon drawn over it, centred and moved by the
 * given offsets. The icon keeps its intrinsic size unless {@link #setIconSize(int, int)} sets one.
 */
public class CombinedDrawable extends Drawable implements Drawable.Callback {

    private final Drawable background;
    private final Drawable icon;
    private final int offsetX;
    private final int offsetY;
    private int iconWidth;
    private int iconHeight;

    public CombinedDrawable(Drawable backgroundDrawable, Drawable iconDrawable, int leftOffset, int topOffset) {
        background = backgroundDrawable;
        icon = iconDrawable;
        offsetX = leftOffset;
        offsetY = topOffset;
        if (background != null) {
            background.setCallback(this);
        }
        if (icon != null) {
            icon.setCallback(this);
        }
    }

    public void setIconSize(int width, int height) {
        iconWidth = width;
        iconHeight = height;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (background != null) {
            background.setBounds(bounds);
            background.draw(canvas);
        }
        if (icon != null) {
            // A set size of 0 means none. For example, a 24x24 icon in 100x100 bounds with offset
            // (2, 0) gets left 50 - 12 + 2 = 40 and top 50 - 12 = 38.
            int w = iconWidth != 0 ? iconWidth : icon.getIntrinsicWidth();
            int h = iconHeight != 0 ? iconHeight : icon.getIntrinsicHeight();
            if (w <= 0) {
                w = bounds.width();
            }
            if (h <= 0) {
                h = bounds.height();
            }
            int x = bounds.centerX() - w / 2 + offsetX;
            int y = bounds.centerY() - h / 2 + offsetY;
            icon.setBounds(x, y, x + w, y + h);
            icon.draw(canvas);
        }
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = false;
        // The |= does not short-circuit, so the icon receives the state even when the background
        // already changed. The result is true if either child changed.
        if (background != null && background.isStateful()) {
            changed = background.setState(state);
        }
        if (icon != null && icon.isStateful()) {
            changed |= icon.setState(state);
        }
        return changed;
    }

    @Override
    public boolean isStateful() {
        return (background != null && background.isStateful()) || (icon != null && icon.isStateful());
    }

    @Override
    public void setAlpha(int alpha) {
        if (background != null) {
            background.setAlpha(alpha);
        }
        if (icon != null) {
            icon.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (icon != null) {
            icon.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Intrinsic size follows the background only. With no background, -1 reports that there is
        // no intrinsic size.
        return background != null ? background.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return background != null ? background.getIntrinsicHeight() : -1;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Any child invalidating itself makes this drawable invalidate, so the host view redraws
        // the whole combination.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
