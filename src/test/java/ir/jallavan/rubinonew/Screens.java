package ir.jallavan.rubinonew;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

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
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View sheet() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }
}
