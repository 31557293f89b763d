package org.melriria.ui.Components;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import java.util.function.IntConsumer;

/**
 * Watches the soft keyboard over a view's window and tells the listener its height in pixels
 * (0 when hidden) each time it changes. Automatic reports can be ignored for a while; fire
 * reports the current height at any time, and awaitKeyboard reports the next keyboard that
 * opens even while ignoring.
 */
public class KeyboardNotifier {

    private final View rootView;
    private final IntConsumer listener;
    private final Rect rect = new Rect();
    private int keyboardHeight;
    private boolean ignoring;
    private boolean awaitingKeyboard;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::update;

    public KeyboardNotifier(View rootView, IntConsumer listener) {
        this.rootView = rootView;
        this.listener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void update() {
        int height = measureKeyboardHeight();
        if (height == keyboardHeight) {
            return;
        }
        keyboardHeight = height;
        if (awaitingKeyboard && height > 0) {
            awaitingKeyboard = false;
            fire();
        } else if (!ignoring) {
            fire();
        }
    }

    private int measureKeyboardHeight() {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsets insets = rootView.getRootWindowInsets();
            return insets != null ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
        }
        View root = rootView.getRootView();
        root.getWindowVisibleDisplayFrame(rect);
        if (rect.bottom == 0) {
            return 0;
        }
        int navBarHeight = 0;
        if (Build.VERSION.SDK_INT >= 23) {
            WindowInsets insets = root.getRootWindowInsets();
            navBarHeight = insets != null ? insets.getStableInsetBottom() : 0;
        }
        return Math.max(0, root.getHeight() - rect.bottom - navBarHeight);
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public boolean keyboardVisible() {
        return keyboardHeight > 0;
    }

    /**
     * While ignoring, height changes are recorded but not reported by themselves.
     */
    public void ignore(boolean ignore) {
        ignoring = ignore;
    }

    public void awaitKeyboard() {
        awaitingKeyboard = true;
    }

    public void fire() {
        listener.accept(keyboardHeight);
    }
}
