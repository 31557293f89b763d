package ir.jallavan.rubinonew;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import testing.TestViews;

/** Finding views of a screen or sheet and tapping them as a user would. */
final class Screens {

    private Screens() {
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The shown TextView holding the text, or null. */
    static TextView text(View root, String text) {
        for (TextView view : root == null ? new ArrayList<TextView>() : find(root, TextView.class)) {
            if (view.isShown() && view.getText().toString().contains(text)) {
                return view;
            }
        }
        return null;
    }

    /** The shown, laid out TextView holding just the text, or null. */
    static TextView label(View root, String text) {
        for (TextView view : root == null ? new ArrayList<TextView>() : find(root, TextView.class)) {
            if (view.isShown() && view.getHeight() > 0 && view.getText().toString().trim().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /** Taps the view showing just the text: it, or the nearest ancestor that takes clicks. */
    static void tap(View root, String text) {
        View view = label(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        View target = view;
        while (!target.hasOnClickListeners() && !(target.getParent() instanceof RecyclerView) && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (!target.hasOnClickListeners() && target.getParent() instanceof RecyclerView) {
            // A list row: touched, as the list tells rows' taps from its touches.
            RecyclerView list = (RecyclerView) target.getParent();
            float x = target.getX() + target.getWidth() / 2f;
            float y = target.getY() + target.getHeight() / 2f;
            long time = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
            MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
            list.dispatchTouchEvent(down);
            list.dispatchTouchEvent(up);
            down.recycle();
            up.recycle();
        } else {
            target.performClick();
        }
    }

    /** TestViews.waitFor, given more rounds for a loaded machine. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 5 && !condition.getAsBoolean(); i++) {
            try {
                TestViews.waitFor(condition);
            } catch (AssertionError e) {
                // not yet: another round
            }
        }
        TestViews.waitFor(condition);
    }

    static View sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }
}
