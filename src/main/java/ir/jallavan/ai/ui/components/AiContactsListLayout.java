/*
 * Renders the contacts carried by an AI message as a vertical list of rows inside an
 * AiChatMessageCell, each row showing a name, a phone line and a round avatar. setMessageObject
 * releases the old rows, builds one empty ContactLayout per result keyed by user guid, sums the
 * list height, and then asks CoreMainClass to refresh each user. Each load callback converts the
 * stored chat object into a TLRPC.User and hands it to its row through setItem, which builds the
 * text layouts and starts the avatar load. draw stacks the rows and records their bounds, and
 * didPressItem either opens the phone dialer or opens a chat with the pressed contact.
 */
package ir.jallavan.ai.ui.components;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import syviRel.ServiceLocator;
import syviRel.proxy.IdStorage;
import syviRel.utilites.ChatConverter;
import syviRel.utilites.NumberUtils;

import androidx.core.graphics.ColorUtils;

import ir.aaap.messengercore.CoreMainClass;
import ir.aaap.messengercore.model.ChatAbsObject;
import ir.aaap.messengercore.model.ChatType;
import ir.aaap.messengercore.model.ObjectInfo;
import ir.jallavan.ai.model.AiContact;
import ir.jallavan.ai.model.Ai_messages;
import ir.jallavan.ai.model.ContactContent;
import ir.jallavan.ai.utils.MessengerLoadListener;

import java.util.HashMap;
import java.util.Map;

import org.melriria.PhoneFormat.PhoneFormat;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.ContactsController;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.ImageLocation;
import org.melriria.messenger.ImageReceiver;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.MessagesController;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.ChatActivity;
import org.melriria.ui.Components.AvatarDrawable;
import org.melriria.ui.Components.CheckBoxBase;

public class AiContactsListLayout extends AiVerticalListLayout {
    public AiContactsListLayout(AiChatMessageCell cell_) {
        super(cell_);
    }

    @Override
    public void setMessageObject(MessageObject messageObject, int width) {
        this.messageObject = messageObject;
        // Old rows are detached before the list is cleared so their image receivers and checkboxes
        // are released.
        for (RowItemView item : items) {
            item.detach();
        }
        items.clear();
        // Rows are laid out inside the padding on both sides, matching the padding translation in
        // draw.
        backgroundWidth = width - padding * 2;
        // Maps user guid to row so load callbacks can find their row; if a guid appears twice, the
        // later row replaces the earlier one here and the earlier row is never filled.
        Map<String, ContactLayout> loadItems = new HashMap<>();
        if (MessageObject.getAiMessage(messageObject) instanceof Ai_messages.Ai_messageMediaVodVerticalList) {
            final ContactContent contactList = ((Ai_messages.Ai_messageMediaVodVerticalList) MessageObject.getAiMessage(messageObject)).contactContent;
            boolean isCall = ((Ai_messages.Ai_messageMediaVodVerticalList) MessageObject.getAiMessage(messageObject)).isCall;
            if (contactList != null && contactList.results != null) {
                for (AiContact contact : contactList.results) {
                    ContactLayout item = new ContactLayout(cell, backgroundWidth, isCall);
                    items.add(item);
                    loadItems.put(contact.user_guid, item);
                }
            }
        }
        // Height is summed while every row is still empty, so each row counts as its avatar
        // height; with three contacts this gives padding * 2 + 3 * (48dp + 12dp).
        totalHeight = padding * 2;
        for (RowItemView item : items)
            totalHeight += item.height() + AndroidUtilities.dp(12);
        loadMediaItems(messageObject.getId(), loadItems);
    }

    /**
     * True only when the content, its results list and at least one result are present; a null or
     * empty list gives false.
     */
    public static boolean isValidContactResult(ContactContent data) {
        return !(data == null || data.results == null || data.results.isEmpty());
    }

    private void loadMediaItems(long msgId, Map<String, ContactLayout> loadItems) {
        // With no rows to fill, no refresh requests are sent.
        if (loadItems.isEmpty()) return;
        CoreMainClass coreMainClass = ServiceLocator.getInstance(cell.currentAccount).getCoreMainClass();
        for (String contact_guid : loadItems.keySet()) {
            // One refresh is sent per distinct guid; the listener is created with this message's
            // id, which the callback compares against to drop stale results.
            coreMainClass.refreshObjectInfo(contact_guid, ChatType.User, false, new MessengerLoadListener<String>(msgId) {
                @Override
                public void onDidLoad(String data) {
                    // ignore results that arrive after the cell was rebound to another message
                    if (msgId != messageId) return;
                    // The lookups, the row update and the invalidate all run on the UI thread,
                    // since the row draws through the cell.
                    AndroidUtilities.runOnUIThread(() -> {
                        ObjectInfo objectInfo = coreMainClass.getObjectInfoInstant(data);
                        ContactLayout vodItem = loadItems.get(contact_guid);
                        ChatAbsObject chatAbsObject = coreMainClass.getAbsInstant(contact_guid);
                        // If the info, its userInfo, the row or the chat object is missing, the
                        // row stays empty; onError also leaves it empty.
                        if (objectInfo != null && objectInfo.userInfo != null && vodItem != null && chatAbsObject != null) {
                            // The user is built from the cached chat object and its userInfo, with
                            // a dialog id taken from the chat object's guid, and then shown in the
                            // row.
                            vodItem.setItem(ChatConverter.convertUser(coreMainClass, (int) IdStorage.getInstance().generateDialogId(chatAbsObject.object_guid), chatAbsObject, objectInfo.userInfo, null));
                            cell.invalidate();
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                }
            }, false);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(padding, padding);
        int y = 0;
        // Each row is drawn at its own offset and then restored, so a row's drawing never shifts
        // the next one.
        for (RowItemView item : items) {
            canvas.save();
            canvas.translate(0, y);
            item.draw(canvas);
            canvas.restore();
            int nextY = y + item.height() + AndroidUtilities.dp(12);
            // Bounds are refreshed on every draw, so they describe the rows as last drawn,
            // including the 12dp gap below each row.
            item.bounds.set(0, y, backgroundWidth, nextY);
            y = nextY;
        }
        canvas.restore();
    }

    @Override
    protected void didPressItem(RowItemView item) {
        super.didPressItem(item);
        if (item instanceof ContactLayout) {
            ContactLayout contact = (ContactLayout) item;
            // Nothing happens until the row's user has loaded or when no activity is available.
            if (contact.user == null || cell == null || ApplicationLoader.applicationActivity == null)
                return;
            // Call lists open the dialer only when the user has a phone number; a call row without
            // a number falls through to opening the chat instead.
            if (contact.isCall && !TextUtils.isEmpty(contact.user.phone)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+" + contact.user.phone));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ApplicationLoader.applicationActivity.startActivityForResult(intent, 500);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putInt("user_id", contact.user.id);
                BaseFragment lastFragment = ApplicationLoader.applicationActivity.getLastFragment();
                // The chat opens only if the messages controller allows opening it from the
                // current top fragment.
                if (MessagesController.getInstance(cell.currentAccount).checkCanOpenChat(bundle, lastFragment)) {
                    ApplicationLoader.applicationActivity.presentFragment(new ChatActivity(bundle));
                }
            }
        }
    }

    /**
     * One contact row: a right-aligned avatar with right-aligned name and phone text to its left,
     * drawn through the host cell's canvas.
     */
    private class ContactLayout extends RowItemView {
        private final TextPaint titlePaint;
        private final TextPaint descriptionPaint;
        private final CheckBoxBase checkBoxBase;
        private final int checkBoxSize = 18;
        private final int textMaxWidth;
        private final ImageReceiver imageReceiver;
        private final AvatarDrawable avatarDrawable;
        private TLRPC.User user;
        private boolean isCall;

        private String title;
        private StaticLayout titleText;
        private String description;
        private StaticLayout descriptionText;

        private ContactLayout(AiChatMessageCell cell, int backgroundWidth, boolean isCall) {
            super(cell);
            this.isCall = isCall;
            // Because the row draws through the host cell, the cell must be invalidated whenever a
            // non-null avatar bitmap arrives, or the new image would not appear until the next
            // redraw.
            imageReceiver = new ImageReceiver() {
                @Override
                protected boolean setImageBitmapByKey(Drawable drawable, String key, int type, boolean memCache, int guid) {
                    if (drawable != null)
                        cell.invalidate();
                    return super.setImageBitmapByKey(drawable, key, type, memCache, guid);
                }
            };

            avatarDrawable = new AvatarDrawable();
            avatarDrawable.setTextSize(AndroidUtilities.dp(18));
            avatarDrawable.setTextTypeFace(Theme.getAiTypeFaceBold());
            imageReceiver.setRoundRadius(AndroidUtilities.dp(32));
            imageReceiver.setCrossfadeWithOldImage(false);
            imageReceiver.setCrossfadeDuration(0);
            imageReceiver.setCrossfadeByScale(0);

            imageReceiver.setGradientBitmap(null);

            imageReceiver.setDelegate((receiver, set, thumb, memCache) -> {
                if (set)
                    cell.invalidate();
            });

            int imageWidth = AndroidUtilities.dp(48);
            // The avatar's left edge; with a width of 300 the avatar spans 252 to 300 in dp-scaled
            // pixels.
            int imageOffset = backgroundWidth - imageWidth;

            // avatar sits at the right edge, texts are right-aligned to its left
            imageReceiver.setImageCoords(imageOffset, 0, imageWidth, imageWidth);
            // Texts end 16dp before the avatar and are aligned to this right edge in draw.
            textMaxWidth = imageOffset - AndroidUtilities.dp(16);

            titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            titlePaint.setTextSize(AndroidUtilities.dp(14));
            titlePaint.setColor(Color.WHITE);
            titlePaint.setTypeface(Theme.getAiTypeFaceRegular());

            descriptionPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            descriptionPaint.setTextSize(AndroidUtilities.dp(12));
            descriptionPaint.setColor(ColorUtils.setAlphaComponent(Color.WHITE, 0xb3));
            descriptionPaint.setTypeface(Theme.getAiTypeFaceRegular());

            checkBoxBase = new CheckBoxBase(cell, this.checkBoxSize, cell.getResourcesProvider());
            checkBoxBase.setColor(Theme.key_checkbox, Theme.key_color_blue, Theme.key_checkboxCheck);
            checkBoxBase.setDrawUnchecked(false);
            checkBoxBase.setBackgroundType(6);
            checkBoxBase.setBounds(0, 0, AndroidUtilities.dp(this.checkBoxSize), AndroidUtilities.dp(this.checkBoxSize));

        }

        /**
         * Fills the row from a user, or clears it on null, and then asks the cell to lay out
         * again, since the row height can change.
         */
        private void setItem(TLRPC.User user) {
            this.user = user;
            if (user != null) {
                this.title = ContactsController.formatName(user);

                if (!TextUtils.isEmpty(user.phone)) {
                    // The number is formatted by PhoneFormat with a leading plus and then passed
                    // through NumberUtils.toPersian; with no phone the description line is left
                    // out.
                    this.description = NumberUtils.toPersian(PhoneFormat.getInstance().format("+" + user.phone));
                } else {
                    this.description = null;
                }

                // Each layout is given the measured width of its own text, and draw right-aligns
                // by that layout width; a null text gives width 0.
                int titleWidth = this.title != null ? (int) titlePaint.measureText(this.title) : 0;
                titleText = createText(titleText, this.title, titleWidth, titlePaint);
                int descriptionWidth = this.description != null ? (int) descriptionPaint.measureText(this.description) : 0;
                descriptionText = createText(descriptionText, this.description, descriptionWidth, descriptionPaint);
                avatarDrawable.setInfo(user);
                imageReceiver.setImage(ImageLocation.getForUser(user, 1), null, avatarDrawable, null, null, 0);
            } else {
                // Clearing drops both text layouts and the image and unchecks the checkbox, so the
                // row falls back to its avatar height.
                this.title = this.description = null;
                titleText = descriptionText = null;
                imageReceiver.clearImage();
                checkBoxBase.setChecked(false, false);
            }
            AiContactsListLayout.this.cell.requestLayout();
        }

        @Override
        protected void attach() {
            imageReceiver.onAttachedToWindow();
            checkBoxBase.onAttachedToWindow();
        }

        @Override
        protected void detach() {
            imageReceiver.onDetachedFromWindow();
            checkBoxBase.onDetachedFromWindow();
        }

        @Override
        protected void draw(Canvas canvas) {
            // Centers the shorter of texts and avatar against the taller: with texts 36 high and a
            // 48 avatar the offset is -6, so the texts start at y 6 and the avatar stays at 0.
            int imageOffset = (int) ((getTextsHeight() - imageReceiver.getImageHeight()) / 2f);
            int y = Math.max(-imageOffset, 0);
            if (titleText != null) {
                canvas.save();
                // Shifting by textMaxWidth minus the layout width makes the text end at
                // textMaxWidth.
                canvas.translate(textMaxWidth - titleText.getWidth(), y);
                titleText.draw(canvas);
                canvas.restore();
                y += titleText.getHeight();
            }
            if (descriptionText != null) {
                canvas.save();
                canvas.translate(textMaxWidth - descriptionText.getWidth(), y);
                descriptionText.draw(canvas);
                canvas.restore();
            }
            canvas.save();
            canvas.translate(0, Math.max(imageOffset, 0));
            imageReceiver.draw(canvas);
            canvas.restore();
        }

        @Override
        protected void setPressed(boolean pressed) {
        }

        private int getTextsHeight() {
            return (titleText != null ? titleText.getHeight() : 0) + (descriptionText != null ? descriptionText.getHeight() : 0);
        }


        @Override
        protected int height() {
            // The row is as tall as the taller of the avatar and the stacked texts.
            return (int) Math.max(imageReceiver.getImageHeight(), getTextsHeight());
        }
    }
}
