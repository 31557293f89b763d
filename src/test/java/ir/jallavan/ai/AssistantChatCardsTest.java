/*
 * Starts local HTTP servers for the assistant and messenger APIs, then drives LaunchActivity under
 * Robolectric with native graphics. The test acts like a user: it types prompts, waits for
 * finished assistant answers, and taps them. Before a tap it draws the cell so that its layouts
 * record where their rows and buttons are. It then reads those positions from private fields by
 * reflection and taps the computed cell coordinates.
 */
package ir.jallavan.ai;

import static ir.jallavan.ai.Screen.find;
import static ir.jallavan.ai.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.ChatActivity;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import ir.jallavan.ai.ui.AiActivity;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.messanger.DataCenterManager;
import standin.AiApiServer;
import standin.MessengerApiServer;
import syviRel.ServiceLocator;
import syviRel.proxy.DialogsProxy;

/** The assistant's contact and channel cards open their chats and join the channel, and its sources sheet shows the channel's messages (posted by its editor), against both stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistantChatCardsTest {

    private static AiApiServer assistant;
    private static MessengerApiServer messenger;

    @BeforeClass
    public static void startServers() throws Exception {
        assistant = new AiApiServer();
        // The assistant's address is set as a system property before any activity is built.
        System.setProperty("ai.api.url", assistant.start(0));
        messenger = new MessengerApiServer();
        // The messenger's address is handed to the app through preferences inside the test
        // instead.
        messenger.start(0);
    }

    @AfterClass
    public static void stopServers() {
        assistant.stop();
        messenger.stop();
    }

    @Test
    public void aContactCardOpensItsChatAndAChannelCardJoinsAndOpensTheChannel() throws Exception {
        // commit() writes synchronously, so the messenger URL is stored before LaunchActivity is
        // created.
        RuntimeEnvironment.getApplication().getSharedPreferences(DataCenterManager.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString(DataCenterManager.KEY_API_URL, messenger.getBaseUrl()).commit();
        // Gives account 0 an auth value, so the app starts as a signed-in user.
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "card-user");
        // setup() runs the activity through create, start and resume.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> find(v -> "AI assistant".equals(v.getContentDescription())) != null);
        find(v -> "AI assistant".equals(v.getContentDescription())).performClick();
        // Kept so that a later identity check can show that closing the chat returns to this same
        // assistant screen.
        AiActivity ai = (AiActivity) activity.getLastFragment();

        send("write to contact:u1");
        // The answer text can arrive before its contact media is laid out, so the test waits for
        // both.
        waitFor(() -> answer("write to") != null && contactUser(answer("write to")) != null);
        AiChatMessageCell cell = answer("write to");
        draw(cell);
        // The row bounds are relative to the media layout. Adding the cell's contentX and mediaY
        // plus the layout padding turns the row's center into cell coordinates.
        Rect row = ((Rect) get(((List<?>) get(get(cell, "mediaLayout"), "items")).get(0), "bounds"));
        int padding = (int) get(get(cell, "mediaLayout"), "padding");
        Screen.tap(cell, (int) get(cell, "contentX") + padding + row.centerX(), (int) get(cell, "mediaY") + padding + row.centerY(), 0);
        assertTrue(activity.getLastFragment() instanceof ChatActivity);
        assertEquals("Mina Rahimi", activity.getLastFragment().getActionBar().getTitleTextView().getText().toString());
        activity.getLastFragment().finishFragment();
        // Compares identity, not type, so a newly created assistant screen would fail the check.
        assertTrue(activity.getLastFragment() == ai);

        send("news from channel:c1");
        waitFor(() -> answer("news from") != null && card(answer("news from")) instanceof TLRPC.Chat);
        AiChatMessageCell channelCell = answer("news from");
        TLRPC.Chat channel = (TLRPC.Chat) card(channelCell);
        // Before the join button is tapped, the account is not in the channel.
        assertTrue(DialogsProxy.getInstance(0).isNotInChat(channel));
        draw(channelCell);
        Object list = get(channelCell, "mediaLayout");
        Object item = ((List<?>) get(list, "items")).get(0);
        RectF strip = (RectF) get(list, "backgroundBounds");
        // The content's left edge shifts with the scroll. When scrollX equals maxScrollX, the last
        // two terms cancel and items start at strip.left plus the padding.
        float left = strip.left + (int) get(list, "padding") + (float) get(list, "scrollX") - (float) get(list, "maxScrollX");
        RectF button = (RectF) get(item, "buttonRectF");
        float x = (int) get(channelCell, "contentX") + left + (int) get(item, "buttonX") + button.width() / 2;
        // The center of the first card's join button, in cell coordinates.
        float y = (int) get(channelCell, "mediaY") + (int) get(item, "buttonY") + button.height() / 2;
        Screen.tap(channelCell, x, y, 0);
        // the join reached the server: the channel's info, loaded again from it, counts the account
        waitFor(() -> ServiceLocator.getInstance(0).getCoreMainClass().getChatInstant("c1").count_members == 1);
        assertFalse(DialogsProxy.getInstance(0).isNotInChat(channel));

        // A point 10 px inside the strip's top-left corner, away from the button, opens the
        // channel instead of joining it.
        Screen.tap(channelCell, (int) get(channelCell, "contentX") + left + 10, (int) get(channelCell, "mediaY") + strip.top + 10, 0);
        waitFor(() -> activity.getLastFragment() instanceof ChatActivity);
        assertEquals("City News", activity.getLastFragment().getActionBar().getTitleTextView().getText().toString());

        // the channel's editor, another account, posts two messages there through the messenger's API;
        // they are the sources of an answer to this reader: its sheet shows their texts
        activity.getLastFragment().finishFragment();
        // The editor joins c1 before sending its two posts.
        editorCall("joinChannelAction", "{\"channel_guid\":\"c1\",\"action\":\"Join\"}");
        for (String text : new String[]{"Rain tonight", "Roads reopen at noon"}) {
            // rnd is the text length, 12 and 20 here, so the two sends differ. Each text is placed
            // into JSON unescaped, so it must contain no quote.
            editorCall("sendMessage", "{\"object_guid\":\"c1\",\"rnd\":" + text.length() + ",\"text\":\"" + text + "\"}");
        }
        // The prompt names messages 1 and 2 of c1, the editor's two posts.
        send("sources ref:c1/1 and ref:c1/2");
        waitFor(() -> answer("sources") != null && answer("sources").getMessageObject().messageOwner.references != null);
        AiChatMessageCell sources = answer("sources");
        RectF pill = (RectF) get(get(sources, "referencesLayout"), "backgroundRect");
        // The loop redraws until the captured rectangle is non-empty, which relies on drawing
        // updating that same RectF.
        waitFor(() -> {
            draw(sources);
            return !pill.isEmpty();
        });
        Screen.tap(sources, (int) get(sources, "contentX") + pill.centerX(), (int) get(sources, "referencesY") + pill.centerY(), 0);
        // The sources sheet must show both posted texts.
        waitFor(() -> Screen.shows("Rain tonight") && Screen.shows("Roads reopen at noon"));
    }

    /** A call that the editor's own app makes to the messenger's API (the plain envelope). */
    private static void editorCall(String method, String input) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(messenger.getBaseUrl()).openConnection();
        // setDoOutput makes HttpURLConnection send a POST to the base URL.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The input string is inserted as raw JSON, so callers pass an already valid object.
            out.write(("{\"auth\":\"city-editor\",\"data\":{\"method\":\"" + method + "\",\"input\":" + input + "}}").getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for HTTP error codes, and the body must also report an OK status.
        assertTrue(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"status\":\"OK\""));
    }

    private static void send(String prompt) {
        find(AiEnterView.class).getEditField().setText(prompt);
        find(v -> "Send".equals(v.getContentDescription())).performClick();
    }

    /**
     * Matches only incoming, non-stream cells whose text contains the words, so a partial streamed
     * answer is never taken for the final one.
     */
    private static AiChatMessageCell answer(String words) {
        return find(v -> v instanceof AiChatMessageCell && ((AiChatMessageCell) v).getMessageObject() != null
                && !((AiChatMessageCell) v).getMessageObject().isOut()
                && !((AiChatMessageCell) v).getMessageObject().messageOwner.isStreamMessage
                && ((AiChatMessageCell) v).getMessageObject().messageText.toString().contains(words));
    }

    /**
     * Returns null until the media layout is a contacts list with a first row, which lets waitFor
     * poll until then.
     */
    private static Object contactUser(AiChatMessageCell cell) {
        Object layout = get(cell, "mediaLayout");
        if (layout == null || !layout.getClass().getSimpleName().equals("AiContactsListLayout")) {
            return null;
        }
        List<?> items = (List<?>) get(layout, "items");
        return items.isEmpty() ? null : get(items.get(0), "user");
    }

    /**
     * Same as contactUser, but for the scrollable card list, returning the first card's item.
     */
    private static Object card(AiChatMessageCell cell) {
        Object layout = get(cell, "mediaLayout");
        if (layout == null || !layout.getClass().getSimpleName().equals("AiScrollableList")) {
            return null;
        }
        List<?> items = (List<?>) get(layout, "items");
        return items.isEmpty() ? null : get(items.get(0), "item");
    }

    /** Draws the cell once: the layouts record where their rows and buttons are while drawing. */
    private static void draw(AiChatMessageCell cell) {
        // The bitmap matches the cell's size; a cell not laid out yet, with zero width or height,
        // makes createBitmap throw.
        cell.draw(new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * getDeclaredField sees only fields declared by that exact class, so the lookup climbs the
     * superclasses. The value comes back boxed, and the callers' casts unbox it.
     */
    private static Object get(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // No class in the chain has the field; the exception carries its name.
        throw new IllegalArgumentException(name);
    }
}
