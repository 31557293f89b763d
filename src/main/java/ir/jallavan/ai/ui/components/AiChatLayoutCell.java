/*
 * Lays out and draws a chat card inside a message cell: title and description on the left, a round
 * 54dp image on the right, and a full-width rounded button below them. setMessageObject loads the
 * image, builds the text layouts, positions the button's selector drawable and sets totalHeight.
 * draw reuses those bounds, and checkTouchEvent switches the same drawable between pressed and
 * normal. The image loader is created once in the constructor, so attach and detach can be called
 * before any message is set.
 */
package ir.jallavan.ai.ui.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.StateSet;
import android.view.MotionEvent;

import androidx.core.graphics.ColorUtils;

import ir.jallavan.ai.model.Ai_messages;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ImageReceiver;
import org.melriria.messenger.MessageObject;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;

public class AiChatLayoutCell extends AiCellLayout {

    private final TextPaint titlePaint;
    private final TextPaint descriptionPaint;
    private final TextPaint buttonTextPaint;
    private final int IMAGE_SIZE = AndroidUtilities.dp(54);
    private final ImageReceiver imageReceiver;
    /**
     * State set applied to the selector while the button is held: enabled plus pressed.
     */
    private final int[] pressedState = new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed};
    private StaticLayout titleLayout;
    private StaticLayout descriptionLayout;
    private StaticLayout buttonTextLayout;
    private Drawable buttonSelectorDrawable;
    /**
     * True only between a down event that landed on the button and the next up or cancel.
     */
    private boolean donationPressed;

    public AiChatLayoutCell(AiChatMessageCell cell) {
        super(cell);
        // Replaces the base 12dp padding with 16dp for this card.
        padding = AndroidUtilities.dp(16);
        imageReceiver = new ImageReceiver();
        // Redraws the cell only when the callback reports set as true.
        imageReceiver.setDelegate((imageReceiver, set, thumb, memCache) -> {
            if (set)
                cell.invalidate();
        });
        imageReceiver.setRoundRadius(IMAGE_SIZE);
        imageReceiver.setImageCoords(0, 0, IMAGE_SIZE, IMAGE_SIZE);

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(AndroidUtilities.dp(14));
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTypeface(Theme.getAiTypeFaceRegular());


        descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        descriptionPaint.setTextSize(AndroidUtilities.dp(12));
        descriptionPaint.setColor(ColorUtils.setAlphaComponent(Color.WHITE, 179));
        descriptionPaint.setTypeface(Theme.getAiTypeFaceRegular());

        buttonTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        buttonTextPaint.setTextSize(AndroidUtilities.dp(14));
        buttonTextPaint.setColor(Color.WHITE);
        buttonTextPaint.setTypeface(Theme.getAiTypeFaceRegular());
    }

    @Override
    public void setMessageObject(MessageObject message, int maxWidth) {
        TLRPC.MessageMedia aiMessage = MessageObject.getAiMessage(message);
        measuredWidth = maxWidth - padding * 2;
        // Clears any press left over from the previous message bound to this layout.
        donationPressed = false;

        if (aiMessage instanceof Ai_messages.Ai_messageMediaChat) {
            Ai_messages.Ai_messageMediaChat ai = (Ai_messages.Ai_messageMediaChat) aiMessage;
            imageReceiver.setImage(ai.image, null, null, null, 0L);

            // Both text lines share the width left after the 54dp image and an 8dp gap, so draw
            // can place the image right after them.
            titleLayout = createText(titleLayout, ai.title, measuredWidth - IMAGE_SIZE - AndroidUtilities.dp(8), titlePaint);
            descriptionLayout = createText(descriptionLayout, ai.description, measuredWidth - IMAGE_SIZE - AndroidUtilities.dp(8), descriptionPaint);

            buttonTextLayout = createText(buttonTextLayout, ai.buttonText, measuredWidth - AndroidUtilities.dp(16), buttonTextPaint, 1, Layout.Alignment.ALIGN_CENTER);
            int backgroundColor = ColorUtils.setAlphaComponent(Color.WHITE, 30);
            // Rounded 8dp selector built from the message's buttonColor and white at alpha 30; the
            // cell is its callback so state changes redraw the cell, and verifyDrawable claims it.
            buttonSelectorDrawable = Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8), ((Ai_messages.Ai_messageMediaChat) aiMessage).buttonColor, backgroundColor);
            buttonSelectorDrawable.setCallback(cell);
            // The button starts 16dp below the taller of image and text block and is 12dp taller
            // than its text; e.g. image 54, texts 40 and button text 20 (dp) give bounds from 70
            // to 102.
            int startY = (int) (Math.max(imageReceiver.getImageHeight(), getTextsHeight()) + AndroidUtilities.dp(16));
            buttonSelectorDrawable.setBounds(0, startY, measuredWidth, startY + buttonTextLayout.getHeight() + AndroidUtilities.dp(12));
            // Adds padding top and bottom to the button's bottom edge, so the example above gives
            // 102 + 32 = 134dp.
            totalHeight = (int) (Math.max(imageReceiver.getImageHeight(), getTextsHeight()) + AndroidUtilities.dp(16) + buttonSelectorDrawable.getBounds().height() + padding * 2);
        }
    }

    private int getTextsHeight() {
        return (titleLayout != null ? titleLayout.getHeight() : 0) + AndroidUtilities.dp(4) + (descriptionLayout != null ? descriptionLayout.getHeight() : 0);
    }

    @Override
    public void onAttachedToWindow() {
        imageReceiver.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        imageReceiver.onDetachedFromWindow();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(padding, padding);

        // half the height difference centers the shorter of the text block and the image
        int offset = (int) ((getTextsHeight() - imageReceiver.getImageHeight()) / 2);
        int startY = Math.max(-offset, 0);

        int textWidth = 0;

        if (titleLayout != null) {
            canvas.save();
            canvas.translate(0, startY);
            titleLayout.draw(canvas);
            canvas.restore();
            startY += titleLayout.getHeight() + AndroidUtilities.dp(4);
            // A StaticLayout's width is the width it was built with, so with either text present
            // the image lands at measuredWidth minus 54dp; with neither, it starts at 8dp.
            textWidth = titleLayout.getWidth();
        }

        if (descriptionLayout != null) {
            canvas.save();
            canvas.translate(0, startY);
            descriptionLayout.draw(canvas);
            canvas.restore();
            textWidth = Math.max(textWidth, descriptionLayout.getWidth());
        }

        canvas.save();
        canvas.translate(textWidth + AndroidUtilities.dp(8), Math.max(offset, 0));
        imageReceiver.draw(canvas);
        canvas.restore();

        if (buttonTextLayout != null) {
            buttonSelectorDrawable.draw(canvas);
            canvas.save();

            // The extra 6dp is half of the 12dp the selector adds, centering the text vertically;
            // the 8dp x shift matches the text being 16dp narrower than the button, centering it
            // horizontally.
            int yStart = (int) (Math.max(imageReceiver.getImageHeight(), getTextsHeight()) + AndroidUtilities.dp(16 + 6));
            canvas.translate(AndroidUtilities.dp(8), yStart);
            buttonTextLayout.draw(canvas);
            canvas.restore();
        }

        canvas.restore();
    }

    @Override
    public int getTotalWidth() {
        return measuredWidth;
    }

    @Override
    public boolean checkTouchEvent(MotionEvent event) {
        // Event coordinates are compared directly against the selector bounds, which are in the
        // padded drawing space used by draw.
        boolean result = buttonSelectorDrawable.getBounds().contains((int) event.getX(), (int) event.getY());

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            donationPressed = result;
            if (result) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    buttonSelectorDrawable.setHotspot((int) event.getX(), (int) event.getY());
                }
                buttonSelectorDrawable.setState(pressedState);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Up or cancel always releases the button, wherever the finger is.
            buttonSelectorDrawable.setState(StateSet.NOTHING);
            donationPressed = false;
        }

        // Move and other actions leave the flag alone, so a gesture that began on the button keeps
        // returning true until it ends.
        return donationPressed;
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Lets the cell accept invalidation requests from the button selector.
        return who == buttonSelectorDrawable;
    }
}
