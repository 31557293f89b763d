package org.melriria.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;

/**
 * Base of chat message rows: it draws the message bubble. Outgoing bubbles use the theme's
 * {@code drawableMsgOut}, incoming ones {@code drawableMsgIn}; without those a rounded rectangle
 * in the bubble colour is drawn.
 */
public class ChatMessageCell extends View {

    protected final Theme.ResourcesProvider resourcesProvider;
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bubbleRect = new RectF();

    public ChatMessageCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
    }

    protected int getThemedColor(int key) {
        return resourcesProvider != null ? resourcesProvider.getColor(key) : Theme.getColor(key);
    }

    protected Drawable getBubbleDrawable(boolean out) {
        return resourcesProvider != null ? resourcesProvider.getDrawable(out ? "drawableMsgOut" : "drawableMsgIn") : null;
    }

    /** The horizontal translation of the row, which chat lists use to place group backgrounds. */
    public float getNonAnimationTranslationX(boolean update) {
        return getTranslationX();
    }

    /** Draws a bubble over the given bounds; {@code selected} tints it as a selected message. */
    public void drawBackground(Canvas canvas, int left, int top, int right, int bottom, boolean pinnedTop, boolean pinnedBottom, boolean selected, int keyboardHeight) {
        drawBubble(canvas, isOutgoing(), left, top, right, bottom, selected);
    }

    /** Whether the row shows an outgoing message; subclasses that hold a message answer for it. */
    protected boolean isOutgoing() {
        return false;
    }

    protected void drawBubble(Canvas canvas, boolean out, float left, float top, float right, float bottom, boolean selected) {
        Drawable drawable = getBubbleDrawable(out);
        if (drawable != null) {
            drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
            drawable.draw(canvas);
        } else {
            bubblePaint.setColor(getThemedColor(out ? Theme.key_chat_outBubble : Theme.key_chat_inBubble));
            bubbleRect.set(left, top, right, bottom);
            canvas.drawRoundRect(bubbleRect, AndroidUtilities.dp(18), AndroidUtilities.dp(18), bubblePaint);
        }
        if (selected) {
            bubblePaint.setColor(0x1affffff);
            bubbleRect.set(left, top, right, bottom);
            canvas.drawRoundRect(bubbleRect, AndroidUtilities.dp(18), AndroidUtilities.dp(18), bubblePaint);
        }
    }
}
