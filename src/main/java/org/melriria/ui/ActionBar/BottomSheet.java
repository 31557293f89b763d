/*
 * Runs a bottom sheet inside a full-screen, see-through dialog window. The constructor builds the
 * rounded background and the full-screen ContainerView. onCreate places containerView at the
 * bottom of that container; if a subclass has not filled containerView by then, it is built from
 * the Builder's title, items and custom view. show() parks the content off-screen and slides it to
 * rest after the first layout. ContainerView turns downward drags past the touch slop into
 * translationY and, on release, either dismisses or springs back. dismiss() is guarded by the
 * shared dismissed flag, runs the listeners, slides the content out, and only then closes the
 * dialog.
 */
package org.melriria.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.UserConfig;

/**
 * A dialog whose content ({@link #containerView}) slides up from the bottom of the screen. It
 * closes by a tap outside the content, by dragging the content down, by back, or by
 * {@link #dismiss()}, sliding down again. Subclasses put their views into {@link #containerView}
 * in their constructor; the {@link Builder} makes a sheet with a title and items, or with a view.
 */
public class BottomSheet extends Dialog {

    /**
     * Painted on the full-screen container when dimming is on; onCreate clears the window's own
     * dim flag, so this colour is the only dimming.
     */
    private static final int DIM_COLOR = 0x51000000;

    /**
     * Must be set before onCreate runs, that is before the first show, or the Builder-made content
     * takes its place. It sits at the bottom of container with WRAP_CONTENT height and is moved
     * only through translationY.
     */
    protected ViewGroup containerView;
    /** The sheet's rounded background; its colour is set by {@link #setBackgroundColor}. */
    protected Drawable shadowDrawable;
    /**
     * Applied on both the left and the right of the Builder-made content; it is 0 unless a
     * subclass sets it.
     */
    protected int backgroundPaddingLeft;
    /**
     * Added to the 8dp top padding of the Builder-made content.
     */
    protected int backgroundPaddingTop;
    /**
     * Read once at construction, so a later change of UserConfig.selectedAccount does not reach an
     * existing sheet.
     */
    protected int currentAccount = UserConfig.selectedAccount;
    /**
     * When non-null, every colour looked up through getThemedColor comes from it instead of the
     * default palette.
     */
    protected Theme.ResourcesProvider resourcesProvider;
    /** Whether the area behind the navigation bar is painted in the sheet's colour. */
    public boolean drawNavigationBar = true;

    /**
     * Created in the constructor rather than in onCreate, so setDimBehind and
     * setApplyBottomPadding can reach it before the dialog is first shown.
     */
    private final ContainerView container;
    /**
     * When false, onCreate adds FLAG_ALT_FOCUSABLE_IM, so the window acts as if it needs no soft
     * input method.
     */
    private final boolean focusable;
    private boolean dimBehind = true;
    private boolean applyBottomPadding = true;
    private boolean canDismissWithSwipe = true;
    private boolean allowNestedScroll;
    private boolean cancelOnTouchOutside = true;
    /**
     * Set as dismiss() starts and cleared by show(). It makes repeated dismiss calls no-ops,
     * cancels a pending open animation, and makes the container ignore touches while the content
     * slides out.
     */
    private boolean dismissed;
    /**
     * Kept so that ContainerView can paint the navigation bar strip in the same colour as the
     * sheet.
     */
    private int backgroundColor;
    /**
     * Null until the first insets reach the container, and getBottomInset gives 0 until then.
     */
    private WindowInsets lastInsets;
    private DialogInterface.OnDismissListener onHideListener;
    /**
     * Runs before onHideListener, and both run before the slide-out starts.
     */
    private DialogInterface.OnDismissListener onPreDismissListener;

    /**
     * These Builder fields are read only by createDefaultContent, so changing them after onCreate
     * has no effect.
     */
    private View customView;
    private CharSequence title;
    private boolean titleMultipleLines;
    private CharSequence[] items;
    private DialogInterface.OnClickListener itemsListener;

    public BottomSheet(Context context, boolean needFocus) {
        this(context, needFocus, null);
    }

    /**
     * The translucent, title-less theme leaves the window see-through, so the container draws its
     * own dim. The white base under a MULTIPLY filter shows exactly the colour later passed to
     * setBackgroundColor.
     */
    public BottomSheet(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.focusable = needFocus;
        this.resourcesProvider = resourcesProvider;
        GradientDrawable background = new GradientDrawable();
        float radius = AndroidUtilities.dp(12);
        // The radii go in pairs from top-left clockwise, so only the two top corners are rounded
        // by 12dp.
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        background.setColor(Color.WHITE);
        shadowDrawable = background;
        // containerView is still null here, so this call only stores the colour and sets the
        // filter.
        setBackgroundColor(getThemedColor(Theme.key_dialogBackground));
        container = new ContainerView(context);
    }

    protected int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /** Colours the sheet's background. */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // MULTIPLY over the white base leaves the chosen colour unchanged; for example, 0xff222222
        // over white shows 0xff222222.
        shadowDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        if (containerView != null) {
            containerView.invalidate();
        }
    }

    /** Darkens the screen behind the sheet (default true). */
    public void setDimBehind(boolean value) {
        dimBehind = value;
        container.setBackgroundColor(value ? DIM_COLOR : Color.TRANSPARENT);
    }

    /** Whether the sheet stays above the navigation bar (default true). */
    public void setApplyBottomPadding(boolean value) {
        applyBottomPadding = value;
        // Requests a new layout so that ContainerView.onMeasure recomputes the bottom margin of
        // containerView.
        container.requestLayout();
    }

    public void setCanDismissWithSwipe(boolean value) {
        canDismissWithSwipe = value;
    }

    /**
     * Checked on every move, so a subclass may override it to allow or refuse a drag gesture by
     * gesture.
     */
    protected boolean canDismissWithSwipe() {
        return canDismissWithSwipe;
    }

    /** When allowed, a drag on a list that can still scroll up scrolls the list, not the sheet. */
    public void setAllowNestedScroll(boolean value) {
        allowNestedScroll = value;
    }

    /** Lets a subclass take touches on the screen first; return true to consume one. */
    protected boolean onContainerTouchEvent(MotionEvent event) {
        // Called for every event in both onInterceptTouchEvent and onTouchEvent before the sheet's
        // own handling; returning true skips dragging and the tap-outside dismissal.
        return false;
    }

    /** Called when the sheet starts to hide (before it is dismissed). */
    public void setOnHideListener(DialogInterface.OnDismissListener listener) {
        onHideListener = listener;
    }

    /** Height of the navigation bar below the sheet, 0 when there is none. */
    public int getBottomInset() {
        return lastInsets != null ? lastInsets.getSystemWindowInsetBottom() : 0;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /** Called when the sheet has finished sliding in. */
    public void onOpenAnimationEnd() {
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        cancelOnTouchOutside = cancel;
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        cancelOnTouchOutside = flag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A full-screen window lets the container cover the whole screen and see taps above the
        // content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (!focusable) {
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        // ADJUST_RESIZE shrinks the window while the keyboard is up, so the bottom-anchored
        // content rises above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (containerView == null) {
            containerView = createDefaultContent();
        }
        container.setBackgroundColor(dimBehind ? DIM_COLOR : Color.TRANSPARENT);
        // The FrameLayout.LayoutParams type matters, because ContainerView.onMeasure sets
        // bottomMargin only on params of that type.
        container.addView(containerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The content of a sheet made by the {@link Builder}: its view, or its title and items. */
    private ViewGroup createDefaultContent() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(shadowDrawable);
        // With both background paddings at 0, this gives 8dp at the top and 8dp at the bottom, and
        // no side padding.
        layout.setPadding(backgroundPaddingLeft, backgroundPaddingTop + AndroidUtilities.dp(8), backgroundPaddingLeft, AndroidUtilities.dp(8));
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            titleView.setTextColor(getThemedColor(Theme.key_dialogTextGray2));
            if (!titleMultipleLines) {
                titleView.setSingleLine(true);
                titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }
            titleView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
            layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // A final copy of i is needed for the lambda; the index it reports is the item's
                // position in the items array.
                final int which = i;
                TextView itemView = new TextView(context);
                itemView.setText(items[i]);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                itemView.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
                itemView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                itemView.setMinHeight(AndroidUtilities.dp(48));
                itemView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
                itemView.setBackground(Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), 0, 0));
                // The listener runs before dismiss() and receives the sheet as the
                // DialogInterface; with a null listener, a tap still closes the sheet.
                itemView.setOnClickListener(v -> {
                    if (itemsListener != null) {
                        itemsListener.onClick(BottomSheet.this, which);
                    }
                    dismiss();
                });
                layout.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        if (customView != null) {
            // A view can have only one parent and addView throws if it already has one, so the
            // view is detached first.
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            layout.addView(customView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return layout;
    }

    @Override
    public void show() {
        // Cleared so a sheet shown again can animate in and be dismissed again.
        dismissed = false;
        super.show();
        if (containerView == null) {
            return;
        }
        // Parks the content below the screen before the first frame. When the display size is not
        // known yet, 1000dp is used instead.
        containerView.setTranslationY(AndroidUtilities.displaySize.y > 0 ? AndroidUtilities.displaySize.y : AndroidUtilities.dp(1000));
        // The posted step runs after layout, so the measured height is real. A 600px-tall content
        // starts at translation 600 and slides to 0 in 250ms.
        containerView.post(() -> {
            // Skips the opening if dismiss() was called between show() and this posted step.
            if (dismissed) {
                return;
            }
            containerView.setTranslationY(containerView.getMeasuredHeight());
            containerView.animate().translationY(0).setDuration(250).withEndAction(this::onOpenAnimationEnd).start();
        });
    }

    @Override
    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (onPreDismissListener != null) {
            onPreDismissListener.onDismiss(this);
        }
        if (onHideListener != null) {
            onHideListener.onDismiss(this);
        }
        // With no content or no visible window there is nothing to slide out, so the dialog closes
        // at once.
        if (containerView == null || !isShowing()) {
            dismissInternal();
            return;
        }
        // Stops a running open or spring-back animation so the slide-out starts from the current
        // position. A 600px-tall content ends 600px plus 10dp down.
        containerView.animate().cancel();
        containerView.animate().translationY(containerView.getMeasuredHeight() + AndroidUtilities.dp(10))
                .setDuration(180).withEndAction(this::dismissInternal).start();
    }

    private void dismissInternal() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // The window was already taken away with its activity.
        }
    }

    /** The full-screen layer of the sheet: it dims, places the sheet above the navigation bar and follows drags. */
    private class ContainerView extends FrameLayout {

        /**
         * Paints the strip under the sheet in backgroundColor; its colour is set again on every
         * draw.
         */
        private final Paint navigationBarPaint = new Paint();
        /**
         * A downward move must exceed this many pixels before it counts as a drag.
         */
        private final int touchSlop;
        /**
         * Reset to the current y when a drag starts, so the translation begins at 0 and does not
         * jump by the slop.
         */
        private float startY;
        private boolean dragging;
        /**
         * Only gestures whose down landed on the content can drag it.
         */
        private boolean touchInSheet;

        ContainerView(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            // Needed so onDraw runs and paints the navigation bar strip.
            setWillNotDraw(false);
            // Stores the insets and requests a layout, so onMeasure and onDraw use the new bottom
            // inset; the insets are passed on unconsumed.
            setOnApplyWindowInsetsListener((v, insets) -> {
                lastInsets = insets;
                requestLayout();
                return insets;
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // With a 48px inset and applyBottomPadding on, the margin is 48, so the content ends
            // 48px above the screen bottom and the strip fills the gap.
            if (containerView != null && containerView.getLayoutParams() instanceof LayoutParams) {
                ((LayoutParams) containerView.getLayoutParams()).bottomMargin = applyBottomPadding ? getBottomInset() : 0;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // onDraw runs before the children are drawn, so the content covers the strip wherever
            // the two overlap.
            int inset = getBottomInset();
            if (drawNavigationBar && inset > 0) {
                navigationBarPaint.setColor(backgroundColor);
                canvas.drawRect(0, getMeasuredHeight() - inset, getMeasuredWidth(), getMeasuredHeight(), navigationBarPaint);
            }
        }

        private boolean isInSheet(MotionEvent event) {
            // Compares against the visual top (layout top plus translation), so the area above
            // moved content counts as outside. There is no bottom check, so the strip below the
            // content counts as inside.
            return containerView != null && event.getY() >= containerView.getTop() + containerView.getTranslationY()
                    && event.getX() >= containerView.getLeft() && event.getX() <= containerView.getRight();
        }

        /**
         * Depth-first over the views under (x, y), last child first, converting the point into
         * each child's space. Returns true if any such view can still scroll toward its top.
         */
        private boolean canScrollUp(View view, float x, float y) {
            if (view.canScrollVertically(-1)) {
                return true;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = group.getChildAt(i);
                    if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                            && y >= child.getTop() + child.getTranslationY() && y < child.getBottom() + child.getTranslationY()
                            && canScrollUp(child, x - child.getLeft(), y - child.getTop() - child.getTranslationY())) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (dismissed) {
                return false;
            }
            if (onContainerTouchEvent(event)) {
                return true;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                startY = event.getY();
                dragging = false;
                touchInSheet = isInSheet(event);
            } else if (action == MotionEvent.ACTION_MOVE && touchInSheet && canDismissWithSwipe()) {
                float dy = event.getY() - startY;
                // Only downward movement counts. With a touch slop of 16px, a move from y=500 to
                // y=520 gives dy=20 and starts the drag.
                if (dy > touchSlop) {
                    boolean nestedScroll = allowNestedScroll && canScrollUp(containerView,
                            event.getX() - containerView.getLeft(), event.getY() - containerView.getTop() - containerView.getTranslationY());
                    if (!nestedScroll) {
                        dragging = true;
                        startY = event.getY();
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (dismissed) {
                return false;
            }
            if (onContainerTouchEvent(event)) {
                return true;
            }
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                startY = event.getY();
                touchInSheet = isInSheet(event);
                // A down outside the content dismisses at once if allowed; true is returned either
                // way to keep the gesture.
                if (!touchInSheet && cancelOnTouchOutside) {
                    dismiss();
                }
                return true;
            }
            if (!dragging) {
                // Here no nested-scroll check is made, since no child claimed this gesture.
                if (action == MotionEvent.ACTION_MOVE && touchInSheet && canDismissWithSwipe() && event.getY() - startY > touchSlop) {
                    dragging = true;
                    startY = event.getY();
                }
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE) {
                // Clamped at 0 so the content can never be pulled above its resting place.
                containerView.setTranslationY(Math.max(0, event.getY() - startY));
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                // For a 600px-tall content the limit is 200: a release at 250 dismisses, while a
                // release at 150 springs back in 150ms.
                if (containerView.getTranslationY() > containerView.getMeasuredHeight() / 3f) {
                    dismiss();
                } else {
                    containerView.animate().translationY(0).setDuration(150).start();
                }
            }
            return true;
        }
    }

    /** Makes a sheet with a title and a list of items, or with a view of the caller's. */
    public static class Builder {

        /**
         * Created in the constructor and returned as-is. The setters write fields that only
         * createDefaultContent reads, so they count only before the first show.
         */
        private final BottomSheet bottomSheet;

        public Builder(Context context, boolean needFocus, Theme.ResourcesProvider resourcesProvider) {
            bottomSheet = new BottomSheet(context, needFocus, resourcesProvider);
        }

        /** A sheet in the given background colour. */
        public Builder(Context context, int backgroundColor) {
            // Not focusable, and with no ResourcesProvider, so other colours come from the default
            // palette.
            bottomSheet = new BottomSheet(context, false);
            bottomSheet.setBackgroundColor(backgroundColor);
        }

        public Builder setTitle(CharSequence title) {
            bottomSheet.title = title;
            return this;
        }

        public Builder setTitleMultipleLines(boolean value) {
            bottomSheet.titleMultipleLines = value;
            return this;
        }

        /** Rows of text; a tap on one reports its index to the listener and closes the sheet. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            bottomSheet.items = items;
            bottomSheet.itemsListener = listener;
            return this;
        }

        public Builder setCustomView(View view) {
            bottomSheet.customView = view;
            return this;
        }

        public Builder setDimBehind(boolean value) {
            bottomSheet.setDimBehind(value);
            return this;
        }

        /** Called first when the sheet is being dismissed. */
        public Builder setOnPreDismissListener(DialogInterface.OnDismissListener listener) {
            bottomSheet.onPreDismissListener = listener;
            return this;
        }

        /**
         * Returns the same instance on every call, without showing it.
         */
        public BottomSheet create() {
            return bottomSheet;
        }

        public BottomSheet show() {
            bottomSheet.show();
            return bottomSheet;
        }
    }
}
