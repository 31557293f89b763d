/*
 * Lays out and draws a cast-detail card inside a chat message cell: a bold one-line title and a
 * dimmer subtitle on the left, a round 54dp image on the right, and up to ten lines of description
 * across the full width beneath. setMessageObject must run first, because it creates the image
 * loader, builds the text layouts and sets totalHeight; attach, detach and draw all use what it
 * produced. When the message media is not the cast-detail type no text layouts are built, yet the
 * height still counts the image row.
 */
package ir.jallavan.ai.ui.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.graphics.ColorUtils;

import ir.jallavan.ai.model.Ai_messages;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ImageReceiver;
import org.melriria.messenger.MessageObject;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;

public class AiCastDetailLayout extends AiCellLayout {

    private final int imageSize = AndroidUtilities.dp(54);
    private int titleMaxWidth;
    private ImageReceiver imageReceiver;
    private StaticLayout titleTextLayout;
    private StaticLayout subtitleTextLayout;
    private StaticLayout descriptionTextLayout;

    private String subtitle;


    public AiCastDetailLayout(AiChatMessageCell cell) {
        super(cell);
    }

    @Override
    public void setMessageObject(MessageObject message, int maxWidth) {
        // A new loader is made on every call and tied to the cell, and its delegate redraws the
        // cell whenever any image or thumb arrives.
        imageReceiver = new ImageReceiver(cell);
        imageReceiver.setRoundRadius(imageSize);
        imageReceiver.setImageCoords(0, 0, imageSize, imageSize);
        imageReceiver.setDelegate((imageReceiver, set, thumb, memCache) -> cell.invalidate());

        TextPaint titleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titleTextPaint.setTextSize(AndroidUtilities.dp(14));
        titleTextPaint.setColor(Color.WHITE);
        titleTextPaint.setTypeface(Theme.getAiTypeFaceBold());

        TextPaint subTitleTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        subTitleTextPaint.setTextSize(AndroidUtilities.dp(12));
        // Alpha 179 of 255 gives the subtitle about 70% opacity.
        subTitleTextPaint.setColor(ColorUtils.setAlphaComponent(Color.WHITE, 179));
        subTitleTextPaint.setTypeface(Theme.getAiTypeFaceRegular());

        TextPaint descriptionTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        descriptionTextPaint.setTextSize(AndroidUtilities.dp(14));
        descriptionTextPaint.setColor(Color.WHITE);
        descriptionTextPaint.setTypeface(Theme.getAiTypeFaceRegular());

        measuredWidth = maxWidth - padding * 2;
        // The title column leaves room for the image and an 8dp gap; e.g. a 336dp content width
        // gives 336 - 8 - 54 = 274dp.
        titleMaxWidth = (int) (measuredWidth - AndroidUtilities.dp(8) - imageReceiver.getImageWidth());

        TLRPC.MessageMedia aiMessage = MessageObject.getAiMessage(message);
        if (aiMessage instanceof Ai_messages.Ai_messageMediaVodCastDetail) {
            String title = aiMessage.title;
            String description = aiMessage.description;
            Ai_messages.Ai_messageMediaVodCastDetail castDetail = (Ai_messages.Ai_messageMediaVodCastDetail) aiMessage;
            subtitle = castDetail.subtitle;

            // Title and subtitle are capped at one ellipsized line each; passing the old layout
            // back lets createText reuse it when text and width match.
            titleTextLayout = createText(titleTextLayout, title, titleMaxWidth, titleTextPaint);
            subtitleTextLayout = createText(subtitleTextLayout, subtitle, titleMaxWidth, subTitleTextPaint);
            // The description uses the whole content width, since it sits below the image row, and
            // may wrap to ten lines.
            descriptionTextLayout = createText(descriptionTextLayout, description, measuredWidth, descriptionTextPaint, 10);

            imageReceiver.setImage(castDetail.image, null, null, null, 0L);
        }

        // e.g. with 12dp padding, texts 40, image 54 and description 60 (all dp): 24 + 54 + 12 +
        // 60 = 150.
        totalHeight = (int) ((padding * 2) +
                Math.max(getTextsHeight(), imageReceiver.getImageHeight()) +
                AndroidUtilities.dp(12) +
                (descriptionTextLayout != null ? descriptionTextLayout.getHeight() : 0));
    }

    /**
     * Includes the fixed 4dp gap even when either layout is null.
     */
    private int getTextsHeight() {
        return (titleTextLayout != null ? titleTextLayout.getHeight() : 0) + AndroidUtilities.dp(4) + (subtitleTextLayout != null ? subtitleTextLayout.getHeight() : 0);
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
        if (cell == null) return;
        canvas.save();
        canvas.translate(padding, padding);

        // half the height difference centers the shorter of the text block and the image
        int offset = (int) ((getTextsHeight() - imageReceiver.getImageHeight()) / 2);
        // Example: texts 40 and image 54 give offset -7, so the text starts 7 lower and the image
        // at 0; texts 70 give offset 8, so the text starts at 0 and the image 8 lower.
        int startY = Math.max(-offset, 0);

        if (titleTextLayout != null) {
            canvas.save();
            canvas.translate(0, startY);
            titleTextLayout.draw(canvas);
            canvas.restore();
            startY += titleTextLayout.getHeight() + AndroidUtilities.dp(4);
        }
        if (subtitleTextLayout != null) {
            canvas.save();
            canvas.translate(0, startY);
            subtitleTextLayout.draw(canvas);
            canvas.restore();
        }

        canvas.save();
        // titleMaxWidth + 8dp equals measuredWidth minus the image width, placing the image flush
        // with the right content edge.
        canvas.translate(titleMaxWidth + AndroidUtilities.dp(8), Math.max(offset, 0));
        imageReceiver.draw(canvas);
        canvas.restore();

        if (descriptionTextLayout != null) {
            canvas.save();
            // The description starts 12dp below whichever of image and text block is taller,
            // matching the gap counted in totalHeight.
            canvas.translate(0, (Math.max(imageReceiver.getImageHeight(), getTextsHeight())) + AndroidUtilities.dp(12));
            descriptionTextLayout.draw(canvas);
            canvas.restore();
        }

        canvas.restore();
    }

    @Override
    public int getTotalWidth() {
        return measuredWidth;
    }
}
