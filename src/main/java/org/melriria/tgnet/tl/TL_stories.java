package org.melriria.tgnet.tl;

import java.util.ArrayList;

import ir.velsavan.iptv.model.RubinoProfileObject;
import ir.velsavan.iptv.model.StoryObject;

import org.melriria.tgnet.TLObject;
import org.melriria.tgnet.TLRPC;

/** Story requests and answers: the stories of each peer, one story, and who viewed a story. */
public class TL_stories {

    public static class StoryItem extends TLObject {
        public int id;
        public int date;
        public StoryObject storyObject;
    }

    /** The stories of one peer; {@code rubinoProfileId} is the social profile they belong to. */
    public static class PeerStories extends TLObject {
        public TLRPC.Peer peer;
        public ArrayList<StoryItem> stories = new ArrayList<>();
        public String rubinoProfileId;
    }

    public static class TL_stories_getAllStories extends TLObject {
    }

    public static class TL_stories_allStories extends TLObject {
        public int count;
        public ArrayList<PeerStories> peer_stories = new ArrayList<>();
        public ArrayList<TLRPC.User> users = new ArrayList<>();
    }

    /** The answer when the story list has not changed since the last request. */
    public static class TL_stories_allStoriesNotModified extends TLObject {
    }

    public static class TL_stories_peerStories extends TLObject {
        public PeerStories stories;
    }

    public static class StoryView extends TLObject {
        public RubinoProfileObject rubinoProfileObject;
    }

    public static class TL_storyView extends StoryView {
    }

    public static class TL_stories_getStoryViewsList extends TLObject {
        public int id;
        public String offset;
        public int limit;
    }

    public static class StoryViewsList extends TLObject {
        public int views_count;
        public ArrayList<StoryView> views = new ArrayList<>();
        public boolean hasContinue;
        public String next_offset;
    }
}
