/*
 * Lays out small title chips in rows filled from the right edge leftwards, and animates their
 * entrance and a background colour change. Children are positioned in onMeasure by setting
 * translationX and translationY, while onLayout puts every child at the origin, so the
 * translations alone decide where each chip shows and can be animated without a new layout. Two
 * chip types exist: SpanView, a rounded rectangle with one ellipsized line of text whose
 * background blends between two colours, and BottomSheetSpanView, a text row with an optional
 * coloured bar. Adding a SpanView clears the animation flag so the next measure repositions all
 * chips.
 */
package ir.jallavan.vod.ui.customViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import app.rbmain.a.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.Components.ViewHelper;

public class SpansContainer extends ViewGroup {

    private Context context;
    /**
     * Animators played together when currentAnimation is started from onMeasure.
     */
    private ArrayList<Animator> animators = new ArrayList<>();
    private AnimatorSet currentAnimation;
    /**
     * True once onMeasure has started currentAnimation; while true, onMeasure leaves translations
     * and containerHeight untouched so a running animation is not overwritten.
     */
    private boolean animationStarted;
    /**
     * Guards startInitAnimations so the entrance animation runs once per container.
     */
    private boolean initAnimationStarted;

    /**
     * SpanViews keyed by uid; its size is what maxCount limits, and bottom-sheet spans are never
     * stored here.
     */
    private HashMap<String, SpanView> selectedContacts = new HashMap<>();

    /**
     * Most SpanViews createSpan accepts; zero removes the limit.
     */
    private int maxCount = 20;
    /**
     * Height from the last onMeasure that ran with no started animation; reused unchanged while
     * one is running.
     */
    public int containerHeight;

    /**
     * Extra width reserved per row, indexed by row number; by default only the first row keeps
     * 64dp free, and rows past the array end reserve nothing.
     */
    private int[] lineOffset = new int[]{AndroidUtilities.dp(64)};

    public SpansContainer(Context context) {
        super(context);
        this.context = context;
        // ViewGroups skip onDraw by default; this turns drawing back on for the container.
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int maxWidth = width - AndroidUtilities.dp(8);
        int currentLineWidth = 0;
        int y = AndroidUtilities.dp(8);
        int x = AndroidUtilities.dp(8);
        int itemsOnLine = 0;
        // line width ignoring the line offsets
        int allCurrentLineWidth = 0;
        // Children are visited from last added to first, so the newest chip sits at the right edge
        // of the first row and older ones follow to its left and on later rows.
        for (int a = count - 1; a >= 0; a--) {
            View child = getChildAt(a);
            // Only the two chip types are measured and moved here; any other child keeps its
            // previous measurement and position.
            if (child instanceof SpanView || child instanceof BottomSheetSpanView) {
                // A chip may be as wide as the container and is offered exactly 32dp of height;
                // SpanView ignores this and measures itself 24dp high.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(32), MeasureSpec.EXACTLY));
                // A chip wraps when the row's used width plus its own width plus the row's
                // reserved offset passes the width minus 8dp. Example at 1px per dp and width 360:
                // a first chip of 100 fits since 0+100+64 ≤ 352; a second of 200 gives 108+200+64
                // = 372 > 352, so it starts row 1.
                if (currentLineWidth + child.getMeasuredWidth() + (itemsOnLine < lineOffset.length ? lineOffset[itemsOnLine] : 0) > maxWidth) {
                    // The row step is the wrapping chip's height plus an 8dp gap for a SpanView
                    // and no gap for a bottom-sheet span.
                    if (child instanceof BottomSheetSpanView) {
                        y += child.getMeasuredHeight() + AndroidUtilities.dp(0);
                    } else {
                        y += child.getMeasuredHeight() + AndroidUtilities.dp(8);
                    }

                    currentLineWidth = 0;
                    // itemsOnLine grows by one per wrap, so it is the row index used to pick the
                    // lineOffset entry.
                    itemsOnLine++;
                }

                // Second tally that ignores line offsets. x grows by one row per wrap; the height
                // comes from y, the rows the children are placed on.
                if (allCurrentLineWidth + child.getMeasuredWidth() > maxWidth) {
                    x += child.getMeasuredHeight() + AndroidUtilities.dp(8);
                    allCurrentLineWidth = 0;
                }

                // The left edge is counted back from the right edge: width 360, an empty row and a
                // chip 100 wide give 360-8-100 = 252; a following chip 80 wide gets 360-(8+108)-80
                // = 164.
                int left = width - (AndroidUtilities.dp(8) + currentLineWidth) - child.getMeasuredWidth();
                if (!animationStarted) {
                    child.setTranslationX(left);
                    child.setTranslationY(y);
                }
                // Each chip advances the row by its width plus an 8dp gap.
                currentLineWidth += child.getMeasuredWidth() + AndroidUtilities.dp(8);
                allCurrentLineWidth += child.getMeasuredWidth() + AndroidUtilities.dp(8);
            }
        }
        // Height is the last row's top plus 24dp; if an animation set is pending it is started now
        // and marked started, so later measures keep the current positions and height.
        if (!animationStarted) {
            if (currentAnimation != null) {
                containerHeight = y + AndroidUtilities.dp(24);
                currentAnimation.playTogether(animators);
                currentAnimation.start();
                animationStarted = true;
            } else {
                containerHeight = y + AndroidUtilities.dp(24);
            }
        }
        // Width is the spec's size whatever its mode.
        setMeasuredDimension(width, containerHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int a = 0; a < count; a++) {
            View child = getChildAt(a);
            // Each child sits at the origin at its measured size; its visible place comes only
            // from the translations set in onMeasure.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    /**
     * Chip with one line of text on a rounded background whose colour moves between two colours as
     * progress goes from 0 to 1, stepped frame by frame in onDraw.
     */
    public class SpanView extends View {

        private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String uid;
        private RectF rect = new RectF();
        private long lastUpdateTime;
        private StaticLayout nameLayout;
        private float textX;
        private int textWidth;
        private float progress;
        private boolean deleting;

        /**
         * Channel pairs for the blend: even slots hold colorTo and odd slots colorFrom, in the
         * order red, green, blue, alpha.
         */
        private int[] colors = new int[8];

        public SpanView(Context context, String userId, String title) {
            super(context);
            setWillNotDraw(false);

            uid = userId;

            textPaint.setTextSize(AndroidUtilities.dp(12));
            textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.iran_yekan));
            int width;
            if (AndroidUtilities.isTablet()) {
                width = AndroidUtilities.dp(366) / 2;
            } else {
                // Text is cut to half the space left after 164dp on the shorter screen side, e.g.
                // (360-164)/2 = 98dp on a 360dp phone; tablets use 366dp/2.
                width = (Math.min(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y) - AndroidUtilities.dp(164)) / 2;
            }
            String nameString = title != null ? title : "";
            // Newlines become spaces so the title stays on one line.
            nameString = nameString.replace('\n', ' ');
            CharSequence nameStringFinal = TextUtils.ellipsize(nameString, textPaint, width, TextUtils.TruncateAt.END);
            nameLayout = new StaticLayout(nameStringFinal, textPaint, 1000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            if (nameLayout.getLineCount() > 0) {
                textWidth = (int) Math.ceil(nameLayout.getLineWidth(0));
                textX = -nameLayout.getLineLeft(0);
            }


            updateColors();
        }

        public void updateColors() {
            int color = Color.parseColor("#212121");
            // The default uses one colour for both ends, so progress leaves the background
            // unchanged.
            updateColors(color, Color.parseColor("#212121"), Color.parseColor("#5CFFFFFF"));
        }

        public void updateColors(int colorFrom, int colorTo, int textColor) {
            colors[0] = Color.red(colorTo);
            colors[1] = Color.red(colorFrom);
            colors[2] = Color.green(colorTo);
            colors[3] = Color.green(colorFrom);
            colors[4] = Color.blue(colorTo);
            colors[5] = Color.blue(colorFrom);
            colors[6] = Color.alpha(colorTo);
            colors[7] = Color.alpha(colorFrom);

            textPaint.setColor(textColor);
            // backPaint starts at colorTo, the colour shown at progress 0.
            backPaint.setColor(colorTo);
        }

        public void startDeleteAnimation() {
            // Repeated calls do nothing; resetting lastUpdateTime makes the first frame step count
            // from this call.
            if (deleting) {
                return;
            }
            deleting = true;
            lastUpdateTime = System.currentTimeMillis();
            invalidate();
        }

        public String getUid() {
            return uid;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is the text plus 8dp padding on each side; height is 24dp whatever the parent
            // asks.
            setMeasuredDimension(AndroidUtilities.dp(16) + textWidth, AndroidUtilities.dp(24));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // progress moves only until it reaches its target: 1 while deleting, 0 otherwise.
            if (deleting && progress != 1.0f || !deleting && progress != 0.0f) {
                long newTime = System.currentTimeMillis();
                long dt = newTime - lastUpdateTime;
                lastUpdateTime = newTime;
                // Each step is capped at 17ms, also when the clock went backwards, so a stalled
                // frame cannot jump the blend; a full 120ms change therefore needs at least 8
                // frames, as 7 steps of 17ms reach only 119.
                if (dt < 0 || dt > 17) {
                    dt = 17;
                }
                if (deleting) {
                    progress += dt / 120.0f;
                    if (progress >= 1.0f) {
                        progress = 1.0f;
                    }
                } else {
                    progress -= dt / 120.0f;
                    if (progress < 0.0f) {
                        progress = 0.0f;
                    }
                }

                // Invalidating keeps frames coming until the target is reached.
                invalidate();
            }

            canvas.save();
            rect.set(0, 0, getMeasuredWidth(), AndroidUtilities.dp(24));
            // Each channel runs linearly from colorTo at progress 0 to colorFrom at 1; a red going
            // from 0 to 200 gives 100 at progress 0.5.
            backPaint.setColor(Color.argb(colors[6] + (int) ((colors[7] - colors[6]) * progress), colors[0] + (int) ((colors[1] - colors[0]) * progress), colors[2] + (int) ((colors[3] - colors[2]) * progress), colors[4] + (int) ((colors[5] - colors[4]) * progress)));
            canvas.drawRoundRect(rect, AndroidUtilities.dp(16), AndroidUtilities.dp(16), backPaint);
            // Text is drawn 8dp from the left edge and 4dp from the top.
            canvas.translate(textX + AndroidUtilities.dp(8), AndroidUtilities.dp(4));
            nameLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Adds a chip whose background stays backgroundColor, since both ends of its blend are the
     * same; nothing is added once the limit is reached.
     */
    public void addToSpans(String userId, String title, int backgroundColor, int key_groupcreate_spanText) {
        SpanView span = createSpan(userId, title);
        if (span == null) {
            return;
        }

        span.updateColors(backgroundColor, backgroundColor, key_groupcreate_spanText);

    }

    public void addToBottomSheetSpans(String title, Boolean isBottomItem) {
        createBottomSheetSpan(title, isBottomItem);

    }

    /**
     * Adds a chip with the default colours and at once starts its progress towards 1.
     */
    public void addToSpans(String userId, String title) {
        SpanView span = createSpan(userId, title);
        if (span == null) {
            return;
        }

        span.startDeleteAnimation();

    }

    private SpanView createSpan(String userId, String title) {
        // The limit counts map entries; a uid already present overwrites its entry, so a repeated
        // uid adds a view without raising the count.
        if (maxCount != 0 && selectedContacts.size() == maxCount) {
            return null;
        }
        SpanView span = new SpanView(context, userId, title);

        addSpan(span);
        return span;
    }

    private BottomSheetSpanView createBottomSheetSpan(String title, Boolean isBottomItem) {
        BottomSheetSpanView span = new BottomSheetSpanView(context, title, isBottomItem);

        addBottomSheetSpan(span);

        return span;
    }

    private void addSpan(SpanView span) {
        selectedContacts.put(span.getUid(), span);

        // Jumping the running set to its end values before cancelling, then clearing
        // animationStarted, lets the next measure place every chip afresh, the new one included.
        if (currentAnimation != null) {
            animationStarted = false;
            currentAnimation.setupEndValues();
            currentAnimation.cancel();
        }
        animationStarted = false;
        addView(span);
    }

    private void addBottomSheetSpan(BottomSheetSpanView span) {

        // Bottom-sheet spans skip the map, the limit and the animation reset.
        addView(span);
    }

    /**
     * Row holding an optional thin coloured bar and a centred title; isBottomItem is unboxed, so
     * it must be non-null, and true hides the bar.
     */
    public class BottomSheetSpanView extends FrameLayout {


        public BottomSheetSpanView(Context context, String title, Boolean isBottomItem) {

            super(context);

            View v = new View(context);
            v.setBackgroundColor(Color.parseColor("#e50913"));
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.HORIZONTAL);

            TextView textView = ViewHelper.createTextView(context, 12, Color.parseColor("#8E8E8E"), false);
            textView.setTypeface(ResourcesCompat.getFont(context, R.font.iran_yekan));
            textView.setGravity(Gravity.CENTER);
            textView.setText(title);

            // The bar, when present, is added before the text so it sits on the text's left.
            if (!isBottomItem)
                container.addView(v, ir.jallavan.common.utils.LayoutHelper.createLinear(AndroidUtilities.dp(0.2f), AndroidUtilities.dp(4),
                        Gravity.CENTER_VERTICAL, AndroidUtilities.dp(0), AndroidUtilities.dp(1), AndroidUtilities.dp(2), AndroidUtilities.dp(1)));
            container.addView(textView, ir.jallavan.common.utils.LayoutHelper.createLinear(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            addView(container);


        }
    }


    public void startInitAnimations() {
        if (initAnimationStarted) {
            return;
        }
        initAnimationStarted = true;
        // A container animation still running is jumped to its end and cancelled before the chips
        // are hidden.
        if (currentAnimation != null) {
            animationStarted = false;
            currentAnimation.setupEndValues();
            currentAnimation.cancel();
        }
        animationStarted = false;
        for (int a = getChildCount() - 1; a >= 0; a--) {
            View child = getChildAt(a);
            // Every child is hidden at once so none shows before its own entrance starts.
            child.setAlpha(0.0f);
        }
        // After 150ms each child scales up from 0.01 and fades in over 350ms, staggered by 100ms
        // from the last child: with three children, child 2 starts at once, child 1 after 100ms
        // and child 0 after 200ms.
        AndroidUtilities.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Animator> animators = new ArrayList<>();
                for (int a = getChildCount() - 1; a >= 0; a--) {
                    View child = getChildAt(a);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setDuration(350);
                    // The list is cleared before each child so every set gets only that child's
                    // three animators.
                    animators.clear();
                    animators.add(ObjectAnimator.ofFloat(child, "scaleX", 0.01f, 1.0f));
                    animators.add(ObjectAnimator.ofFloat(child, "scaleY", 0.01f, 1.0f));
                    animators.add(ObjectAnimator.ofFloat(child, "alpha", 0.0f, 1.0f));
                    animatorSet.playTogether(animators);
                    animatorSet.setStartDelay((getChildCount() - 1 - a) * 100L);
                    animatorSet.start();
                }
            }
        }, 150);
    }

    public void setLineOffset(int lineOffset[]) {
        // The array is kept by reference and a new layout is requested so rows are recomputed; an
        // empty array reserves nothing on any row.
        this.lineOffset = lineOffset;
        requestLayout();
    }

}
