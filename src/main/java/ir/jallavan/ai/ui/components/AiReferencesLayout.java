/*
 * Draws a rounded pill under an AI message holding up to three channel avatars for the message's
 * references, followed by either the single channel's title or a count of the extra channels. A
 * tap on the pill is reported to the delegate. setMessageObject rebinds only when the message id
 * changes, collects the distinct channel guids and asks the core for their chat info. Results for
 * a message no longer bound are dropped, and avatar and text updates run on the UI thread.
 * calculatedWidth turns avatars and text into lastWidth and requests a layout pass when the width
 * changes; draw skips any frame in which that happened.
 */
package ir.jallavan.ai.ui.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;

import syviRel.ServiceLocator;
import syviRel.proxy.IdStorage;
import syviRel.utilites.ChatConverter;
import syviRel.utilites.NumberUtils;

import ir.aaap.messengercore.CoreMainClass;
import ir.aaap.messengercore.model.ChatAbsObject;
import ir.jallavan.ai.model.Reference;
import ir.jallavan.ai.utils.MessengerLoadListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.MessageObject;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Components.AvatarsDrawable;

public class AiReferencesLayout extends AiCellLayout {
    private MessageObject messageObject;
    private ArrayList<Reference> references;
    private final AvatarsDrawable referencesAvatars;
    /**
     * Number of avatar slots filled, from 0 to 3; drives the avatar row width.
     */
    private int referencesAvatarsCount;

    /**
     * Pill width from the last calculatedWidth call, also returned by getTotalWidth.
     */
    private int lastWidth;
    private final TextPaint textPaint;
    private final Paint backgroundPaint;
    private StaticLayout textLayout;

    private boolean referencePressed;
    private final RectF backgroundRect = new RectF();

    public AiReferencesLayout(AiChatMessageCell cell) {
        super(cell);
        referencesAvatars = new AvatarsDrawable(cell, false);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(AndroidUtilities.dp(12));
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Theme.getAiTypeFaceRegular());

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.parseColor("#1AFFFFFF"));
    }

    @Override
    public void setMessageObject(MessageObject messageObject, int maxWidth) {
        // A null message, or one with the bound id, keeps the current avatars and text.
        if (messageObject != null && (this.messageObject == null || this.messageObject.getId() != messageObject.getId())) {
            this.messageObject = messageObject;

            referencesAvatars.width = maxWidth;
            referencesAvatars.drawStoriesCircle = false;
            referencesAvatars.height = AndroidUtilities.dp(24);
            referencesAvatars.setSize(AndroidUtilities.dp(24));
            referencesAvatars.setAvatarsTextSize(AndroidUtilities.dp(18));

            CoreMainClass coreMainClass = ServiceLocator.getInstance(messageObject.currentAccount).getCoreMainClass();
            references = new ArrayList<>();

            // Without references the empty list stays, and the else branch clears the pill.
            if (messageObject.messageOwner.references != null)
                references = messageObject.messageOwner.references;

            if (!references.isEmpty()) {
                referencesAvatars.setCount(3);

                Set<String> channelGuids = new HashSet<>();
                ArrayList<String> channelAvatarsList = new ArrayList<>();

                for (Reference reference : references) {
                    // Keeps the first three distinct guids in order. For guids A, B, A, C, D the
                    // list is [A, B, C] and the set is {A, B, C, D}, leaving one extra.
                    if (channelGuids.size() < 3 && !channelGuids.contains(reference.channel_guid)) {
                        channelAvatarsList.add(reference.channel_guid);
                    }
                    channelGuids.add(reference.channel_guid);
                }

                // Avatar height plus 8dp gives 4dp padding above and below, matching the 4dp
                // offset in draw.
                totalHeight = referencesAvatars.height + AndroidUtilities.dp(8);
                referencesAvatarsCount = channelAvatarsList.size();

                // The listener is created with the message id and later compared through messageId
                // against the bound message.
                coreMainClass.getChatAbsList(channelGuids, new MessengerLoadListener<Integer>(messageObject.getId()) {
                    @Override
                    public void onDidLoad(Integer result) {
                        // Ignore results that arrive after the layout switched to another message
                        if (AiReferencesLayout.this.messageObject == null || AiReferencesLayout.this.messageObject.getId() != messageId)
                            return;

                        AndroidUtilities.runOnUIThread(() -> {
                            // Checked again because another message may be bound between posting
                            // and running this block.
                            if (AiReferencesLayout.this.messageObject == null || AiReferencesLayout.this.messageObject.getId() != messageId)
                                return;
                            referencesAvatars.reset();
                            TLRPC.Chat firstReferenceChat = null;
                            for (int i = 0; i < referencesAvatarsCount; i++) {
                                String dialogKey = channelAvatarsList.get(i);
                                ChatAbsObject chatAbsObject = coreMainClass.getAbsInstant(dialogKey);
                                if (chatAbsObject != null) {
                                    // The guid maps to a negative dialog id, and negating it gives
                                    // the positive chat id.
                                    long _did = (int) IdStorage.getInstance().generateNegativeDialogId(chatAbsObject.object_guid);
                                    TLRPC.Chat chat = new TLRPC.TL_channel();
                                    chat.id = (int) -_did;
                                    ChatConverter.setAbsInfoForChannelGroup(chat, chatAbsObject);
                                    referencesAvatars.setObject(i, messageObject.currentAccount, chat);
                                    // The first chat supplies the title when it is the only
                                    // channel.
                                    if (i == 0)
                                        firstReferenceChat = chat;
                                }
                            }
                            referencesAvatars.commitTransition(true);

                            String text = null;
                            // One channel shows its title, or empty text if it has none; more than
                            // three shows the extra count, so A, B, A, C, D shows 1 through
                            // NumberUtils.toPersian. Two or three channels show no text.
                            if (referencesAvatarsCount == 1 && firstReferenceChat != null)
                                text = firstReferenceChat.title != null ? firstReferenceChat.title : "";
                            else if (channelGuids.size() - channelAvatarsList.size() > 0)
                                text = NumberUtils.toPersian("+" + (channelGuids.size() - channelAvatarsList.size()));

                            if (text != null) {
                                // The text width is capped to the space left after 16dp and the
                                // avatars, and floored at 0.
                                int textWidth = Math.min((int) textPaint.measureText(text), (maxWidth - AndroidUtilities.dp(16) - calculateAvatarsWidth()));
                                textWidth = Math.max(0, textWidth);
                                textLayout = createText(textLayout, text, textWidth, textPaint);
                            } else
                                textLayout = null;

                            calculatedWidth();
                        });
                    }

                    @Override
                    public void onError(Exception ex) {
                        AndroidUtilities.runOnUIThread(() -> {
                            if (AiReferencesLayout.this.messageObject == null || AiReferencesLayout.this.messageObject.getId() != messageId)
                                return;
                            // On failure the avatars and text are hidden, and the pill width is
                            // recomputed.
                            referencesAvatarsCount = 0;
                            referencesAvatars.setCount(referencesAvatarsCount);
                            textLayout = null;
                            calculatedWidth();
                        });

                    }
                });
            } else {
                referencesAvatarsCount = 0;
                referencesAvatars.setCount(referencesAvatarsCount);
                textLayout = null;
                calculatedWidth();
            }
        }
    }

    /**
     * Width is 4dp, plus the avatars, plus the text width and 8dp if there is text, plus 4dp;
     * returns true and requests a layout pass only when it differs from lastWidth.
     */
    private boolean calculatedWidth() {
        int wi = AndroidUtilities.dp(4) + calculateAvatarsWidth() +
                (textLayout != null ? textLayout.getWidth() + AndroidUtilities.dp(8) : 0) +
                AndroidUtilities.dp(4);
        if (wi != lastWidth) {
            lastWidth = wi;
            cell.requestLayout();
            return true;
        }
        return false;
    }

    private int calculateAvatarsWidth() {
        // Avatars overlap, so each one after the first adds size times the step factor. Three 24dp
        // avatars with factor f take 24 + 2 × 24 × f dp.
        return (int) (referencesAvatars.getSize() * (referencesAvatarsCount - 1) * referencesAvatars.getOverrideSizeStepFactor() + referencesAvatars.getSize());
    }

    @Override
    public void onAttachedToWindow() {
        referencesAvatars.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        referencesAvatars.onDetachedFromWindow();
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, 0, 0);
    }

    @Override
    public void draw(Canvas canvas, int startX, int startY) {
        // When the width has just changed, this frame is skipped and the requested layout pass
        // draws at the new width.
        if (calculatedWidth())
            return;
        // The pill starts 16dp in from startX and spans lastWidth.
        backgroundRect.set(startX + AndroidUtilities.dp(16), startY, startX + lastWidth + AndroidUtilities.dp(16), startY + totalHeight);
        canvas.drawRoundRect(backgroundRect, AndroidUtilities.dp(20), AndroidUtilities.dp(20), backgroundPaint);

        canvas.save();
        canvas.translate(startX + AndroidUtilities.dp(16), startY);

        canvas.save();
        canvas.translate(AndroidUtilities.dp(4), AndroidUtilities.dp(4));
        referencesAvatars.onDraw(canvas);
        canvas.restore();

        if (textLayout != null) {
            canvas.save();
            // The avatars start at 4dp, so the text starts 6dp past them and is centered on the
            // avatar row.
            canvas.translate(calculateAvatarsWidth() + AndroidUtilities.dp(10), AndroidUtilities.dp(4) + (referencesAvatars.height - textLayout.getHeight()) / 2f);
            textLayout.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    @Override
    public int getTotalWidth() {
        return lastWidth;
    }

    @Override
    public boolean checkTouchEvent(MotionEvent event) {
        // Without references, touches are left to other handlers.
        if (references == null || references.isEmpty() || cell == null)
            return false;

        int getX = (int) event.getX();
        int getY = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Hit-tests against the pill bounds from the last draw.
            referencePressed = backgroundRect.contains(getX, getY);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (referencePressed && delegate != null) {
                // The full reference list is passed, not only the channels whose avatars are
                // shown.
                delegate.didPressReferences(references);
            }
            referencePressed = false;
        }
        return referencePressed;
    }
}
