/*
 * Draws text with a typing effect: a ValueAnimator grows the visible prefix of the stored text
 * from zero to full length, and a cursor bar follows the last character. Each step rebuilds a
 * StaticLayout sized to the full text's width. At animation start the full text's height is
 * recorded, so the measured size stays fixed while the prefix grows. Ending, cancelling or
 * detaching leaves the whole text laid out. Callers set the text with setAnimatedText and then
 * call startStreamAnimation.
 */
package ir.jallavan.ai.ui.components;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import org.melriria.messenger.AndroidUtilities;

public class StreamingTextView extends View {
    private CharSequence animatedText;
    private StaticLayout textLayout;
    private ValueAnimator animator;
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int cursorWidth = dp(1.5f);
    /**
     * Height of the full text, recorded at animation start and used by onMeasure while animating.
     */
    private int textHeight;
    private final RectF cursorBound = new RectF();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public StreamingTextView(Context context) {
        super(context);

        cursorPaint.setColor(Color.WHITE);

        setWillNotDraw(false);
    }

    public void setAnimatedText(CharSequence text) {
        // Cancelling first lets the cancel listener lay out the previous text in full before the
        // field is replaced; the new text is not laid out until an animation starts.
        cancelAnimation();
        animatedText = text;
    }

    public void startStreamAnimation() {
        // Null or empty text starts nothing and leaves the current layout as it is.
        if (TextUtils.isEmpty(animatedText)) return;
        textHeight = 0;

        cancelAnimation();

        animator = ValueAnimator.ofInt(0, animatedText.length());
        animator.addUpdateListener(animation -> {
            int currentLength = (int) animation.getAnimatedValue();

            // Out-of-range counts fall back to an empty prefix, so subSequence always gets a valid
            // end.
            if (currentLength < 0 || currentLength > animatedText.length()) {
                currentLength = 0;
            }

            //Show only part of text
            setText(animatedText.subSequence(0, currentLength));
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                setText(animatedText);
                animator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setText(animatedText);
                animator = null;
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Lays out the full text without a relayout just to read its height, then switches
                // to an empty layout so typing begins from nothing.
                setText(animatedText, true);

                textHeight = textLayout.getHeight();

                setText(null, true);
            }
        });

        // 70 ms per character: a 20-character text takes 1400 ms, and the accelerate interpolator
        // makes characters appear slowly at first and faster toward the end.
        animator.setDuration(70L * animatedText.length());
        animator.setInterpolator(new AccelerateInterpolator());
        animator.start();
    }

    private void setText(CharSequence text) {
        setText(text, false);
    }

    private void setText(CharSequence text, boolean disableRequestLayout) {
        if (text == null) text = "";
        // Width always comes from the full animated text measured as one run, so every prefix is
        // laid out at the same width and the view does not change width while typing.
        CharSequence measureText = animatedText == null ? text : animatedText;
        int textWidth = (int) textPaint.measureText(measureText, 0, measureText.length());

        textLayout = new StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);

        // The start listener skips this because it lays out twice in a row only to measure.
        if (!disableRequestLayout)
            requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        cancelAnimation();
        // A detached view is left showing the full text with no animation pending.
        setText(animatedText);
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public boolean isAnimating() {
        return animator != null;
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        cursorPaint.setColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and sizes exactly to the layout; while animating, height is
        // the stored full-text height and width grows by the cursor width plus 1dp so the cursor
        // fits.
        int textWidth = 0;
        int textHeight = 0;

        if (textLayout != null) {
            if (isAnimating()) {
                textHeight = this.textHeight;
            } else {
                textHeight = textLayout.getHeight();
            }

            textWidth = textLayout.getWidth();
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(textWidth + (isAnimating() ? (cursorWidth + AndroidUtilities.dp(1)) : 0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (textLayout == null) return;

        textLayout.draw(canvas);

        // The cursor is drawn only while animating, as a bar from the top to the bottom of the
        // last line.
        if (textLayout.getLineCount() > 0 && isAnimating() && animatedText != null) {
            //Draw cursor
            int lastLine = textLayout.getLineCount() - 1;

            int lineTop = textLayout.getLineTop(lastLine);
            int lineBottom = textLayout.getLineTop(lastLine + 1);
            int lineLength = textLayout.getText().length();

            // Horizontal position just after the last visible character, offset by 1dp.
            float primaryHorizontal = textLayout.getPrimaryHorizontal(lineLength) + AndroidUtilities.dp(1);

            cursorBound.set(primaryHorizontal, lineTop, primaryHorizontal + cursorWidth, lineBottom);
            canvas.drawRect(cursorBound, cursorPaint);
        }
    }

    public void setTypeface(Typeface typeFaceRegular) {
        textPaint.setTypeface(typeFaceRegular);
    }

    public void setTextSize(int textSize) {
        // The size goes straight to the paint, so it is in pixels, not dp.
        textPaint.setTextSize(textSize);
    }
}
