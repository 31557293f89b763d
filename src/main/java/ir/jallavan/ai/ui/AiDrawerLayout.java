package ir.jallavan.ai.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.Components.CubicBezierInterpolator;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.SizeNotifierFrameLayout;
import org.melriria.ui.LaunchActivity;

/**
 * The AI screen's root: the chat content fills it, and the session drawer slides in over it from
 * the right edge. While the drawer is open the content is dimmed and a tap on it closes the
 * drawer.
 */
public class AiDrawerLayout extends SizeNotifierFrameLayout {

    private static final int SCRIM_ALPHA = 0x99;

    private LaunchActivity parentActionBarLayout;
    private FrameLayout drawerLayout;
    private RecyclerListView drawerListView;
    private final Paint scrimPaint = new Paint();
    private ValueAnimator drawerAnimator;
    /** 0 when the drawer is closed, 1 when fully open. */
    private float drawerPosition;
    private boolean drawerOpened;

    public AiDrawerLayout(Context context) {
        super(context);
        scrimPaint.setColor(0xff000000);
    }

    /** The activity holding the screen; opening the drawer hides its keyboard. */
    public void setParentActionBarLayout(LaunchActivity layout) {
        parentActionBarLayout = layout;
    }

    /**
     * Adds the drawer over the content. Its width comes from the layout params the caller sets; it
     * starts closed.
     */
    public void setDrawerLayout(FrameLayout layout, RecyclerListView listView) {
        drawerLayout = layout;
        drawerListView = listView;
        addView(drawerLayout);
        setDrawerPosition(0);
    }

    public boolean isDrawerOpened() {
        return drawerOpened;
    }

    /** Opens the drawer; fast shows it at once, otherwise it slides in. */
    public void openDrawer(boolean fast) {
        if (drawerLayout == null) {
            return;
        }
        if (parentActionBarLayout != null) {
            AndroidUtilities.hideKeyboard(parentActionBarLayout.getCurrentFocus());
        }
        drawerOpened = true;
        animateDrawer(1, fast);
    }

    /** Closes the drawer; fast hides it at once, otherwise it slides out. */
    public void closeDrawer(boolean fast) {
        if (drawerLayout == null) {
            return;
        }
        drawerOpened = false;
        // a fling of the session list would otherwise go on (and load pages) while hidden
        drawerListView.stopScroll();
        animateDrawer(0, fast);
    }

    private void animateDrawer(float target, boolean fast) {
        if (drawerAnimator != null) {
            drawerAnimator.cancel();
            drawerAnimator = null;
        }
        if (fast || drawerPosition == target) {
            setDrawerPosition(target);
            return;
        }
        drawerAnimator = ValueAnimator.ofFloat(drawerPosition, target);
        drawerAnimator.addUpdateListener(animation -> setDrawerPosition((float) animation.getAnimatedValue()));
        drawerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (drawerAnimator == animation) {
                    drawerAnimator = null;
                }
            }
        });
        drawerAnimator.setDuration(250);
        drawerAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        drawerAnimator.start();
    }

    private void setDrawerPosition(float position) {
        drawerPosition = position;
        drawerLayout.setTranslationX((1 - position) * drawerLayout.getMeasuredWidth());
        drawerLayout.setVisibility(position > 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (drawerLayout != null) {
            int width = right - left;
            drawerLayout.layout(width - drawerLayout.getMeasuredWidth(), 0, width, drawerLayout.getMeasuredHeight());
            // the translation depends on the drawer's width, known only now
            setDrawerPosition(drawerPosition);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (drawerOpened && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() < drawerLayout.getX()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawerOpened) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() < drawerLayout.getX()) {
                closeDrawer(false);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == drawerLayout && drawerPosition > 0) {
            scrimPaint.setAlpha((int) (SCRIM_ALPHA * drawerPosition));
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), scrimPaint);
        }
        return super.drawChild(canvas, child, drawingTime);
    }
}
