package testing;

import static testing.TestViews.waitFor;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.melriria.ui.Components.RecyclerListView;

import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;
import ir.velsavan.iptv.helper.AppPreferences;

/** The program booted with a signed-in account whose new social profile is shown in its tab. */
public final class SocialSession {

    public final LaunchActivity activity;
    public final MainTabFragment main;

    public SocialSession(String auth, String username) throws InterruptedException {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, auth);
        main = (MainTabFragment) activity.getLastFragment();
        main.selectTab(MainTabFragment.TAB_SOCIAL);
        waitFor(() -> main.getTabFragment() != null);
        CreateProfileInput input = new CreateProfileInput();
        input.setUsername(username);
        input.setName(username);
        main.getRubinoCore().createProfile(input, null);
        waitFor(() -> main.getTabFragment() instanceof RubinoProfileActivity);
    }

    /** Runs the main looper, its clock moving on, until the condition holds (background threads run meanwhile). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    public BaseFragment top() {
        return activity.getLastFragment();
    }

    /** Goes back to my page in the social tab, opens its menu and taps the row that reads the text. */
    public static void tapMyPageMenu(LaunchActivity activity, String text) throws InterruptedException {
        while (activity.fragmentsStack.size() > 1) {
            activity.onBackPressed();
        }
        tap(((MainTabFragment) activity.getLastFragment()).getTabFragment().actionBar.findViewWithTag(1));
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        Dialog menu = ShadowDialog.getLatestDialog();
        tap(find(menu.getWindow().getDecorView(), text));
        waitUntil(() -> !menu.isShowing());
        ShadowLooper.idleMainLooper();
    }

    /** Taps the back button of the top screen's action bar. */
    public void back() {
        tap(find(top().screenView, org.melriria.ui.ActionBar.ActionBar.class).backButtonImageView);
    }

    /** Taps the first item of the top screen's action bar menu (its done button). */
    public void done() {
        tap(find(top().screenView, org.melriria.ui.ActionBar.ActionBarMenuItem.class));
    }

    /** Waits until a screen of the type is on top, and returns it. */
    public <T extends BaseFragment> T waitForTop(Class<T> type) throws InterruptedException {
        waitUntil(() -> type.isInstance(top()));
        return type.cast(top());
    }

    /** The first shown view under root holding exactly the text (a TextView), or null. */
    public static View find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view under root of the type, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing the text on the top screen: the list row that holds it, or the view. */
    public void tap(String text) throws InterruptedException {
        // A row of a list counts once the list has laid it out for its current data.
        waitUntil(() -> find(top().screenView, text) != null && rowPosition(find(top().screenView, text)) != -1);
        tap(find(top().screenView, text));
    }

    /** The adapter position of the list row holding the view, 0 when it is in no list, -1 while not laid out. */
    private static int rowPosition(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof RecyclerListView) {
                return ((RecyclerListView) v.getParent()).getChildAdapterPosition(v);
            }
        }
        return 0;
    }

    /** Taps a view: a row of a list is touched (lists report their rows' clicks), any other view clicked. */
    public static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof RecyclerListView) {
                RecyclerListView list = (RecyclerListView) v.getParent();
                float x = v.getLeft() + v.getWidth() / 2f;
                float y = v.getTop() + v.getHeight() / 2f;
                long time = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
                ShadowLooper.idleMainLooper();
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }
}
