package ir.velsavan.iptv.insta;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rubinonew.model.PostSettingsObject;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.model.RubinoLocationObject;

/** Builds the draft of a post being composed, per account, before it is handed to the sender. */
public class RubinoDraftManager {

    /** A post being composed and then sent: its media, caption, place, audience and products. */
    public static class RubinoSendingPost {

        /** The steps of sending a post, in order. */
        public enum SendingStatus {
            converting,
            uploadingFile,
            uploadingThumbnail,
            uploadingCover,
            uploadingCoverThumbnail,
            sendingPost
        }

        /** Tells this draft apart from the others while it is sent. */
        public int rnd;
        public ArrayList<RGHMediaHelper.PhotoEntry> entryList = new ArrayList<>();
        public PostTypeEnum show_type;
        public String profile_id;
        public String caption;
        public String locationId;
        public RubinoLocationObject locationObject;
        public PostSettingsObject post_settings = new PostSettingsObject();
        public ArrayList<String> selectedProducts = new ArrayList<>();
        public String storeID;
    }

    private static final RubinoDraftManager[] instances = new RubinoDraftManager[3];
    private static final AtomicInteger lastRnd = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static synchronized RubinoDraftManager getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new RubinoDraftManager();
        }
        return instances[account];
    }

    /** A draft holding the one edited media, of the given type, to be posted as profileId. */
    public RubinoSendingPost createSendingPost(RGHMediaHelper.PhotoEntry entry, PostTypeEnum showType, String profileId) {
        RubinoSendingPost post = new RubinoSendingPost();
        post.rnd = lastRnd.incrementAndGet();
        post.entryList.add(entry);
        post.show_type = showType;
        post.profile_id = profileId;
        return post;
    }

    /** A reel draft: always of type Reels, whatever type is passed. */
    public RubinoSendingPost createSendingReels(RGHMediaHelper.PhotoEntry entry, PostTypeEnum showType, String profileId) {
        return createSendingPost(entry, PostTypeEnum.Reels, profileId);
    }
}
