package org.melriria.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * A frame layout with a background view behind its other children, drawing the background
 * image, and that measures the soft keyboard over its window.
 */
public class SizeNotifierFrameLayout extends FrameLayout {

    /**
     * First child; draws getNewDrawable() over its whole area.
     */
    protected View backgroundView;
    private Drawable backgroundImage;
    private final Rect rect = new Rect();
    private int keyboardHeight;

    public SizeNotifierFrameLayout(Context context) {
        super(context);
        backgroundView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                Drawable drawable = getNewDrawable();
                if (drawable != null) {
                    drawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                    drawable.draw(canvas);
                }
            }
        };
        addView(backgroundView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    /**
     * The image drawn behind the children. Motion (parallax) is not supported; the image stays
     * fixed.
     */
    public void setBackgroundImage(Drawable bitmap, boolean motion) {
        backgroundImage = bitmap;
        backgroundView.invalidate();
    }

    /**
     * The drawable the background view draws; the background image unless a subclass gives
     * another.
     */
    protected Drawable getNewDrawable() {
        return backgroundImage;
    }

    /**
     * Measures the keyboard now and returns its height in pixels, 0 when hidden.
     */
    public int measureKeyboardHeight() {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = getRootWindowInsets();
            keyboardHeight = insets != null ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
            return keyboardHeight;
        }
        View rootView = getRootView();
        getWindowVisibleDisplayFrame(rect);
        // Below API 30 the root view's height includes the navigation bar; the visible frame does not.
        int navBarHeight = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            WindowInsets insets = rootView.getRootWindowInsets();
            navBarHeight = insets != null ? insets.getStableInsetBottom() : 0;
        }
        keyboardHeight = rect.bottom == 0 ? 0 : Math.max(0, rootView.getHeight() - rect.bottom - navBarHeight);
        return keyboardHeight;
    }

    /**
     * The keyboard height found by the last measureKeyboardHeight.
     */
    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * Re-measures the keyboard and redraws the background after a size change.
     */
    public void notifyHeightChanged() {
        measureKeyboardHeight();
        backgroundView.invalidate();
    }
}
