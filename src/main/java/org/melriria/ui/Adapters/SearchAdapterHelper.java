package org.melriria.ui.Adapters;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ContactsController;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.UserConfig;
import org.melriria.tgnet.TLObject;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.Components.ShareAlert;

/**
 * The second part of a people-and-chats search: besides the screen's own local matches, it finds
 * the users and chats the account knows whose name or username contains the query. Those results
 * skip what the screen already shows ({@link #mergeResults}) and arrive through the delegate.
 */
public class SearchAdapterHelper {

    public interface SearchAdapterHelperDelegate {
        void onDataSetChanged(int searchId);

        default boolean canApplySearchResults(int searchId) {
            return true;
        }
    }

    private final boolean allResultsAreGlobal;
    private SearchAdapterHelperDelegate delegate;
    private final int currentAccount = UserConfig.selectedAccount;
    private ArrayList<TLObject> localServerSearch = new ArrayList<>();
    private final HashSet<Long> shownDialogIds = new HashSet<>();
    private String lastFoundUsername;

    public SearchAdapterHelper(boolean global) {
        allResultsAreGlobal = global;
    }

    public void setDelegate(SearchAdapterHelperDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Searches for {@code query}; a null or empty query clears the results. {@code allowUsername}
     * matches usernames (a leading '@' is ignored), {@code allowChats} lets groups and channels in,
     * {@code allowSelf} the own user. The results are delivered for {@code searchId}.
     */
    public void queryServerSearch(String query, boolean allowUsername, boolean allowChats, boolean allowBots, boolean allowSelf, boolean canAddGroupsOnly, long channelId, boolean phoneNumbers, boolean allowGlobalSearch, int type, int searchId) {
        if (TextUtils.isEmpty(query)) {
            localServerSearch = new ArrayList<>();
            lastFoundUsername = null;
            return;
        }
        String search = query.trim().toLowerCase();
        if (search.startsWith("@")) {
            search = search.substring(1);
        }
        final String finalSearch = search;
        MessagesController controller = MessagesController.getInstance(currentAccount);
        long selfId = UserConfig.getInstance(currentAccount).getClientUserId();
        ArrayList<TLObject> found = new ArrayList<>();
        ArrayList<TLRPC.Dialog> dialogs = controller.getAllDialogs();
        for (int a = 0; a < dialogs.size(); a++) {
            long did = dialogs.get(a).id;
            if (shownDialogIds.contains(did) && !allResultsAreGlobal) {
                continue;
            }
            if (did > 0) {
                TLRPC.User user = controller.getUser(did);
                if (user == null || user.support || (!allowSelf && user.id == selfId)) {
                    continue;
                }
                String name = ContactsController.formatName(user).toLowerCase();
                if (name.contains(finalSearch) || allowUsername && user.username != null && user.username.toLowerCase().contains(finalSearch)) {
                    found.add(user);
                }
            } else if (allowChats && did < 0) {
                TLRPC.Chat chat = controller.getChat(-did);
                if (chat == null) {
                    continue;
                }
                if (chat.title != null && chat.title.toLowerCase().contains(finalSearch) || allowUsername && chat.username != null && chat.username.toLowerCase().contains(finalSearch)) {
                    found.add(chat);
                }
            }
        }
        AndroidUtilities.runOnUIThread(() -> {
            if (delegate != null && !delegate.canApplySearchResults(searchId)) {
                return;
            }
            localServerSearch = found;
            lastFoundUsername = allowUsername ? finalSearch : null;
            if (delegate != null) {
                delegate.onDataSetChanged(searchId);
            }
        });
    }

    /** The screen's own results, so the helper does not list the same dialogs again. */
    public void mergeResults(ArrayList<Object> localResults) {
        shownDialogIds.clear();
        if (localResults == null) {
            return;
        }
        for (int a = 0; a < localResults.size(); a++) {
            Object result = localResults.get(a);
            if (result instanceof ShareAlert.DialogSearchResult && ((ShareAlert.DialogSearchResult) result).dialog != null) {
                shownDialogIds.add(((ShareAlert.DialogSearchResult) result).dialog.id);
            }
        }
        ArrayList<TLObject> kept = new ArrayList<>();
        for (int a = 0; a < localServerSearch.size(); a++) {
            TLObject object = localServerSearch.get(a);
            long did = object instanceof TLRPC.User ? ((TLRPC.User) object).id : -((TLRPC.Chat) object).id;
            if (!shownDialogIds.contains(did)) {
                kept.add(object);
            }
        }
        localServerSearch = kept;
    }

    public void clear() {
        localServerSearch = new ArrayList<>();
    }

    public ArrayList<TLObject> getLocalServerSearch() {
        return localServerSearch;
    }

    /** The username part of the last query, to highlight it in the found names. */
    public String getLastFoundUsername() {
        return lastFoundUsername;
    }
}
