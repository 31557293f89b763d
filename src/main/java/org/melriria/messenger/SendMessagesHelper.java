/*
 * Builds a JSON sendMessage request for a chat, carrying either text or a reference to a rubino
 * post or story, and sends it through the account's MessengerNetwork. Both sendMessage variants
 * start from createInput, which maps the peer to the server's object guid and adds a random id and
 * the notify flag, and then hand the input to send. On success it posts dialogsNeedReload and, for
 * a post or story, the matching sent event on the account's NotificationCenter; failures are only
 * logged. A static helper also grabs a frame from a video file.
 */
package org.melriria.messenger;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.json.JSONObject;
import org.melriria.tgnet.TLObject;
import org.melriria.tgnet.TLRPC;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import ir.aaap.messengercore.network.Network;
import syviRel.proxy.IdStorage;

/** Sends messages (text, or a shared social post or story) to a messenger chat. */
public class SendMessagesHelper extends BaseController {

    /**
     * One helper per account slot, created on first use by getInstance with double-checked
     * locking.
     */
    private static final SendMessagesHelper[] Instance = new SendMessagesHelper[UserConfig.MAX_ACCOUNT_COUNT];
    /**
     * One generator shared by every instance for the rnd values.
     */
    private static final SecureRandom random = new SecureRandom();

    public static SendMessagesHelper getInstance(int num) {
        SendMessagesHelper localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (SendMessagesHelper.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new SendMessagesHelper(num);
                }
            }
        }
        return localInstance;
    }

    public SendMessagesHelper(int instance) {
        super(instance);
    }

    /** The video's frame nearest the time (in microseconds), or null when it cannot be read. */
    public static Bitmap createVideoThumbnailAtTime(String path, long time) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // OPTION_CLOSEST_SYNC returns the sync frame nearest the time, so the frame can lie
            // somewhat before or after it.
            return retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        } finally {
            try {
                // Released in finally on success and failure alike; an error from release is
                // ignored so it cannot replace the result.
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    public void sendMessage(String message, long peer, MessageObject replyToMsg, MessageObject replyToTopMsg, TLObject webPage, boolean searchLinks,
                            ArrayList<TLRPC.MessageEntity> entities, TLObject replyMarkup, HashMap<String, String> params, boolean notify, int scheduleDate) {
        // Null or empty text sends nothing and triggers no event.
        if (message == null || message.isEmpty()) {
            return;
        }
        try {
            JSONObject input = createInput(peer, notify);
            input.put("text", message);
            // Passing 0 means no extra event, so a text message triggers only dialogsNeedReload.
            send(input, 0);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public void sendMessage(TLRPC.MessageMedia media, long peer, MessageObject replyToMsg, MessageObject replyToTopMsg, TLObject webPage, boolean searchLinks,
                            ArrayList<TLRPC.MessageEntity> entities, TLObject replyMarkup, HashMap<String, String> params, boolean notify, int scheduleDate) {
        try {
            JSONObject input = createInput(peer, notify);
            int sentEvent;
            // Only post or story media that carry their data are sent; any other media, or one
            // without data, returns without a request.
            if (media instanceof TLRPC.TL_messageMediaRubinoPost && ((TLRPC.TL_messageMediaRubinoPost) media).rubinoPostData != null) {
                TLRPC.TL_messageMediaRubinoPost post = (TLRPC.TL_messageMediaRubinoPost) media;
                JSONObject data = new JSONObject();
                data.put("post_id", post.rubinoPostData.post_id);
                data.put("post_profile_id", post.rubinoPostData.post_profile_id);
                input.put("rubino_post", data);
                sentEvent = NotificationCenter.rubinoPostSent;
            } else if (media instanceof TLRPC.TL_messageMediaRubinoStory && ((TLRPC.TL_messageMediaRubinoStory) media).rubinoStoryData != null) {
                TLRPC.TL_messageMediaRubinoStory story = (TLRPC.TL_messageMediaRubinoStory) media;
                JSONObject data = new JSONObject();
                data.put("story_id", story.rubinoStoryData.story_id);
                data.put("story_profile_id", story.rubinoStoryData.story_profile_id);
                input.put("rubino_story", data);
                sentEvent = NotificationCenter.rubinoStorySent;
            } else {
                return;
            }
            send(input, sentEvent);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private JSONObject createInput(long peer, boolean notify) throws Exception {
        JSONObject input = new JSONObject();
        // The numeric peer is turned into the dialog id the server expects, through IdStorage.
        input.put("object_guid", IdStorage.getInstance().getDialogId(peer));
        // The rnd value is Math.abs of a random long, drawn anew on each send.
        input.put("rnd", Math.abs(random.nextLong()));
        input.put("notify", notify);
        return input;
    }

    /** Sends the message; once the server has it, sentEvent (when not 0) is posted after dialogsNeedReload. */
    private void send(JSONObject input, int sentEvent) {
        MessengerNetwork.getInstance(currentAccount).send("sendMessage", input, new Network.ResponseListener() {
            @Override
            public void onResponse(String result) {
                // Runs on the main thread because MessengerNetwork posts the response there, so
                // the events are delivered directly.
                getNotificationCenter().postNotificationName(NotificationCenter.dialogsNeedReload);
                if (sentEvent != 0) {
                    getNotificationCenter().postNotificationName(sentEvent);
                }
            }

            @Override
            public void onError(Exception error) {
                FileLog.e(error);
            }
        });
    }
}
