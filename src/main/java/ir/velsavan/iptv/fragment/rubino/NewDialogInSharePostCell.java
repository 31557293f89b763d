/*
 * Shows one chat as a fixed-height tile for choosing where to send a post: a round 56 dp avatar, a
 * check mark over its lower right and a two-line name below. setDialog fills it from the account's
 * users or chats and sets the check without animation; setSelected alone changes the check later,
 * animated or not.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ContactsController;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.UserConfig;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.AvatarDrawable;
import org.melriria.ui.Components.BackupImageView;
import org.melriria.ui.Components.CheckBox2;
import org.melriria.ui.Components.LayoutHelper;

/**
 * A chat to share a post with: its round avatar with a check mark when chosen, and its name
 * below. A positive id is a user, a negative one a group or channel.
 */
public class NewDialogInSharePostCell extends FrameLayout {

    private final BackupImageView imageView;
    private final AvatarDrawable avatarDrawable = new AvatarDrawable();
    private final TextView nameTextView;
    private final CheckBox2 checkBox;
    /**
     * The account is read once when the cell is built, and setDialog looks users and chats up in
     * it.
     */
    private final int currentAccount = UserConfig.selectedAccount;

    public NewDialogInSharePostCell(Context context) {
        super(context);
        imageView = new BackupImageView(context);
        imageView.setRoundRadius(AndroidUtilities.dp(28));
        addView(imageView, LayoutHelper.createFrame(56, 56, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 7, 0, 0));

        nameTextView = new TextView(context);
        nameTextView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        nameTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        nameTextView.setMaxLines(2);
        nameTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Two lines are always kept, even for a short name, so every tile's text starts and ends
        // at the same height.
        nameTextView.setLines(2);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        addView(nameTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 6, 66, 6, 0));

        checkBox = new CheckBox2(context, 21);
        checkBox.setColor(Theme.key_dialogBackground, Theme.key_dialogBackground, Theme.key_checkboxCheck);
        // Nothing is drawn while unchecked; the mark shows only for a chosen chat.
        checkBox.setDrawUnchecked(false);
        // Centred, then pushed 19 dp right and 42 dp down, the 24 dp box overlaps the avatar's
        // lower right edge.
        addView(checkBox, LayoutHelper.createFrame(24, 24, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 19, 42, 0, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the height is fixed, at 103 dp: 7 dp above the 56 dp avatar, the name from 66 dp
        // down and room below it; the width is whatever the parent gives.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(103), MeasureSpec.EXACTLY));
    }

    /**
     * name, when given, replaces the chat's own name (e.g. a search result with its match marked).
     */
    public void setDialog(int uid, boolean checked, CharSequence name) {
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        if (uid > 0) {
            TLRPC.User user = messagesController.getUser(uid);
            avatarDrawable.setInfo(user);
            // With no name given and no user found, the name is left empty.
            nameTextView.setText(name != null ? name : user != null ? ContactsController.formatName(user.first_name, user.last_name) : "");
            imageView.setForUserOrChat(user, avatarDrawable);
        } else {
            // The id is negated back to the positive chat id, e.g. -25 looks up chat 25.
            TLRPC.Chat chat = messagesController.getChat(-uid);
            avatarDrawable.setInfo(chat);
            nameTextView.setText(name != null ? name : chat != null ? chat.title : "");
            imageView.setForUserOrChat(chat, avatarDrawable);
        }
        // Not animated, since this binds the cell rather than answering a tap.
        setSelected(checked, false);
    }

    public void setSelected(boolean selected, boolean animated) {
        checkBox.setChecked(selected, animated);
    }
}
