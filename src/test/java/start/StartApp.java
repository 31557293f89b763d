package start;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The start command: boots LaunchActivity under Robolectric and prints the texts its screen shows. */
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Boot.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Boot {
        @Test
        public void boot() {
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("Screen: " + activity.getLastFragment().getClass().getSimpleName());
            printTexts(activity.getWindow().getDecorView());
        }
    }

    static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
