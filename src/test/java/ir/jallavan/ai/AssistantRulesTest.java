/*
 * Exercises the assistant's controller, network helper and message converter directly, without its
 * screen. One AiApiServer is started per class, and every call to controller() stores the same
 * token for account 0 before returning its AiController. send() plays the screen's part of a
 * stream: it listens for four NotificationCenter events, calls sendMessage, and records what
 * arrives in a Stream. history() wraps loadMessages the same way, waiting for the single response.
 */
package ir.jallavan.ai;

import static ir.jallavan.ai.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.CodeHighlighting;
import org.melriria.messenger.HeaderSpan;
import org.melriria.messenger.LaTeXSpan;
import org.melriria.messenger.ListSpan;
import org.melriria.messenger.MediaDataController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.NotificationCenter;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.Components.URLSpanMono;
import org.melriria.ui.Components.URLSpanNoUnderline;
import org.melriria.ui.Components.URLSpanReplacement;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ir.aaap.messengercore.JsonHelper;
import ir.jallavan.ai.datasource.AiNetworkHelper;
import ir.jallavan.ai.datasource.AiNetworkImpl;
import ir.jallavan.ai.model.AiMessage;
import ir.jallavan.ai.model.Ai_messages;
import ir.jallavan.ai.model.GeneratedImage;
import ir.jallavan.ai.model.LoadMessageResult;
import ir.jallavan.ai.model.Location;
import ir.jallavan.ai.model.SessionObject;
import ir.velsavan.iptv.helper.AppPreferences;
import standin.AiApiServer;
import syviRel.model.MessangerOutput2;
import syviRel.network.ApiRequestMessangerRx;
import syviRel.network.FileRequestMessangerRx;
import syviRel.utilites.MessageConverter;

/** The rules under the assistant's jobs: session order and paging, streams that fail or stop, image polls, the answer's spans. */
@RunWith(RobolectricTestRunner.class)
public class AssistantRulesTest {

    private static AiApiServer server;
    /**
     * Kept so a test that clears the property can restore it.
     */
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AiApiServer();
        url = server.start(0);
        System.setProperty("ai.api.url", url);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static AiController controller() {
        // Stored on every call, so each test acts as the same user whatever the order the tests
        // run in.
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "rules-user");
        return AccountInstance.getInstance(0).getAiController();
    }

    /** What one send brought: the session the server made, the answer, or an error. */
    private static class Stream {
        /**
         * Filled only when a send starts a new session, that is, when sessionId is null.
         */
        SessionObject created;
        MessageObject answer;
        boolean ended;
        boolean failed;
    }

    /** Sends as the screen does and, like the screen, tells the controller when the answer has ended. */
    private static Stream send(String sessionId, String text, boolean image) throws Exception {
        AiController controller = controller();
        Stream stream = new Stream();
        // Only four events are registered, so the final branch handles onStreamMsgError.
        NotificationCenter.NotificationCenterDelegate observer = (id, account, args) -> {
            if (id == NotificationCenter.streamSessionCreated) {
                stream.created = (SessionObject) args[0];
            } else if (id == NotificationCenter.newStreamMsgReceived) {
                stream.answer = (MessageObject) args[0];
            } else if (id == NotificationCenter.onStreamMsgEnd) {
                stream.ended = true;
                // Called on both the end and the error path; the error branch below does the same.
                controller.onStreamAnimationEnded();
            } else {
                stream.failed = true;
                controller.onStreamAnimationEnded();
            }
        };
        int[] events = {NotificationCenter.streamSessionCreated, NotificationCenter.newStreamMsgReceived, NotificationCenter.onStreamMsgEnd, NotificationCenter.onStreamMsgError};
        for (int event : events) {
            NotificationCenter.getInstance(0).addObserver(observer, event);
        }
        // A null sessionId makes the server create a session, reported through
        // streamSessionCreated; image sets the image-generation mode.
        controller.sendMessage(1, sessionId, text, false, image, Location.Home);
        waitFor(() -> stream.answer != null || stream.failed);
        // A text starting with "long" returns as soon as the first part arrives, so the caller can
        // stop it mid-stream; a failed send also skips this wait.
        if (!stream.failed && !text.startsWith("long")) {
            waitFor(() -> stream.ended || stream.failed);
        }
        // Removing the observers keeps later sends from writing into this Stream.
        for (int event : events) {
            NotificationCenter.getInstance(0).removeObserver(observer, event);
        }
        return stream;
    }

    private static LoadMessageResult history(String sessionId, String startId) throws Exception {
        // One-slot array, because the anonymous listener cannot assign a local.
        LoadMessageResult[] result = new LoadMessageResult[1];
        controller().loadMessages(sessionId, startId, new ir.jallavan.LoadListener<LoadMessageResult>() {
            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(LoadMessageResult data) {
                result[0] = data;
            }
        });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void sessionsArePinnedFirstThenNewestAndComeInPagesOfTen() throws Exception {
        List<String> ids = new ArrayList<>();
        // Twelve new sessions, ids in order of creation, so ids.get(11) is the newest.
        for (int i = 1; i <= 12; i++) {
            ids.add(send(null, "topic " + i, false).created.session_id);
        }
        AiController controller = controller();
        // Pins the oldest one.
        controller.setPinActionOnSession(ids.get(0), true);
        waitFor(() -> controller.getSessionObjects().get(0).is_pinned);
        Thread.sleep(500);

        // true loads from the first page, which holds ten sessions.
        controller.loadSessionsList(true);
        waitFor(() -> controller.getSessionObjects().size() == 10);
        assertEquals(ids.get(0), controller.getSessionObjects().get(0).session_id);
        // After the pinned session, the rest come newest first.
        assertEquals(ids.get(11), controller.getSessionObjects().get(1).session_id);
        controller.loadSessionsList(false);
        waitFor(() -> controller.getSessionObjects().size() > 10);
        // The expected order is ids[0] (pinned), then ids[11] down to ids[1]; shown keeps only
        // this test's ids, since other tests' sessions belong to the same user.
        List<String> expected = new ArrayList<>(ids.subList(1, 12));
        Collections.reverse(expected);
        expected.add(0, ids.get(0));
        List<String> shown = new ArrayList<>();
        for (SessionObject session : controller.getSessionObjects()) {
            if (ids.contains(session.session_id)) {
                shown.add(session.session_id);
            }
        }
        assertEquals(expected, shown);

        // pins stop at ten; deleting a pinned session gives its pin back
        for (String id : ids.subList(1, 10)) {
            // Nine more pins make ten; the call returns false while the pin is accepted.
            assertFalse(controller.setPinActionOnSession(id, true));
        }
        Thread.sleep(500);
        controller.loadSessionsList(true);
        // With ten pinned, the whole first page is pinned.
        waitFor(() -> controller.getSessionObjects().size() == 10 && controller.getSessionObjects().stream().allMatch(s -> s.is_pinned));
        controller.loadSessionsList(false);
        waitFor(() -> controller.getSessionObjects().size() > 10);
        // An eleventh pin is refused, which this call signals by returning true.
        assertTrue(controller.setPinActionOnSession(ids.get(10), true));
        SessionObject gone = controller.getSessionObjects().stream().filter(s -> s.session_id.equals(ids.get(1))).findFirst().get();
        controller.deleteSession(gone, new ir.jallavan.LoadListener<Integer>() {
            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(Integer data) {
            }
        });
        waitFor(() -> controller.getSessionObjects().stream().noneMatch(s -> s.session_id.equals(gone.session_id)));
        // Deleting the pinned ids[1] frees a place, so the same pin is now accepted and returns
        // false.
        assertFalse(controller.setPinActionOnSession(ids.get(10), true));
    }

    @Test
    public void historyPagesComeNewestFirstUntilTheOldest() throws Exception {
        // Eleven sends give 22 messages, each prompt followed by its answer.
        String session = send(null, "page 1", false).created.session_id;
        for (int i = 2; i <= 11; i++) {
            send(session, "page " + i, false);
        }
        LoadMessageResult first = history(session, null);
        // The first page holds 20 messages, newest first: index 0 is the answer to "page 11" and
        // index 1 its prompt, which is not marked isForAi.
        assertEquals(20, first.messageObjects.size());
        assertTrue(first.hasContinue);
        assertEquals("page 11", first.messageObjects.get(1).messageText.toString());
        assertFalse(first.messageObjects.get(1).messageOwner.isForAi);
        assertTrue(first.messageObjects.get(0).messageText.toString().contains("You asked (Home): page 11"));

        // nextStartId continues from there; the last two messages are the first answer and "page
        // 1".
        LoadMessageResult rest = history(session, first.nextStartId);
        assertEquals(2, rest.messageObjects.size());
        assertFalse(rest.hasContinue);
        assertEquals("page 1", rest.messageObjects.get(1).messageText.toString());
    }

    @Test
    public void aRefusedOrUnreachableStreamFailsAndAStoppedOneKeepsItsPart() throws Exception {
        // the server refuses an over-long prompt: the screen gets its error
        StringBuilder tooLong = new StringBuilder();
        // Five-character words are added until the text is longer than MAX_MESSAGE_LENGTH.
        while (tooLong.length() <= AiApiServer.MAX_MESSAGE_LENGTH) {
            tooLong.append("word ");
        }
        assertTrue(send(null, tooLong.toString(), false).failed);

        // stopped after its first words: the stream ends and the server keeps only that part
        StringBuilder longText = new StringBuilder("long");
        for (int i = 0; i < 150; i++) {
            longText.append(" w").append(i);
        }
        Stream stopped = send(null, longText.toString(), false);
        AiController controller = controller();
        // Stops the local stream, then asks the server to stop this session's answer.
        controller.stopStreaming();
        controller.stopSessionStream(stopped.created.session_id);
        Thread.sleep(500);
        LoadMessageResult kept = history(stopped.created.session_id, null);
        String part = kept.messageObjects.get(0).messageOwner.message;
        Thread.sleep(500);
        // Read again after a further half second, the stored part must not have grown.
        assertEquals(part, history(stopped.created.session_id, null).messageObjects.get(0).messageOwner.message);
        assertFalse(part.contains("characters:"));

        // no assistant address set: the stream cannot start and reports an error instead of crashing
        System.clearProperty("ai.api.url");
        try {
            MessangerOutput2.EnumStatus[] error = new MessangerOutput2.EnumStatus[1];
            new AiNetworkHelper(0, new AiNetworkImpl(0, ApiRequestMessangerRx.getInstance(0), FileRequestMessangerRx.getInstance(0)), new JsonHelper(ApplicationLoader.getGson()))
                    .sendMessage(null, "hi", false, false, Location.Home, new ir.jallavan.ai.datasource.StreamInterface() {
                        @Override
                        public void onData(String event, String data) {
                        }

                        @Override
                        public void onError(MessangerOutput2.EnumStatus status, MessangerOutput2.EnumStatusDet det) {
                            error[0] = status;
                        }
                    });
            waitFor(() -> error[0] == MessangerOutput2.EnumStatus.ERROR_TRY_AGAIN);
        } finally {
            // Restored in finally so the tests that follow still reach the server.
            System.setProperty("ai.api.url", url);
        }
    }

    @Test
    public void anImageTaskIsPolledUntilReadyAndAnUnsafeOneIsFlagged() throws Exception {
        AiController controller = controller();
        MessageObject safe = send(null, "a quiet lake", true).answer;
        String task = ((Ai_messages.Ai_imageGeneratedMessage) MessageObject.getAiMessage(safe)).imageContent.task_id;
        // The first call finds no image yet and returns null; later calls return it once the poll
        // has it.
        assertNull(controller.loadOrGetGeneratedImage(task, safe));
        waitFor(() -> controller.loadOrGetGeneratedImage(task, safe) != null);
        GeneratedImage image = controller.loadOrGetGeneratedImage(task, safe);
        assertTrue(image.isSafe);
        assertFalse(image.isError);
        // Once ready, the photo bytes are also set on the message's generated photo size.
        assertNotNull(((Ai_messages.Ai_imageGeneratedMessage) MessageObject.getAiMessage(safe)).generatedPhotoSize.bytes);
        // Only the first byte of the image is checked.
        assertEquals((byte) 0xff, image.imageSize.bytes[0]);

        MessageObject unsafe = send(null, "a gore scene", true).answer;
        String unsafeTask = ((Ai_messages.Ai_imageGeneratedMessage) MessageObject.getAiMessage(unsafe)).imageContent.task_id;
        // Starts the poll; this first result is ignored.
        controller.loadOrGetGeneratedImage(unsafeTask, unsafe);
        waitFor(() -> controller.loadOrGetGeneratedImage(unsafeTask, unsafe) != null);
        // The server marks this image unsafe, and the flag carries through to GeneratedImage.
        assertFalse(controller.loadOrGetGeneratedImage(unsafeTask, unsafe).isSafe);
    }

    @Test
    public void theAnswersMarkdownBecomesEntitiesAndSpans() {
        AiMessage message = new AiMessage();
        message.message_id = "m-spans";
        // One text covering a header, a bullet and a numbered item, bold, inline code, a named
        // link, a bare URL, a mention, a fenced js block holding ** and a $$ formula.
        message.text_content = "# Title\n- item\n2. second\n**bold** and `code` with [site](https://a.example/x) "
                + "and https://b.example/y by @writer\n```js\nlet a = **b**;\n```\n$$x^2$$";
        // The answer goes through convertAiMessageToTlMessage and then MessageObject, which builds
        // the spanned messageText.
        MessageObject answer = new MessageObject(0, MessageConverter.convertAiMessageToTlMessage(0, message, false, false), true, true);
        Spanned text = (Spanned) answer.messageText;
        String shown = text.toString();

        assertEquals(1, text.getSpans(0, text.length(), HeaderSpan.class)[0].level);
        assertEquals(2, text.getSpans(0, text.length(), ListSpan.class).length);
        assertEquals("bold", span(text, StyleSpan.class));
        assertEquals("code", span(text, URLSpanMono.class));
        assertEquals("site", span(text, URLSpanReplacement.class));
        assertEquals("https://a.example/x", text.getSpans(0, text.length(), URLSpanReplacement.class)[0].getURL());
        assertEquals("@writer", span(text, URLSpanNoUnderline.class));
        CodeHighlighting.Span code = text.getSpans(0, text.length(), CodeHighlighting.Span.class)[0];
        assertEquals("js", code.lng);
        // Inside the fence, ** stays literal: the block's code is kept as written.
        assertEquals("let a = **b**;", code.code);
        assertEquals("$$x^2$$", span(text, LaTeXSpan.class));
        boolean plainLink = false;
        // Only a span whose class is exactly URLSpan, not a subclass, counts as the bare URL's
        // link.
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            plainLink |= link.getClass() == URLSpan.class && link.getURL().equals("https://b.example/y");
        }
        assertTrue(plainLink);

        // the entities name the same runs of the shown text; style runs only are styled in a preview
        List<String> kinds = new ArrayList<>();
        for (TLRPC.MessageEntity entity : answer.messageOwner.entities) {
            // Each entity is read back as its class name and the text it covers in the shown
            // string, where the markdown markers are gone.
            kinds.add(entity.getClass().getSimpleName() + ":" + shown.substring(entity.offset, entity.offset + entity.length));
        }
        // Exactly these six entities, in this order; the header, the list items and the formula
        // become spans only, with no entity.
        assertEquals(List.of("TL_messageEntityBold:bold", "TL_messageEntityCode:code", "TL_messageEntityTextUrl:site",
                "TL_messageEntityUrl:https://b.example/y", "TL_messageEntityMention:@writer", "TL_messageEntityPre:let a = **b**;"), kinds);
        Spannable preview = new SpannableString(shown);
        MediaDataController.addTextStyleRuns(answer.messageOwner.entities, shown, preview, -1);
        assertEquals("bold", span(preview, StyleSpan.class));
        assertEquals(Typeface.BOLD, preview.getSpans(0, preview.length(), StyleSpan.class)[0].getStyle());
        assertEquals(2, preview.getSpans(0, preview.length(), TypefaceSpan.class).length);
        // The preview gets three spans: one bold StyleSpan and two TypefaceSpans, for the inline
        // code and the code block; the link and the mention add nothing.
        assertEquals(3, preview.getSpans(0, preview.length(), Object.class).length);

        // a link inside bold stays a link
        message.text_content = "**see [site](https://a.example/x)**";
        Spanned nested = (Spanned) new MessageObject(0, MessageConverter.convertAiMessageToTlMessage(0, message, false, false), true, true).messageText;
        // Both pairs of markers are removed, leaving "see site".
        assertEquals("see site", nested.toString());
        assertEquals("site", span(nested, URLSpanReplacement.class));
    }

    /**
     * Returns the text under the first span of the given type; with no such span the [0] index
     * throws.
     */
    private static String span(Spanned text, Class<?> type) {
        Object span = text.getSpans(0, text.length(), type)[0];
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }
}
