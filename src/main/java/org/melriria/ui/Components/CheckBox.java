/*
 * Draws a round check box from a progress value between 0 and 1. setChecked moves progress to 1 or
 * 0, and onDraw scales the filled circle and the check mark by that value. The move is animated
 * over 200 ms only when asked for and the view is attached.
 */
package org.melriria.ui.Components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import org.melriria.messenger.AndroidUtilities;

/**
 * A round check box drawn with a check drawable: when checked, a circle in the background colour
 * grows in with the check drawable, tinted in the check colour, on top. With the background
 * drawn, an unchecked box shows as a ring in the background colour.
 */
public class CheckBox extends View {

    private final Drawable checkDrawable;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int sizeDp = 22;
    private boolean drawBackground;
    private boolean checked;
    private float progress;
    private ValueAnimator animator;

    public CheckBox(Context context, int checkResId) {
        super(context);
        Drawable drawable = ContextCompat.getDrawable(context, checkResId);
        // mutate() gives this view its own drawable state, so the colour filter from setColor does
        // not tint other drawables loaded from the same resource. If the resource is missing, the
        // drawable is null and only circles are drawn.
        checkDrawable = drawable != null ? drawable.mutate() : null;
        fillPaint.setColor(0xff4cb3ff);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(AndroidUtilities.dp(1.5f));
        ringPaint.setColor(0xff4cb3ff);
    }

    public void setSize(int sizeDp) {
        this.sizeDp = sizeDp;
        invalidate();
    }

    public void setDrawBackground(boolean drawBackground) {
        this.drawBackground = drawBackground;
        invalidate();
    }

    public void setColor(int backgroundColor, int checkColor) {
        fillPaint.setColor(backgroundColor);
        ringPaint.setColor(backgroundColor);
        if (checkDrawable != null) {
            checkDrawable.setColorFilter(new PorterDuffColorFilter(checkColor, PorterDuff.Mode.SRC_IN));
        }
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked, boolean animated) {
        // Returns early only when the state already matches and no animation is running. A running
        // animator may have left progress between values, so the call goes on and settles it.
        if (this.checked == checked && animator == null) {
            return;
        }
        this.checked = checked;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = checked ? 1f : 0f;
        if (animated && isAttachedToWindow()) {
            animator = ValueAnimator.ofFloat(progress, target);
            animator.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.setDuration(200);
            animator.start();
        } else {
            progress = target;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The box is the set size in dp, shrunk to the view's smaller side. For example, 22 dp at
        // density 2 is 44 px, so a 60x40 view draws a 40 px box.
        float size = Math.min(AndroidUtilities.dp(sizeDp), Math.min(getMeasuredWidth(), getMeasuredHeight()));
        float cx = getMeasuredWidth() / 2f;
        float cy = getMeasuredHeight() / 2f;
        float radius = size / 2f;
        if (drawBackground && progress < 1f) {
            // The ring is inset by half its stroke so the stroke stays inside the radius. It is
            // skipped at full progress, where the filled circle covers it.
            canvas.drawCircle(cx, cy, radius - ringPaint.getStrokeWidth() / 2f, ringPaint);
        }
        if (progress <= 0f) {
            return;
        }
        canvas.drawCircle(cx, cy, radius * progress, fillPaint);
        if (checkDrawable != null) {
            // The mark uses its intrinsic size capped at the box, or 60% of the box when it has no
            // intrinsic size. It then shrinks with progress: a 24 px mark at 0.5 becomes 12 px.
            int w = checkDrawable.getIntrinsicWidth() > 0 ? Math.min(checkDrawable.getIntrinsicWidth(), (int) size) : (int) (size * 0.6f);
            int h = checkDrawable.getIntrinsicHeight() > 0 ? Math.min(checkDrawable.getIntrinsicHeight(), (int) size) : (int) (size * 0.6f);
            w = (int) (w * progress);
            h = (int) (h * progress);
            checkDrawable.setBounds((int) (cx - w / 2f), (int) (cy - h / 2f), (int) (cx + w / 2f), (int) (cy + h / 2f));
            checkDrawable.draw(canvas);
        }
    }
}
