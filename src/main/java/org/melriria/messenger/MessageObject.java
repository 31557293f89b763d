package org.melriria.messenger;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.style.StyleSpan;
import android.util.LongSparseArray;
import android.util.SparseArray;

import org.melriria.tgnet.TLRPC;
import org.melriria.ui.Cells.ChatMessageCell;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.regex.Matcher;

import ir.jallavan.ai.model.Ai_messages;

/**
 * A message as the chat shows it: the stored message, its display text (assistant markdown
 * turned into spans) and, for a streamed assistant answer, the part of the text shown so far.
 */
public class MessageObject {

    public final int currentAccount;
    public TLRPC.Message messageOwner;
    public CharSequence messageText;
    public CharSequence caption;
    public ArrayList<TLRPC.PhotoSize> photoThumbs;
    public MessageObject replyMessageObject;
    public boolean scheduled;
    public boolean forceUpdate;
    public boolean deleted;

    /** The stream's text animation has begun, and some streamed text is on screen. */
    public boolean streamStarted;
    public boolean streamTextStarted;

    private final StringBuilder streamBuffer = new StringBuilder();
    private int streamShownLength;
    private boolean streamFinished;

    /** A code block of a message: its laid-out text and its language name. */
    public static class TextLayoutBlock {
        public StaticLayout textLayout;
        public String language;
    }

    /** Messages drawn as one group, and where the group's background was drawn during an animation. */
    public static class GroupedMessages {
        public final ArrayList<MessageObject> messages = new ArrayList<>();
        public final TransitionParams transitionParams = new TransitionParams();

        public static class TransitionParams {
            public ChatMessageCell cell;
            public float left;
            public float top;
            public float right;
            public float bottom;
            public float offsetLeft;
            public float offsetTop;
            public float offsetRight;
            public float offsetBottom;
            public boolean backgroundChangeBounds;
            public boolean pinnedTop;
            public boolean pinnedBotton;
        }
    }

    public MessageObject(int accountNum, TLRPC.Message message, boolean generateLayout, boolean checkMediaExists) {
        this(accountNum, message, (SparseArray<TLRPC.User>) null, generateLayout, checkMediaExists);
    }

    public MessageObject(int accountNum, TLRPC.Message message, SparseArray<TLRPC.User> users, boolean generateLayout, boolean checkMediaExists) {
        currentAccount = accountNum;
        messageOwner = message;
        if (users != null && message.from_id != null && message.from_id.user_id != 0) {
            TLRPC.User user = users.get((int) message.from_id.user_id);
            if (user != null) {
                MessagesController.getInstance(accountNum).putUser(user, true);
            }
        }
        photoThumbs = new ArrayList<>();
        if (message.media instanceof Ai_messages.Ai_imageGeneratedMessage && ((Ai_messages.Ai_imageGeneratedMessage) message.media).generatedPhotoSize != null) {
            photoThumbs.add(((Ai_messages.Ai_imageGeneratedMessage) message.media).generatedPhotoSize);
        } else if (message.action != null && message.action.photo != null) {
            photoThumbs.addAll(message.action.photo.sizes);
        }
        updateMessageText(null, null, null, null);
    }

    /** The assistant content attached to the message, or null. */
    public static Ai_messages.AiMediaMessage getAiMessage(MessageObject messageObject) {
        if (messageObject == null || messageObject.messageOwner == null) {
            return null;
        }
        TLRPC.MessageMedia media = messageObject.messageOwner.media;
        return media instanceof Ai_messages.AiMediaMessage ? (Ai_messages.AiMediaMessage) media : null;
    }

    public static long getPeerId(TLRPC.Peer peer) {
        return DialogObject.getPeerDialogId(peer);
    }

    /** Animated emoji are not used here; the text comes back as a spannable copy. */
    public static Spannable replaceAnimatedEmoji(CharSequence text, ArrayList<TLRPC.MessageEntity> entities, Paint.FontMetricsInt fontMetricsInt) {
        return text instanceof Spannable ? (Spannable) text : new SpannableStringBuilder(text == null ? "" : text);
    }

    /** Builds the display text again from the message (only the shown part while it streams). */
    public void updateMessageText(AbstractMap<Long, TLRPC.User> users, AbstractMap<Long, TLRPC.Chat> chats, LongSparseArray<TLRPC.User> sUsers, LongSparseArray<TLRPC.Chat> sChats) {
        String text;
        if (streamStarted) {
            text = streamBuffer.substring(0, streamShownLength);
        } else {
            text = messageOwner.message != null ? messageOwner.message : "";
        }
        messageText = messageOwner.isForAi ? formatAssistantText(text) : text;
    }

    /** Headings (#), list lines (-, *, +, 1.) and **bold** of the assistant's markdown become spans. */
    private static CharSequence formatAssistantText(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int lineStart = 0;
        while (lineStart <= builder.length()) {
            int lineEnd = builder.toString().indexOf('\n', lineStart);
            if (lineEnd == -1) {
                lineEnd = builder.length();
            }
            String line = builder.subSequence(lineStart, lineEnd).toString();
            Matcher header = HeaderSpan.PATTERN.matcher(line);
            Matcher list = ListSpan.PATTERN.matcher(line);
            if (header.matches()) {
                int markerEnd = lineStart + header.start(2);
                builder.setSpan(new HeaderSpan.MarkerSpan(), lineStart, markerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new HeaderSpan(header.group(1).length()), markerEnd, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (list.matches()) {
                boolean ordered = list.group(3) != null;
                int level = list.group(1).replace("\t", "    ").length() / 2;
                String number = ordered ? list.group(3) + list.group(4) : null;
                int textStart = lineStart + list.start(5);
                builder.setSpan(new ListSpan.MarkerSpan(), lineStart, textStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ListSpan(ordered, level, number, true), lineStart, lineEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            lineStart = lineEnd + 1;
        }
        int start;
        int from = 0;
        while ((start = builder.toString().indexOf("**", from)) != -1) {
            int end = builder.toString().indexOf("**", start + 2);
            if (end == -1) {
                break;
            }
            builder.delete(end, end + 2);
            builder.delete(start, start + 2);
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            from = end - 2;
        }
        return builder;
    }

    /** Adds streamed text; with {@code seed} the text is the start of the answer and is shown at once. */
    public void appendStreamText(CharSequence text, boolean seed) {
        if (text == null) {
            return;
        }
        if (seed) {
            streamBuffer.setLength(0);
            streamBuffer.append(text);
            streamShownLength = streamBuffer.length();
            streamFinished = false;
        } else {
            streamBuffer.append(text);
        }
    }

    public void startStreamAnimation() {
        streamStarted = true;
        streamFinished = false;
        updateMessageText(null, null, null, null);
    }

    /**
     * One step of the typing animation: shows a few more characters. True while text is left to
     * show or the stream has not ended yet.
     */
    public boolean checkStreamAnimation() {
        int total = streamBuffer.length();
        if (streamShownLength < total) {
            int step = Math.max(2, (total - streamShownLength) / 8);
            streamShownLength = Math.min(total, streamShownLength + step);
            streamTextStarted = true;
            updateMessageText(null, null, null, null);
            return true;
        }
        return !streamFinished;
    }

    /** The server finished the answer; the animation ends once all of it is shown. */
    public void streamEnded() {
        streamFinished = true;
    }

    /** Stores the whole streamed text as the message's text. */
    public void applyMessageOnStreamEnd() {
        if (streamBuffer.length() > 0) {
            messageOwner.message = streamBuffer.toString();
        }
    }

    /** Stops the animation and shows the whole text. */
    public void cancelStreamAnimation() {
        streamShownLength = streamBuffer.length();
        streamFinished = true;
        streamStarted = false;
        updateMessageText(null, null, null, null);
    }

    public int getId() {
        return messageOwner.id;
    }

    public long getDialogId() {
        if (messageOwner.dialog_id != 0) {
            return messageOwner.dialog_id;
        }
        return DialogObject.getPeerDialogId(messageOwner.peer_id);
    }

    public boolean isOut() {
        return messageOwner.out;
    }

    public boolean isAiErrorMessage() {
        return messageOwner.media instanceof Ai_messages.Ai_messageError;
    }

    public boolean isRubinoPost() {
        return messageOwner.media instanceof TLRPC.TL_messageMediaRubinoPost;
    }

    public boolean isRubinoStory() {
        return messageOwner.media instanceof TLRPC.TL_messageMediaRubinoStory;
    }

    /** Messages here carry no documents, so none is a video, round video, voice note, song or invoice. */
    public boolean isVideo() {
        return false;
    }

    public boolean isRoundVideo() {
        return false;
    }

    public boolean isVoice() {
        return false;
    }

    public boolean isMusic() {
        return false;
    }

    public boolean isInvoice() {
        return false;
    }

    /** A voice note's transcription can be open; without voice notes it never is. */
    public boolean isVoiceTranscriptionOpen() {
        return isVoice();
    }
}
