package org.melriria.ui.Components;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;

/**
 * Draws a round check box inside given bounds for a parent view: a filled circle with a check
 * mark that grows in when checked. Colours are theme keys; a negative value is taken as a
 * colour itself (e.g. Color.WHITE), since theme keys are never negative.
 */
public class CheckBoxBase {

    private final View parent;
    private final Theme.ResourcesProvider resourcesProvider;
    private final int sizeDp;
    private final Rect bounds = new Rect();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path checkPath = new Path();

    private int backgroundKey = Theme.key_checkbox;
    private int background2Key = Theme.key_checkbox;
    private int checkKey = Theme.key_checkboxCheck;
    private boolean drawUnchecked = true;
    private int backgroundType;
    private boolean checked;
    private float progress;
    private ValueAnimator animator;
    private boolean attached;

    public CheckBoxBase(View parent, int sizeDp, Theme.ResourcesProvider resourcesProvider) {
        this.parent = parent;
        this.sizeDp = sizeDp;
        this.resourcesProvider = resourcesProvider;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(AndroidUtilities.dp(1.5f));
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeWidth(AndroidUtilities.dp(1.9f));
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * background: the fill when checked; background2: the ring around the box; check: the mark.
     */
    public void setColor(int backgroundKey, int background2Key, int checkKey) {
        this.backgroundKey = backgroundKey;
        this.background2Key = background2Key;
        this.checkKey = checkKey;
        parent.invalidate();
    }

    /**
     * Off, an unchecked box draws nothing; on, it shows its ring.
     */
    public void setDrawUnchecked(boolean drawUnchecked) {
        this.drawUnchecked = drawUnchecked;
        parent.invalidate();
    }

    /**
     * 0 draws the box alone; any other type also keeps the ring around a checked box, which
     * separates it from what lies under it.
     */
    public void setBackgroundType(int type) {
        backgroundType = type;
        parent.invalidate();
    }

    public void setBounds(int x, int y, int width, int height) {
        bounds.set(x, y, x + width, y + height);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked, boolean animated) {
        if (this.checked == checked && animator == null) {
            return;
        }
        this.checked = checked;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = checked ? 1f : 0f;
        if (animated && attached) {
            animator = ValueAnimator.ofFloat(progress, target);
            animator.addUpdateListener(a -> {
                progress = (float) a.getAnimatedValue();
                parent.invalidate();
            });
            animator.setDuration(200);
            animator.start();
        } else {
            progress = target;
            parent.invalidate();
        }
    }

    public void onAttachedToWindow() {
        attached = true;
    }

    public void onDetachedFromWindow() {
        attached = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
            progress = checked ? 1f : 0f;
        }
    }

    private int color(int key) {
        return key < 0 ? key : Theme.getColor(key, resourcesProvider);
    }

    public void draw(Canvas canvas) {
        float size = bounds.isEmpty() ? AndroidUtilities.dp(sizeDp) : Math.min(bounds.width(), bounds.height());
        float cx = bounds.isEmpty() ? size / 2f : bounds.exactCenterX();
        float cy = bounds.isEmpty() ? size / 2f : bounds.exactCenterY();
        float radius = size / 2f - ringPaint.getStrokeWidth() / 2f;

        if (drawUnchecked || (backgroundType != 0 && progress > 0)) {
            ringPaint.setColor(color(background2Key));
            canvas.drawCircle(cx, cy, radius, ringPaint);
        }
        if (progress <= 0) {
            return;
        }
        fillPaint.setColor(color(backgroundKey));
        float fillRadius = (backgroundType != 0 ? radius - ringPaint.getStrokeWidth() : radius) * progress;
        canvas.drawCircle(cx, cy, fillRadius, fillPaint);

        // The mark is drawn in two strokes scaled to the box: short down-right, long up-right.
        float unit = size / 22f * progress;
        checkPath.reset();
        checkPath.moveTo(cx - 5 * unit, cy);
        checkPath.lineTo(cx - 1.5f * unit, cy + 3.5f * unit);
        checkPath.lineTo(cx + 5.5f * unit, cy - 3.5f * unit);
        checkPaint.setColor(color(checkKey));
        canvas.drawPath(checkPath, checkPaint);
    }
}
