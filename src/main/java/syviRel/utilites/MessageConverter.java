/*
 * Builds the TLRPC.Message objects the assistant chat shows. A message from the server takes its
 * id from IdStorage's assistant-message numbers (1, 2, …). A message made on this device (the
 * user's text, a local assistant message or an error) takes the next negative number from one
 * shared counter, so the two id ranges never meet. mediaOf picks the rich content in a fixed
 * order: an image task, then contacts, then the first non-empty card list. A stream update is
 * rewritten as a one-field AiMessage so that it goes through the same choice.
 */
package syviRel.utilites;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ir.jallavan.ai.model.AiMessage;
import ir.jallavan.ai.model.AiStreamUpdateMessage;
import ir.jallavan.ai.model.Ai_messages;

import org.melriria.messenger.MessageObject;
import org.melriria.tgnet.TLRPC;

import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import syviRel.proxy.IdStorage;

/**
 * Turns assistant messages into the chat messages the UI draws. Rich content becomes the media
 * of the message: an image task, a contact list, or a card list (type 0 video, 2 posts, 3
 * profiles, 4 channels).
 */
public class MessageConverter {

    /**
     * One Gson instance serves every call; Gson is thread-safe, so it can be shared as a static.
     */
    private static final Gson gson = new Gson();
    /** Local messages (typed by the user, errors) get negative ids, apart from server messages. */
    private static final AtomicInteger lastLocalId = new AtomicInteger();

    /**
     * The account argument is not read here; only the AiMessage fields and the two flags shape the
     * result.
     */
    public static TLRPC.Message convertAiMessageToTlMessage(int account, AiMessage aiMessage, boolean isOut, boolean isStreamMessage) {
        TLRPC.Message message = new TLRPC.Message();
        // The same message_id always maps back to the same number, so a message that arrives again
        // keeps its id. Without a message_id, the first local message gets -1, the next -2, and so
        // on.
        message.id = aiMessage.message_id != null ? IdStorage.getInstance().generateAiMessageId(aiMessage.message_id) : lastLocalId.decrementAndGet();
        // A missing text becomes "" so that the message text is never null.
        message.message = aiMessage.text_content != null ? aiMessage.text_content : "";
        message.date = aiMessage.created_at;
        message.out = isOut;
        // isForAi is the opposite of out: true for the assistant's messages and false for the
        // user's own.
        message.isForAi = !isOut;
        message.aiSessionId = aiMessage.session_id;
        message.isStreamMessage = isStreamMessage;
        message.references = aiMessage.references;
        // This is null when the message has no rich content, so the UI shows plain text.
        message.media = mediaOf(aiMessage);
        return message;
    }

    /** The media for the value of a "set" stream update, or null when it carries none. */
    public static TLRPC.MessageMedia convertToAiMedia(AiStreamUpdateMessage update) {
        // Both parts are needed to build the one-field JSON below; an update without them carries
        // no media.
        if (update.parameter_name == null || update.set_value == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        // The name() of parameter_name becomes the only key. It must match an AiMessage field for
        // Gson to fill it; Gson skips unknown keys, so the parsed message would then have no
        // content and mediaOf would return null.
        json.add(update.parameter_name.name(), update.set_value);
        // For example, a key of image_content yields an AiMessage with only image_content set, so
        // mediaOf returns an image task.
        return mediaOf(gson.fromJson(json, AiMessage.class));
    }

    /** A message of the current user (isOut) or the assistant, made on this device. */
    public static MessageObject createAiMessage(int account, String text, boolean isStreamMessage, boolean isOut) {
        // The id is negative and the date is the current time in seconds; the text is used as
        // given, null included.
        TLRPC.Message message = localMessage(text);
        message.out = isOut;
        message.isForAi = !isOut;
        message.isStreamMessage = isStreamMessage;
        return new MessageObject(account, message, true, true);
    }

    public static TLRPC.Message createAiErrorMessage(int account, String text) {
        TLRPC.Message message = localMessage(text);
        // The error media marks this message, which has no out or isForAi set here, as an error
        // for the UI to draw.
        message.media = new Ai_messages.Ai_messageError();
        return message;
    }

    /** A photo size holding the decoded bytes of a Base64 image of width x height. */
    public static TLRPC.PhotoSize getStrippedSize(String base64Image, boolean urlSafe, int width, int height) {
        // A null image gives a null size instead of an exception.
        if (base64Image == null) {
            return null;
        }
        // For a data URL, only the part after the first comma is kept, which drops the
        // "data:…;base64," header. Other strings are decoded as they are.
        String data = base64Image.startsWith("data:") ? base64Image.substring(base64Image.indexOf(',') + 1) : base64Image;
        TLRPC.PhotoSize size = new TLRPC.PhotoSize();
        // The URL decoder expects the '-' and '_' alphabet. The MIME decoder reads the standard
        // alphabet and ignores line breaks. Bad input throws IllegalArgumentException.
        size.bytes = (urlSafe ? Base64.getUrlDecoder() : Base64.getMimeDecoder()).decode(data);
        // The width and height come from the caller; they are not read from the image data.
        size.w = width;
        size.h = height;
        return size;
    }

    /**
     * Shared by createAiMessage and createAiErrorMessage, so every local message draws from the
     * same counter.
     */
    private static TLRPC.Message localMessage(String text) {
        TLRPC.Message message = new TLRPC.Message();
        // decrementAndGet is atomic, so two threads never get the same local id.
        message.id = lastLocalId.decrementAndGet();
        message.message = text;
        message.date = (int) (System.currentTimeMillis() / 1000);
        return message;
    }

    /**
     * The first matching kind wins, so one message carries at most one kind of media.
     */
    private static TLRPC.MessageMedia mediaOf(AiMessage aiMessage) {
        if (aiMessage == null) {
            return null;
        }
        if (aiMessage.image_content != null) {
            Ai_messages.Ai_imageGeneratedMessage media = new Ai_messages.Ai_imageGeneratedMessage();
            media.imageContent = aiMessage.image_content;
            return media;
        }
        // isCall is true only when there are no chat contacts, so chat contacts win when both
        // lists are set.
        if (aiMessage.chat_contact_content != null || aiMessage.call_contact_content != null) {
            Ai_messages.Ai_messageMediaVodVerticalList media = new Ai_messages.Ai_messageMediaVodVerticalList();
            media.isCall = aiMessage.chat_contact_content == null;
            media.contactContent = media.isCall ? aiMessage.call_contact_content : aiMessage.chat_contact_content;
            return media;
        }
        // The list is built first but returned only when one of the branches below fills it.
        Ai_messages.Ai_messageMediaVodList list = new Ai_messages.Ai_messageMediaVodList();
        // The lists are checked in a fixed order: media, then hashtag, then profile, then channel.
        // An empty list counts as absent, so the next one is tried.
        if (aiMessage.media_content != null && !aiMessage.media_content.isEmpty()) {
            list.type = 0;
            list.medias.addAll(aiMessage.media_content);
        } else if (aiMessage.hashtag_content != null && !aiMessage.hashtag_content.isEmpty()) {
            list.type = 2;
            list.hashtags.addAll(aiMessage.hashtag_content);
        } else if (aiMessage.profile_content != null && !aiMessage.profile_content.isEmpty()) {
            list.type = 3;
            list.profiles.addAll(aiMessage.profile_content);
        } else if (aiMessage.channel_content != null && !aiMessage.channel_content.isEmpty()) {
            list.type = 4;
            list.channels.addAll(aiMessage.channel_content);
        } else {
            return null;
        }
        return list;
    }
}
