/*
 * Declares plain field holders that extend TLObject, with no reading, writing or behaviour of
 * their own. Several come as a base class plus an empty TL_ subclass, so code can tell the
 * concrete kind with instanceof while reading the base fields. Message ties the others together:
 * it points to sender and chat peers, optional media or action, text entities and a forward
 * header, plus fields for assistant chat sessions.
 */
package org.melriria.tgnet;

import java.util.ArrayList;

import ir.jallavan.ai.model.Reference;
import ir.velsavan.iptv.model.RubinoPostData;
import ir.velsavan.iptv.model.RubinoStoryData;

/** The plain data objects that the app passes around: users, chats, dialogs, messages, photos. */
public class TLRPC {

    /**
     * Passed as the error argument of RequestDelegate.run; text carries the error as a string.
     */
    public static class TL_error extends TLObject {
        public String text;
    }

    /**
     * Each id starts at 0 until set; User and Chat use int ids, so comparing them with these long
     * fields widens the int.
     */
    public static class Peer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class FileLocation extends TLObject {
        public long volume_id;
        public int local_id;
    }

    public static class PhotoSize extends TLObject {
        public FileLocation location;
        public int w;
        public int h;
        /**
         * bytes starts null, unlike the list fields in Photo, and must be null-checked.
         */
        public byte[] bytes;
    }

    public static class VideoSize extends TLObject {
        public FileLocation location;
    }

    public static class Photo extends TLObject {
        public long id;
        /**
         * Both lists start empty, so a fresh Photo can be iterated without null checks.
         */
        public ArrayList<PhotoSize> sizes = new ArrayList<>();
        public ArrayList<VideoSize> video_sizes = new ArrayList<>();
    }

    public static class UserProfilePhoto extends TLObject {
        public long photo_id;
        public FileLocation photo_small;
        public FileLocation photo_big;
    }

    /**
     * Adds no fields; it only marks the concrete kind for instanceof checks.
     */
    public static class TL_userProfilePhoto extends UserProfilePhoto {
    }

    public static class User extends TLObject {
        public int id;
        public String first_name;
        public String last_name;
        public String username;
        public String phone;
        public UserProfilePhoto photo;
        public boolean self;
        public boolean support;
    }

    public static class TL_chatAdminRights extends TLObject {
        public boolean post_messages;
    }

    public static class Chat extends TLObject {
        public int id;
        public String title;
        public String username;
        public boolean creator;
        public boolean megagroup;
        public boolean gigagroup;
        public boolean verified;
        public int participants_count;
        /**
         * Null until set, while participants_count and the flags start at 0 and false.
         */
        public TL_chatAdminRights admin_rights;
    }

    /** A broadcast channel (or, with {@code megagroup}, a supergroup). */
    public static class TL_channel extends Chat {
    }

    public static class Dialog extends TLObject {
        public long id;
        public int folder_id;
    }

    public static class TL_dialog extends Dialog {
    }

    public static class InputFile extends TLObject {
        public long id;
    }

    public static class InputDocument extends TLObject {
    }

    public static class MessageEntity extends TLObject {
        /**
         * Marks a run of the message text starting at offset and spanning length; the subclasses
         * below say what the run is.
         */
        public int offset;
        public int length;
    }

    /** Kinds of text entities: style runs, code, and links. */
    public static class TL_messageEntityBold extends MessageEntity {
    }

    public static class TL_messageEntityCode extends MessageEntity {
    }

    public static class TL_messageEntityPre extends MessageEntity {
        public String language;
    }

    /**
     * Has no url field, unlike TL_messageEntityTextUrl, so its target can only come from the
     * covered text itself.
     */
    public static class TL_messageEntityUrl extends MessageEntity {
    }

    public static class TL_messageEntityTextUrl extends MessageEntity {
        public String url;
    }

    public static class TL_messageEntityMention extends MessageEntity {
    }

    public static class MessageFwdHeader extends TLObject {
        public Peer from_id;
        public int channel_post;
        public Peer saved_from_peer;
        public int saved_from_msg_id;
    }

    public static class MessageAction extends TLObject {
        public Photo photo;
    }

    /**
     * The base holds only title and description; the two Rubino subclasses add a post or story
     * payload, told apart by instanceof.
     */
    public static class MessageMedia extends TLObject {
        public String title;
        public String description;
    }

    public static class TL_messageMediaRubinoPost extends MessageMedia {
        public RubinoPostData rubinoPostData;
    }

    public static class TL_messageMediaRubinoStory extends MessageMedia {
        public RubinoStoryData rubinoStoryData;
    }

    public static class Message extends TLObject {
        public int id;
        public Peer from_id;
        public Peer peer_id;
        public long dialog_id;
        public int date;
        public String message;
        public boolean out;
        public MessageMedia media;
        public MessageAction action;
        /**
         * entities starts as an empty list, while references stays null until set, so only
         * references needs a null check.
         */
        public ArrayList<MessageEntity> entities = new ArrayList<>();
        public MessageFwdHeader fwd_from;
        /** Sources the assistant names for its answer. */
        public ArrayList<Reference> references;
        /** True while the assistant is still streaming this message's text. */
        public boolean isStreamMessage;
        /** True for a message of a chat-assistant session; {@code aiSessionId} names the session. */
        public boolean isForAi;
        public String aiSessionId;
    }

    public static class TL_photos_photo extends TLObject {
        public Photo photo;
    }

    public static class TL_photos_uploadProfilePhoto extends TLObject {
        /**
         * flags is stored as given; no bit meanings are defined here.
         */
        public int flags;
        public InputFile file;
        public InputFile smallFile;
        public InputFile video;
        /**
         * video_start_ts is a double, so it can hold a fractional value.
         */
        public double video_start_ts;
    }

    /** The identities a user may post as in a channel; the assistant chat has none. */
    public static class TL_channels_sendAsPeers extends TLObject {
    }
}
