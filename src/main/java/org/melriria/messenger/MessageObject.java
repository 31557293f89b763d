package org.melriria.messenger;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.LongSparseArray;
import android.util.SparseArray;

import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.ChatMessageCell;
import org.melriria.ui.Components.URLSpanMono;
import org.melriria.ui.Components.URLSpanNoUnderline;
import org.melriria.ui.Components.URLSpanReplacement;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ir.jallavan.ai.model.Ai_messages;

/**
 * A message as the chat shows it: the stored message, its display text (assistant markdown
 * turned into entities and spans) and, for a streamed assistant answer, the part of the text shown so far.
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
        messageText = messageOwner.isForAi ? formatAssistantText(text, messageOwner.entities) : text;
    }

    private static final Pattern CODE_BLOCK = Pattern.compile("```([\\w+#.-]*)\\n([\\s\\S]+?)\\n?```");
    private static final Pattern INLINE_CODE = Pattern.compile("`([^`\\n]+)`");
    private static final Pattern TEXT_URL = Pattern.compile("\\[([^\\]\\n]+)\\]\\((\\S+?)\\)");
    private static final Pattern BOLD = Pattern.compile("\\*\\*(.+?)\\*\\*");
    private static final Pattern URL = Pattern.compile("https?://[^\\s)\\]]+");
    private static final Pattern MENTION = Pattern.compile("(?<![\\w@])@[A-Za-z]\\w{2,31}");

    /**
     * The assistant's markdown as display text: code blocks (```lang), inline code, [text](url)
     * links, **bold**, plain links and @mentions become the message's entities (offsets in the
     * display text, markers removed) and the spans that draw and open them; headings (#) and list
     * lines (-, *, +, 1.) outside code get their spans, and $…$ / $$…$$ formulas are drawn.
     */
    private static CharSequence formatAssistantText(String text, ArrayList<TLRPC.MessageEntity> entities) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        HashMap<Object, TLRPC.MessageEntity> spans = new HashMap<>();
        Matcher m = CODE_BLOCK.matcher(builder);
        for (int from = 0; m.find(from); m = CODE_BLOCK.matcher(builder)) {
            String code = m.group(2);
            TLRPC.TL_messageEntityPre entity = new TLRPC.TL_messageEntityPre();
            entity.language = m.group(1);
            builder.replace(m.start(), m.end(), code);
            CodeHighlighting.Span span = new CodeHighlighting.Span(false, 0, null, entity.language, code);
            builder.setSpan(span, m.start(), m.start() + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.put(span, entity);
            from = m.start() + code.length();
        }
        int lineStart = 0;
        while (lineStart <= builder.length()) {
            int lineEnd = builder.toString().indexOf('\n', lineStart);
            if (lineEnd == -1) {
                lineEnd = builder.length();
            }
            String line = builder.subSequence(lineStart, lineEnd).toString();
            Matcher header = HeaderSpan.PATTERN.matcher(line);
            Matcher list = ListSpan.PATTERN.matcher(line);
            if (isInCode(builder, lineStart, lineEnd)) {
                // code keeps its lines as written
            } else if (header.matches()) {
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
        replaceMarked(builder, INLINE_CODE, spans, (code, g) -> new URLSpanMono(code, 0, code.length()), TLRPC.TL_messageEntityCode::new);
        replaceMarked(builder, TEXT_URL, spans, (label, g) -> new URLSpanReplacement(g.group(2), null), TLRPC.TL_messageEntityTextUrl::new);
        replaceMarked(builder, BOLD, spans, (bold, g) -> new StyleSpan(Typeface.BOLD), TLRPC.TL_messageEntityBold::new);
        markPlain(builder, URL, spans, URLSpan::new, TLRPC.TL_messageEntityUrl::new);
        markPlain(builder, MENTION, spans, URLSpanNoUnderline::new, TLRPC.TL_messageEntityMention::new);
        Matcher latex = LaTeXSpan.LATEX_PATTERN.matcher(builder);
        while (latex.find()) {
            if (!isInCode(builder, latex.start(), latex.end())) {
                try {
                    String formula = latex.group(1) != null ? latex.group(1) : latex.group(2);
                    builder.setSpan(new LaTeXSpan(formula, AndroidUtilities.dp(15), Theme.getColor(Theme.key_chat_messageTextIn)), latex.start(), latex.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (RuntimeException e) {
                    // a formula that does not parse (yet, while it streams) stays text
                }
            }
        }
        entities.clear();
        for (Map.Entry<Object, TLRPC.MessageEntity> entry : spans.entrySet()) {
            TLRPC.MessageEntity entity = entry.getValue();
            entity.offset = builder.getSpanStart(entry.getKey());
            entity.length = builder.getSpanEnd(entry.getKey()) - entity.offset;
            if (entity instanceof TLRPC.TL_messageEntityTextUrl) {
                ((TLRPC.TL_messageEntityTextUrl) entity).url = ((URLSpan) entry.getKey()).getURL();
            }
            entities.add(entity);
        }
        entities.sort((a, b) -> Integer.compare(a.offset, b.offset));
        return builder;
    }

    /** Whether [start, end) touches code, where no other markdown applies. */
    private static boolean isInCode(Spanned text, int start, int end) {
        return text.getSpans(start, end, CodeHighlighting.Span.class).length > 0 || text.getSpans(start, end, URLSpanMono.class).length > 0;
    }

    /** Each match outside code becomes its group 1 text under the span made for it. */
    private static void replaceMarked(SpannableStringBuilder builder, Pattern pattern, HashMap<Object, TLRPC.MessageEntity> spans,
                                      BiFunction<String, Matcher, Object> span, Supplier<TLRPC.MessageEntity> entity) {
        Matcher m = pattern.matcher(builder);
        for (int from = 0; from <= builder.length() && m.find(from); m = pattern.matcher(builder)) {
            if (isInCode(builder, m.start(), m.end())) {
                from = m.end();
                continue;
            }
            String inner = m.group(1);
            Object what = span.apply(inner, m);
            builder.delete(m.end(1), m.end());
            builder.delete(m.start(), m.start(1));
            builder.setSpan(what, m.start(), m.start() + inner.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spans.put(what, entity.get());
            from = m.start() + inner.length();
        }
    }

    /** Each match outside code and other links is marked as it stands. */
    private static void markPlain(SpannableStringBuilder builder, Pattern pattern, HashMap<Object, TLRPC.MessageEntity> spans,
                                  Function<String, Object> span, Supplier<TLRPC.MessageEntity> entity) {
        Matcher m = pattern.matcher(builder.toString());
        while (m.find()) {
            if (!isInCode(builder, m.start(), m.end()) && builder.getSpans(m.start(), m.end(), URLSpan.class).length == 0) {
                Object what = span.apply(m.group());
                builder.setSpan(what, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans.put(what, entity.get());
            }
        }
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
