/*
 * Runs as a plain main program. It starts the social, messenger and AI API servers on free ports,
 * publishes their base URLs as system properties, and links the social server into the messenger
 * server. It then runs the nested Boot test through JUnitCore so that Robolectric hosts the app,
 * stops every server, prints any failure traces and exits with 0 on success and 1 otherwise. Boot
 * waits for the main tab to show its content, then prints the visible texts and saves a PNG of the
 * window.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.helper.AppPreferences;
import standin.AiApiServer;
import standin.MessengerApiServer;
import standin.SocialApiServer;
import testing.TestViews;

/**
 * The start command: starts the stand-in social and messenger API servers, points the app at them, boots
 * LaunchActivity under Robolectric with a signed-in account and prints the texts its screen shows.
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        SocialApiServer server = new SocialApiServer();
        // start(0) picks a free port and returns the base URL, which is set before Boot runs so
        // code in the same JVM can read it.
        System.setProperty("rubino.url", server.start(0));
        MessengerApiServer messengerServer = new MessengerApiServer();
        messengerServer.setSocialNetwork(server);
        System.setProperty("api.urls", messengerServer.start(0));
        AiApiServer aiServer = new AiApiServer();
        System.setProperty("ai.api.url", aiServer.start(0));
        // JUnitCore runs Boot with the RobolectricTestRunner named on it, and this call returns
        // only after the test finishes.
        Result result = new JUnitCore().run(Boot.class);
        server.stop();
        messengerServer.stop();
        aiServer.stop();
        // Traces go to stderr; the exit status alone tells a caller whether boot succeeded.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Boot {
        @Test
        public void boot() throws InterruptedException {
            // Sign-in is not part of the app: the account's auth comes from its stored settings.
            AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "local-user");
            LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
            MainTabFragment main = (MainTabFragment) activity.getLastFragment();
            // Waits until the tab's screen shows "See all", which the test uses as the sign that
            // its content has loaded.
            TestViews.waitFor(() -> TestViews.shows(main.getTabFragment().screenView, "See all"));
            System.out.println("Screen: " + activity.getLastFragment().getClass().getSimpleName());
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            // The target directory must already exist; otherwise opening the file throws, and the
            // error is caught and printed in saveScreenshot.
            saveScreenshot(screen, new File("target/start-screen.png"));
        }
    }

    /** Draws the screen into a PNG file. */
    public static void saveScreenshot(View view, File file) {
        // Bitmap.createBitmap throws IllegalArgumentException if the view has not been laid out
        // and has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } catch (IOException e) {
            System.err.println("No screenshot: " + e);
        }
    }

    public static void printTexts(View view) {
        // A hidden view prunes its whole subtree, because isShown is also false for every
        // descendant.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are skipped; the output follows a depth-first pre-order, parents before
            // their children.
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
