package org.melriria.ui.ActionBar;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.UserConfig;

/**
 * A popup menu window. Its content fades out over the dismiss animation duration before the
 * window closes (app notifications may wait meanwhile); {@link #startAnimation} lets the rows of a
 * layout appear one after another.
 */
public class ActionBarPopupWindow extends PopupWindow {

    /** The vertical list of rows in a popup menu. */
    public static class ActionBarPopupWindowLayout extends LinearLayout {

        /** Receives the key events that reach the layout, e.g. to close the popup on back. */
        public interface OnDispatchKeyEventListener {
            void onDispatchKeyEvent(KeyEvent keyEvent);
        }

        private OnDispatchKeyEventListener keyEventListener;
        private boolean animationEnabled = true;
        private boolean fitItems;

        public ActionBarPopupWindowLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            this(context, 0, resourcesProvider);
        }

        /** @param backgroundResId a drawable resource for the background, 0 for the theme's dialog colour */
        public ActionBarPopupWindowLayout(Context context, int backgroundResId, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            setOrientation(VERTICAL);
            if (backgroundResId != 0) {
                setBackgroundResource(backgroundResId);
            } else {
                setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(6), Theme.getColor(Theme.key_dialogBackground, resourcesProvider)));
            }
        }

        public void setAnimationEnabled(boolean value) {
            animationEnabled = value;
        }

        public void setDispatchKeyEventListener(OnDispatchKeyEventListener listener) {
            keyEventListener = listener;
        }

        /** When set, every row is as wide as the widest one. */
        public void setFitItems(boolean value) {
            fitItems = value;
            requestLayout();
        }

        /** Removes all rows. */
        public void removeInnerViews() {
            removeAllViews();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (keyEventListener != null) {
                keyEventListener.onDispatchKeyEvent(event);
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (!fitItems || getChildCount() == 0) {
                return;
            }
            int maxWidth = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                }
            }
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE && child.getMeasuredWidth() != maxWidth) {
                    child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY));
                }
            }
            setMeasuredDimension(maxWidth + getPaddingLeft() + getPaddingRight(), getMeasuredHeight());
        }
    }

    private boolean animationEnabled = true;
    private int dismissAnimationDuration = 150;
    private boolean pauseNotifications;
    private boolean dismissing;
    private final int currentAccount = UserConfig.selectedAccount;
    private int notificationsIndex = -1;

    public ActionBarPopupWindow() {
        super();
    }

    public ActionBarPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    /** Fades and slides the rows of the layout in, one after another. */
    public static void startAnimation(ActionBarPopupWindowLayout layout) {
        if (!layout.animationEnabled) {
            return;
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setAlpha(0f);
            child.setTranslationY(-AndroidUtilities.dp(6));
            child.animate().alpha(1f).translationY(0).setStartDelay(i * 16L).setDuration(150).start();
        }
    }

    public void setAnimationEnabled(boolean value) {
        animationEnabled = value;
    }

    public void setDismissAnimationDuration(int duration) {
        dismissAnimationDuration = duration;
    }

    /** When set, app notifications of the current account wait while the popup fades out. */
    public void setPauseNotifications(boolean value) {
        pauseNotifications = value;
    }

    @Override
    public void dismiss() {
        View content = getContentView();
        if (!animationEnabled || dismissAnimationDuration <= 0 || content == null || !isShowing()) {
            super.dismiss();
            return;
        }
        if (dismissing) {
            return;
        }
        dismissing = true;
        if (pauseNotifications) {
            notificationsIndex = NotificationCenter.getInstance(currentAccount).setAnimationInProgress(notificationsIndex, null);
        }
        content.animate().alpha(0f).setDuration(dismissAnimationDuration).withEndAction(() -> {
            dismissing = false;
            super.dismiss();
            content.setAlpha(1f);
            if (notificationsIndex != -1) {
                NotificationCenter.getInstance(currentAccount).onAnimationFinish(notificationsIndex);
                notificationsIndex = -1;
            }
        }).start();
    }
}
