package ir.jallavan.ai;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Using the assistant's screen as a user would: waiting, finding views in every window, tapping. */
final class Screen {

    private Screen() {
    }

    /** Lets the app's clock run (animations, polls, typing) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The root views of the open windows, the newest first (dialogs and popups over the activity). */
    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = new ArrayList<>((List<View>) views.get(instance));
            java.util.Collections.reverse(roots);
            return roots;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first shown view that matches, searching the newest window first. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(Predicate<View> match) {
        for (View root : windows()) {
            View found = find(root, match);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }

    static <T extends View> T find(Class<T> type) {
        return find(type::isInstance);
    }

    static View text(String text) {
        return find(v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    static boolean shows(String text) {
        return text(text) != null;
    }

    private static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view that handles clicks for the shown text (the text or a row holding it). */
    static void click(String text) {
        View view = text(text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger down and up at (x, y) of the view; held for holdMs first when it is a long press. */
    static void tap(View view, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) {
            ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the middle of a child of a list, through the list's touch handling. */
    static void tapChild(ViewGroup list, View child, long holdMs) {
        tap(list, child.getX() + child.getWidth() / 2f, child.getY() + child.getHeight() / 2f, holdMs);
    }
}
