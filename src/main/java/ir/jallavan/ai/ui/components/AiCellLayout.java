/*
 * Defines the shared contract for custom-drawn blocks inside a chat message cell. A subclass
 * measures itself in setMessageObject and stores measuredWidth and totalHeight, which the cell
 * reads back through the getters, then paints in draw. createText gives every subclass one way to
 * build ellipsized text layouts that can be reused across calls. Touch, scroll and drawable checks
 * default to doing nothing, so only interactive blocks override them.
 */
package ir.jallavan.ai.ui.components;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.MessageObject;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Components.StaticLayoutEx;

public abstract class AiCellLayout {

    protected AiChatMessageCell.ChatMessageCellDelegate delegate;

    protected final AiChatMessageCell cell;

    /**
     * Default inner padding of 12dp; a subclass may replace it in its constructor before
     * measuring.
     */
    protected int padding = AndroidUtilities.dp(12);

    protected int measuredWidth;

    protected int totalHeight;

    public AiCellLayout(AiChatMessageCell cell) {
        this.cell = cell;
    }

    public abstract void setMessageObject(MessageObject messageObject, int maxWidth);

    public abstract void onAttachedToWindow();

    public abstract void onDetachedFromWindow();

    /**
     * The child position is ignored here, so subclasses draw relative to the canvas origin they
     * are handed.
     */
    public void draw(Canvas canvas, int childLeft, int childTop) {
        draw(canvas);
    }

    public abstract void draw(Canvas canvas);

    public int getTotalHeight() {
        return totalHeight;
    }

    public abstract int getTotalWidth();

    /**
     * Shortcuts that default to one line and normal alignment.
     */
    protected StaticLayout createText(StaticLayout text, String s, int width, TextPaint paint) {
        return createText(text, s, width, paint, 1, Layout.Alignment.ALIGN_NORMAL);
    }

    protected StaticLayout createText(StaticLayout text, String s, int width, TextPaint paint, int maxLines) {
        return createText(text, s, width, paint, maxLines, Layout.Alignment.ALIGN_NORMAL);
    }

    /**
     * Returns the given layout unchanged if it already holds s at the requested width, and null if
     * s is empty. Otherwise it builds a new layout that is end-ellipsized at maxLines.
     */
    protected StaticLayout createText(StaticLayout text, String s, int width, TextPaint paint, int maxLines, Layout.Alignment alignment) {
        if (text != null && text.getWidth() == width && TextUtils.equals(text.getText(), s))
            return text;
        if (TextUtils.isEmpty(s))
            return null;

        // API 23 and later use the builder with high-quality line breaking and no hyphenation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return StaticLayout.Builder.obtain(s, 0, s.length(), paint, width).setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).setBreakStrategy(StaticLayout.BREAK_STRATEGY_HIGH_QUALITY).setAlignment(alignment).setHyphenationFrequency(StaticLayout.HYPHENATION_FREQUENCY_NONE).build();

        // Older versions go through StaticLayoutEx with the same alignment, end ellipsis and line
        // cap.
        return StaticLayoutEx.createStaticLayout(s, paint, width, alignment, 1, 0, false, TextUtils.TruncateAt.END, width - AndroidUtilities.dp(16), maxLines, false);
    }

    public void setDelegate(AiChatMessageCell.ChatMessageCellDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Returning false reports the event as not handled; blocks without buttons keep this.
     */
    public boolean checkTouchEvent(MotionEvent event) {
        return false;
    }

    public void computeScroll() {
    }

    public boolean verifyDrawable(Drawable drawable) {
        return false;
    }
}
