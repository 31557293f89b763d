package syviRel.utilites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ir.aaap.messengercore.CoreMainClass;
import ir.aaap.messengercore.LoadListener;
import ir.aaap.messengercore.model.ChannelOpenSource;
import ir.aaap.messengercore.model.ChatAbsObject;
import ir.aaap.messengercore.model.ChatType;
import ir.velsavan.iptv.model.Link;
import ir.velsavan.iptv.presenter.MainClickHandler;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.MessagesController;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ChatActivity;

import java.util.Collections;

import syviRel.ServiceLocator;

/**
 * Opens what a link or reference points at: a chat of the account, an app link, or a web page.
 */
public class MessengerLinkHandler {

    private static final MessengerLinkHandler[] instances = new MessengerLinkHandler[3];

    public static synchronized MessengerLinkHandler getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new MessengerLinkHandler(account);
        }
        return instances[account];
    }

    private final int currentAccount;

    private MessengerLinkHandler(int account) {
        currentAccount = account;
    }

    /**
     * Shows the chat of objectGuid on top of fragment (or of the current screen), at messageId
     * when it is positive. A chat not known yet is loaded first. closeCurrent also closes fragment.
     */
    public void openChat(BaseFragment fragment, String objectGuid, ChatType type, long messageId, boolean highlightMessage, boolean closeCurrent, ChannelOpenSource source) {
        if (objectGuid == null) {
            return;
        }
        CoreMainClass core = ServiceLocator.getInstance(currentAccount).getCoreMainClass();
        if (core.getAbsInstant(objectGuid) != null) {
            presentChat(core, fragment, objectGuid, type, messageId, highlightMessage, closeCurrent, source);
            return;
        }
        core.getChatAbsList(Collections.singleton(objectGuid), new LoadListener<Integer>() {
            @Override
            public void onDidLoad(Integer known) {
                AndroidUtilities.runOnUIThread(() -> {
                    if (core.getAbsInstant(objectGuid) != null) {
                        presentChat(core, fragment, objectGuid, type, messageId, highlightMessage, closeCurrent, source);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                MyLog.handleException(e);
            }
        });
    }

    private void presentChat(CoreMainClass core, BaseFragment fragment, String objectGuid, ChatType type, long messageId, boolean highlightMessage, boolean closeCurrent, ChannelOpenSource source) {
        BaseFragment parent = fragment != null ? fragment
                : ApplicationLoader.applicationActivity != null ? ApplicationLoader.applicationActivity.getLastFragment() : null;
        if (parent == null) {
            return;
        }
        ChatAbsObject abs = core.getAbsInstant(objectGuid);
        long dialogId = ChatConverter.getDialogId(objectGuid, type);
        Bundle args = new Bundle();
        if (type == ChatType.User) {
            MessagesController.getInstance(currentAccount).putUser(ChatConverter.convertUser(core, (int) dialogId, abs, null, null), true);
            args.putInt("user_id", (int) dialogId);
        } else {
            MessagesController.getInstance(currentAccount).putChat(ChatConverter.convertChannelGroup(core, abs, null), true);
            args.putInt("chat_id", (int) -dialogId);
        }
        if (messageId > 0) {
            args.putInt("message_id", (int) messageId);
            args.putBoolean("highlight_message", highlightMessage);
        }
        args.putString("open_source", source != null ? source.name() : null);
        parent.presentFragment(new ChatActivity(args));
        if (closeCurrent && fragment != null) {
            fragment.finishFragment();
        }
    }

    /** Opens url in the app that handles it (a browser for web pages). */
    public void openUrl(String url) {
        if (url == null || url.isEmpty() || ApplicationLoader.applicationContext == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ApplicationLoader.applicationContext.startActivity(intent);
        } catch (Exception e) {
            MyLog.handleException(e);
        }
    }

    /** A url tapped in a message; the message's chat and title are not needed to open it. */
    public void openUrlFromMessenger(String url, String title, long dialogId) {
        openUrl(url);
    }

    /** An app link (screen, chat, page) tapped in a message. */
    public void onLinkClick(Link link) {
        new MainClickHandler().onLinkClick(link);
    }
}
