/*
 * Draws a one-message service row. setMessageObject stores the message and drops the cached
 * layout. The next measure pass wraps messageText into a centred StaticLayout 64dp narrower than
 * the row and sets the row height to the layout height plus 20dp. onDraw then paints a rounded
 * plate sized to the widest line and draws the text 10dp from the top. Until a measure pass has
 * rebuilt the layout, neither drawing method paints anything.
 */
package org.melriria.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ImageReceiver;
import org.melriria.messenger.MessageObject;
import org.melriria.ui.ActionBar.Theme;

/** A service row in a chat: the message's text centred in a small rounded plate. */
public class ChatActionCell extends View {

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF backgroundRect = new RectF();
    private final ImageReceiver photoImage = new ImageReceiver(this);
    private MessageObject currentMessageObject;
    /**
     * Built in onMeasure and cleared by setMessageObject. Null means no measure has run since the
     * message last changed, so both drawing methods return early.
     */
    private StaticLayout textLayout;
    private boolean spoilersSuppressed;

    public ChatActionCell(Context context) {
        super(context);
        textPaint.setTextSize(AndroidUtilities.dp(13));
        textPaint.setColor(Theme.getColor(Theme.key_chat_serviceText));
        backgroundPaint.setColor(0x40000000);
    }

    public void setMessageObject(MessageObject messageObject) {
        currentMessageObject = messageObject;
        // Clearing the layout keeps onDraw from painting the previous message's text in the frame
        // before requestLayout leads to a new measure.
        textLayout = null;
        requestLayout();
        invalidate();
    }

    public MessageObject getMessageObject() {
        return currentMessageObject;
    }

    /** The photo of actions that carry one (e.g. a changed chat photo). */
    public ImageReceiver getPhotoImage() {
        return photoImage;
    }

    /** True when the plate is drawn by the list under the row; this cell draws its own. */
    public boolean hasGradientService() {
        return false;
    }

    public void setSpoilersSuppressed(boolean suppressed) {
        spoilersSuppressed = suppressed;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A missing message or messageText becomes the empty string, so a layout is still built.
        // The row is then one empty line plus 20dp tall, with a plate only 20dp wide.
        CharSequence text = currentMessageObject != null && currentMessageObject.messageText != null ? currentMessageObject.messageText : "";
        // This leaves 32dp on each side for the plate. Clamping to 1 keeps the layout width
        // positive when the row is narrower than 64dp; for example, a width of 0 gives max(1,
        // -64dp) = 1.
        int maxWidth = Math.max(1, width - AndroidUtilities.dp(64));
        textLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, maxWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();
        // The height is 10dp above and 10dp below the text. The plate is inset 4dp from each edge,
        // which leaves 6dp between the plate edge and the text.
        setMeasuredDimension(width, textLayout.getHeight() + AndroidUtilities.dp(20));
    }

    /** Draws the plate behind the text. */
    public void drawBackground(Canvas canvas, boolean fromParent) {
        if (textLayout == null) {
            return;
        }
        float textWidth = 0;
        // The layout's own width is always maxWidth, so the plate is sized from the widest line
        // instead. This makes it hug the longest centred line.
        for (int a = 0; a < textLayout.getLineCount(); a++) {
            textWidth = Math.max(textWidth, textLayout.getLineWidth(a));
        }
        // Example at 1px per dp: in a 400px row with a widest line of 200px, left = (400 - 200) /
        // 2 - 10 = 90 and right = 90 + 200 + 20 = 310. That gives a centred plate with 10px on
        // each side of the text.
        float left = (getMeasuredWidth() - textWidth) / 2f - AndroidUtilities.dp(10);
        backgroundRect.set(left, AndroidUtilities.dp(4), left + textWidth + AndroidUtilities.dp(20), getMeasuredHeight() - AndroidUtilities.dp(4));
        canvas.drawRoundRect(backgroundRect, AndroidUtilities.dp(12), AndroidUtilities.dp(12), backgroundPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (textLayout == null) {
            return;
        }
        drawBackground(canvas, false);
        canvas.save();
        // getWidth() is maxWidth here, so this shift is 32dp. Together with ALIGN_CENTER, it puts
        // each line's centre on the row's centre, which is also the plate's centre.
        canvas.translate((getMeasuredWidth() - textLayout.getWidth()) / 2f, AndroidUtilities.dp(10));
        textLayout.draw(canvas);
        canvas.restore();
    }
}
