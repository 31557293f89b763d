/*
 * Resolves the peer from the fragment arguments when the fragment is created, and refuses creation
 * when no peer is found. Building the view depends on that check: it sets the action bar title
 * from whichever peer was found and shows only a centred "no messages" label on a white
 * background.
 */
package org.melriria.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.rbmain.a.R;

import org.melriria.messenger.ContactsController;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessagesController;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * The chat with a user ({@code "user_id"} in the arguments) or a group or channel
 * ({@code "chat_id"}). Its title is the peer's name; the message history is not kept on this
 * device, so the chat starts empty.
 */
public class ChatActivity extends BaseFragment {

    private TLRPC.User currentUser;
    private TLRPC.Chat currentChat;

    public ChatActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        // A missing arguments bundle or a missing key both give 0, which is read as "not given".
        int userId = arguments != null ? arguments.getInt("user_id", 0) : 0;
        int chatId = arguments != null ? arguments.getInt("chat_id", 0) : 0;
        // When both ids are set, user_id wins and chat_id is ignored.
        if (userId != 0) {
            currentUser = MessagesController.getInstance(currentAccount).getUser(userId);
        } else if (chatId != 0) {
            currentChat = MessagesController.getInstance(currentAccount).getChat(chatId);
        }
        // Returning false before calling super stops the fragment from being created. That is why
        // the else branch in createView can read currentChat without a null check.
        if (currentUser == null && currentChat == null) {
            return false;
        }
        return super.onFragmentCreate();
    }

    @Override
    public View createView(Context context) {
        if (currentUser != null) {
            actionBar.setTitle(ContactsController.formatName(currentUser));
        } else {
            actionBar.setTitle(currentChat.title);
        }
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        TextView emptyView = new TextView(context);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        emptyView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(LocaleController.getString(R.string.NoMessages));
        frameLayout.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        // The base fragment keeps its own reference to the root view, so it is stored here as well
        // as returned.
        fragmentView = frameLayout;
        return fragmentView;
    }
}
