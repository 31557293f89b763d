package syviRel.utilites;

import ir.aaap.messengercore.model.ChatAbsObject;
import ir.aaap.messengercore.model.ChatType;
import ir.velsavan.iptv.helper.StoryController;
import ir.velsavan.iptv.model.StoryObject;

import org.melriria.tgnet.TLRPC;
import org.melriria.tgnet.tl.TL_stories;

import java.util.ArrayList;

import syviRel.ServiceLocator;
import syviRel.proxy.IdStorage;

/**
 * Turns Rubino stories into the story objects of the UI, bound to the chat the profile belongs
 * to.
 */
public class StoryConverter {

    public static TL_stories.PeerStories convertToTlPeerStory(int account, String profileId, ChatAbsObject abs, boolean isSeen,
                                                              ArrayList<TLRPC.User> users, ArrayList<StoryController.StoryIdObject> storyIds) {
        return convertToTlPeerStory(account, profileId, abs, isSeen, users, storyIds, false);
    }

    /**
     * The stories of profileId as the stories of abs's chat, one item per known story id (none
     * when withoutStories). The chat's user is added to users when that list is given. Null when
     * the chat is unknown. Seen state is recorded in the core for the chat's newest story.
     */
    public static TL_stories.PeerStories convertToTlPeerStory(int account, String profileId, ChatAbsObject abs, boolean isSeen,
                                                              ArrayList<TLRPC.User> users, ArrayList<StoryController.StoryIdObject> storyIds,
                                                              boolean withoutStories) {
        if (abs == null || abs.object_guid == null) {
            return null;
        }
        ChatType type = abs.type != null ? abs.type : ChatType.User;
        long dialogId = ChatConverter.getDialogId(abs.object_guid, type);
        TL_stories.PeerStories peerStories = new TL_stories.PeerStories();
        peerStories.rubinoProfileId = profileId;
        TLRPC.Peer peer = new TLRPC.Peer();
        if (type == ChatType.User) {
            peer.user_id = dialogId;
            if (users != null) {
                users.add(ChatConverter.convertUser(ServiceLocator.getInstance(account).getCoreMainClass(), (int) dialogId, abs, null, null));
            }
        } else {
            peer.channel_id = -dialogId;
        }
        peerStories.peer = peer;
        if (!withoutStories && storyIds != null) {
            int date = abs.story != null ? abs.story.last_story_time : 0;
            for (StoryController.StoryIdObject storyId : storyIds) {
                TL_stories.StoryItem item = new TL_stories.StoryItem();
                item.id = IdStorage.getInstance().generateStoryId(storyId.id);
                item.date = date;
                peerStories.stories.add(item);
            }
        }
        if (isSeen && abs.story != null) {
            ServiceLocator.getInstance(account).getCoreMainClass().seenRubinoStory(abs.object_guid, abs.story.last_story_time);
        }
        return peerStories;
    }

    public static TL_stories.StoryItem convertToTlStory(long dialogId, StoryObject storyObject) {
        TL_stories.StoryItem item = new TL_stories.StoryItem();
        item.id = IdStorage.getInstance().generateStoryId(storyObject.id);
        item.date = (int) storyObject.create_date;
        item.storyObject = storyObject;
        return item;
    }
}
