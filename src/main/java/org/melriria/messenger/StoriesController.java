package org.melriria.messenger;

import org.melriria.tgnet.TLRPC;
import org.melriria.tgnet.tl.TL_stories;

import java.util.HashMap;

/** The stories of the peers an account follows, by their social profile id. */
public class StoriesController {

    private final int currentAccount;
    public final HashMap<String, TL_stories.PeerStories> allStoriesByProfileMap = new HashMap<>();

    public StoriesController(int account) {
        currentAccount = account;
    }

    /**
     * Takes in a list of peer stories and their users. A full answer (not {@code isNext}) replaces
     * what was known; a next page adds to it.
     */
    public void processAllStoriesResponse(TL_stories.TL_stories_allStories response, boolean isNext, boolean fromCache, boolean hidden) {
        if (response == null) {
            return;
        }
        MessagesController messagesController = MessagesController.getInstance(currentAccount);
        for (TLRPC.User user : response.users) {
            messagesController.putUser(user, fromCache);
        }
        if (!isNext) {
            allStoriesByProfileMap.clear();
        }
        for (TL_stories.PeerStories peerStories : response.peer_stories) {
            if (peerStories.rubinoProfileId != null) {
                allStoriesByProfileMap.put(peerStories.rubinoProfileId, peerStories);
            }
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_ALL);
    }
}
