package org.melriria.ui.Components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;

/**
 * A short message shown over the bottom (or top) of a screen for a given time, then faded out.
 * It is added to the screen's container (a fragment's layout container or a given frame). Only
 * one bulletin shows at a time: showing a new one removes the current one. A screen can register
 * a {@link Delegate} that lifts bulletins above its own bottom views.
 */
public class Bulletin {

    /**
     * Tells how far above the container's bottom edge a bulletin is placed.
     */
    public interface Delegate {
        default int getBottomOffset(int tag) {
            return 0;
        }
    }

    private static final HashMap<BaseFragment, Delegate> fragmentDelegates = new HashMap<>();
    private static final HashMap<FrameLayout, Delegate> containerDelegates = new HashMap<>();
    private static Bulletin visibleBulletin;

    private final BaseFragment fragment;
    private final FrameLayout containerLayout;
    private final Layout layout;
    private final int duration;
    private final Runnable hideRunnable = this::hide;
    private boolean showing;
    private boolean top;

    private Bulletin(BaseFragment fragment, FrameLayout containerLayout, Layout layout, int duration) {
        this.fragment = fragment;
        this.containerLayout = containerLayout;
        this.layout = layout;
        this.duration = duration;
    }

    /**
     * The bulletin will show in the fragment's layout container, lifted by the fragment's
     * delegate. duration is in milliseconds.
     */
    public static Bulletin make(BaseFragment fragment, Layout layout, int duration) {
        return new Bulletin(fragment, fragment != null ? fragment.getLayoutContainer() : null, layout, duration);
    }

    public static Bulletin make(FrameLayout containerLayout, Layout layout, int duration) {
        return new Bulletin(null, containerLayout, layout, duration);
    }

    public static void addDelegate(BaseFragment fragment, Delegate delegate) {
        fragmentDelegates.put(fragment, delegate);
    }

    public static void addDelegate(FrameLayout containerLayout, Delegate delegate) {
        containerDelegates.put(containerLayout, delegate);
    }

    public static void removeDelegate(BaseFragment fragment) {
        fragmentDelegates.remove(fragment);
    }

    public static void removeDelegate(FrameLayout containerLayout) {
        containerDelegates.remove(containerLayout);
    }

    /**
     * Re-applies the delegate's offset to the bulletin on screen, after the screen's bottom views
     * moved.
     */
    public static void updateCurrentPosition() {
        if (visibleBulletin != null) {
            visibleBulletin.updatePosition();
        }
    }

    public Bulletin show() {
        return show(false);
    }

    /**
     * Shows the bulletin at the top of the container when top is set, else at the bottom. Nothing
     * happens without a container or when it is already showing.
     */
    public Bulletin show(boolean top) {
        if (showing || containerLayout == null) {
            return this;
        }
        if (visibleBulletin != null) {
            visibleBulletin.hide(false);
        }
        visibleBulletin = this;
        showing = true;
        this.top = top;

        if (layout.getParent() instanceof ViewGroup) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                (top ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
        int margin = AndroidUtilities.dp(8);
        params.setMargins(margin, margin, margin, margin);
        containerLayout.addView(layout, params);
        updatePosition();

        layout.setAlpha(0f);
        layout.animate().alpha(1f).setDuration(200).start();
        AndroidUtilities.runOnUIThread(hideRunnable, duration);
        return this;
    }

    public void hide() {
        hide(true);
    }

    public void hide(boolean animated) {
        if (!showing) {
            return;
        }
        showing = false;
        if (visibleBulletin == this) {
            visibleBulletin = null;
        }
        AndroidUtilities.cancelRunOnUIThread(hideRunnable);
        layout.animate().cancel();
        if (animated) {
            layout.animate().alpha(0f).setDuration(200).withEndAction(this::removeLayout).start();
        } else {
            removeLayout();
        }
    }

    private void removeLayout() {
        if (layout.getParent() == containerLayout) {
            containerLayout.removeView(layout);
        }
    }

    private void updatePosition() {
        Delegate delegate = fragment != null ? fragmentDelegates.get(fragment) : null;
        if (delegate == null) {
            delegate = containerDelegates.get(containerLayout);
        }
        int bottomOffset = delegate != null && !top ? delegate.getBottomOffset(0) : 0;
        layout.setTranslationY(-bottomOffset);
    }

    /**
     * The bulletin's content: a rounded frame that screens fill with their own views. On wide
     * screens it keeps a limited width unless {@link #forceWideScreenWidth()} was called.
     */
    public static class Layout extends FrameLayout {

        protected final Theme.ResourcesProvider resourcesProvider;
        private boolean wideScreenWidth;

        public Layout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            setMinimumHeight(AndroidUtilities.dp(48));
            setBackground(0xf0262626);
        }

        /**
         * A rounded background of the given colour.
         */
        public void setBackground(int color) {
            setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), color));
        }

        public int getThemedColor(int key) {
            return Theme.getColor(key, resourcesProvider);
        }

        public void forceWideScreenWidth() {
            wideScreenWidth = true;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            if (!wideScreenWidth && width > AndroidUtilities.dp(600)) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(400), MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * A layout with an icon at the start and one line of text after it.
     */
    public static class SimpleLayout extends Layout {

        public final ImageView imageView;
        public final TextView textView;

        public SimpleLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context, resourcesProvider);
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
            addView(imageView, LayoutHelper.createFrameRelatively(24, 24, Gravity.START | Gravity.CENTER_VERTICAL, 16, 12, 16, 12));

            textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            addView(textView, LayoutHelper.createFrameRelatively(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL, 56, 0, 16, 0));
        }
    }
}
