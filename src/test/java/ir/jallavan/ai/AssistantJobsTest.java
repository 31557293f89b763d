package ir.jallavan.ai;

import static ir.jallavan.ai.Screen.find;
import static ir.jallavan.ai.Screen.shows;
import static ir.jallavan.ai.Screen.text;
import static ir.jallavan.ai.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.AccountInstance;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.jallavan.ai.ui.AiActivity;
import ir.velsavan.iptv.helper.AppPreferences;
import standin.AiApiServer;

/** The assistant's jobs, from the program's start: its entry tapped, then its screen used. */
@RunWith(RobolectricTestRunner.class)
public class AssistantJobsTest {

    private static AiApiServer server;
    private LaunchActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AiApiServer();
        System.setProperty("ai.api.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Boots the program signed in, waits for the assistant's entry and taps it. */
    private AiActivity open() throws Exception {
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "assistant-user");
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> find(v -> "AI assistant".equals(v.getContentDescription())) != null);
        find(v -> "AI assistant".equals(v.getContentDescription())).performClick();
        assertTrue(activity.getLastFragment() instanceof AiActivity);
        return (AiActivity) activity.getLastFragment();
    }

    private static void send(String prompt) throws Exception {
        AiEnterView enterView = find(AiEnterView.class);
        enterView.getEditField().setText(prompt);
        find(v -> "Send".equals(v.getContentDescription())).performClick();
    }

    /** The assistant's answer cells on screen whose text holds the words. */
    private static AiChatMessageCell answer(String words) {
        return find(v -> v instanceof AiChatMessageCell && ((AiChatMessageCell) v).getMessageObject() != null
                && !((AiChatMessageCell) v).getMessageObject().isOut()
                && ((AiChatMessageCell) v).getMessageObject().messageText.toString().contains(words));
    }

    @Test
    public void entryOpensWelcomeThenASendStreamsTheAnswerIntoANewSession() throws Exception {
        open();
        waitFor(() -> shows("What is new in Home?"));
        View card = (View) text("What is new in Home?").getParent();
        Screen.tapChild((android.view.ViewGroup) card.getParent(), card, 0);
        waitFor(() -> find(AiEnterView.class).getEditField().getText().toString().equals("What is new in Home?"));

        send("hello there assistant");
        waitFor(() -> answer("words: 3") != null && !answer("words: 3").getMessageObject().messageOwner.isStreamMessage);
        assertTrue(answer("You asked (Home): hello there assistant") != null);
        assertEquals("hello there assistant", AccountInstance.getInstance(0).getAiController().getSessionObjects().get(0).title);

        send("and a second one");
        waitFor(() -> answer("words: 4") != null && !answer("words: 4").getMessageObject().messageOwner.isStreamMessage);
        assertEquals(1, AccountInstance.getInstance(0).getAiController().getSessionObjects().size());
    }
}
