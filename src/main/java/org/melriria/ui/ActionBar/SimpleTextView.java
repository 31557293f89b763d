/*
 * Draws one line of text with a StaticLayout that it builds and caches itself. onMeasure shrinks
 * the width to fit the available space, ellipsizes the end, and keeps the layout. onDraw places
 * that line inside the padded area by gravity. Setters that change text metrics drop the cached
 * layout and request a new measure; colour and gravity changes only redraw.
 */
package org.melriria.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;

/** A light view that draws one line of text, cut with an ellipsis when it does not fit. */
public class SimpleTextView extends View {

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence text = "";
    private int gravity = Gravity.LEFT | Gravity.TOP;
    /**
     * Null after any metric change; it is rebuilt in onMeasure, or in onDraw from the current
     * width if drawing comes first.
     */
    private Layout layout;

    public SimpleTextView(Context context) {
        super(context);
        textPaint.setTextSize(AndroidUtilities.dp(14));
    }

    public TextPaint getPaint() {
        return textPaint;
    }

    public void setText(CharSequence value) {
        // Null becomes an empty string, so measureText and ellipsize always get a CharSequence.
        text = value == null ? "" : value;
        layout = null;
        requestLayout();
        invalidate();
    }

    /** The text size in dp. */
    public void setTextSize(int size) {
        textPaint.setTextSize(AndroidUtilities.dp(size));
        layout = null;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * A typeface changes glyph widths, so the cached layout is dropped and the view measured
     * again.
     */
    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        layout = null;
        requestLayout();
        invalidate();
    }

    /**
     * Gravity affects only where onDraw places the line, so no new layout is needed.
     */
    public void setGravity(int value) {
        gravity = value;
        invalidate();
    }

    private Layout makeLayout(int width) {
        CharSequence shown = TextUtils.ellipsize(text, textPaint, Math.max(0, width), TextUtils.TruncateAt.END);
        // StaticLayout needs a positive width, so the width is raised to at least 1.
        return StaticLayout.Builder.obtain(shown, 0, shown.length(), textPaint, Math.max(1, width))
                .setMaxLines(1)
                .build();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int textWidth = (int) Math.ceil(textPaint.measureText(text, 0, text.length()));
        // Text 120px wide in 100px of space gets width 100 and an ellipsis; 80px text keeps width
        // 80. An UNSPECIFIED spec always takes the full text width.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? textWidth : Math.min(textWidth, Math.max(0, available));
        layout = makeLayout(width);
        int height = layout.getHeight() + getPaddingTop() + getPaddingBottom();
        // An EXACTLY spec takes the given size, so the line may be narrower than the view; onDraw
        // then applies gravity.
        int measuredWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : width + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(measuredWidth, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layout == null) {
            layout = makeLayout(getWidth() - getPaddingLeft() - getPaddingRight());
        }
        float lineWidth = layout.getLineWidth(0);
        int inner = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft();
        // getAbsoluteGravity turns START and END into LEFT and RIGHT for the layout direction.
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.RIGHT) {
            // With 200px of inner width and a 120px line, RIGHT adds 80 to x and CENTER_HORIZONTAL
            // adds 40.
            x += inner - lineWidth;
        } else if (horizontal == Gravity.CENTER_HORIZONTAL) {
            x += (inner - lineWidth) / 2f;
        }
        float y = getPaddingTop();
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (vertical == Gravity.CENTER_VERTICAL) {
            y += (innerHeight - layout.getHeight()) / 2f;
        } else if (vertical == Gravity.BOTTOM) {
            y += innerHeight - layout.getHeight();
        }
        canvas.save();
        // Subtracting getLineLeft cancels any offset the layout adds itself, so x marks the left
        // edge of the drawn line.
        canvas.translate(x - layout.getLineLeft(0), y);
        layout.draw(canvas);
        canvas.restore();
    }
}
