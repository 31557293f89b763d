/*
 * Drives the app under Robolectric with native graphics, starting from LaunchActivity and acting
 * as a user would: it boots signed in, taps the assistant's entry, types, sends, and taps the
 * parts the screen draws. One AiApiServer is started for the whole class, and its address is
 * published as the "ai.api.url" property before any test boots. Each test calls open() first, and
 * closeScreen() tears the activity down afterwards, so what tests share is the server's data and
 * account 0's AiController. Buttons, rects and text layouts that a cell draws itself are not child
 * views, so they are read from private fields by reflection and tapped at computed points through
 * Screen.
 */
package ir.jallavan.ai;

import static ir.jallavan.ai.Screen.click;
import static ir.jallavan.ai.Screen.find;
import static ir.jallavan.ai.Screen.shows;
import static ir.jallavan.ai.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Cells.AiTextSelectionHelper;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.LaunchActivity;
import org.melriria.ui.PhotoViewer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ir.jallavan.LoadListener;
import ir.jallavan.ai.model.AiSettingsObject;
import ir.jallavan.ai.model.Ai_messages;
import ir.jallavan.ai.model.SetSettingsInput;
import ir.jallavan.ai.ui.AiActivity;
import ir.jallavan.ai.ui.AiChatAdapter;
import ir.jallavan.ai.ui.components.SearchView;
import ir.velsavan.iptv.helper.AppPreferences;
import standin.AiApiServer;
import syviRel.proxy.IdStorage;

/** The assistant's jobs, from the program's start: its entry tapped, then its screen used as a user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistantJobsTest {

    /**
     * The token stored under auth1 before boot; the server also keys recorded feedback by it, as
     * feedbackOf(AUTH, messageId) shows.
     */
    private static final String AUTH = "assistant-user";
    /**
     * Shared by every test of the class, so sessions and feedback made by one test remain on the
     * server for the next.
     */
    private static AiApiServer server;
    private ActivityController<LaunchActivity> launch;
    private LaunchActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AiApiServer();
        // The address returned by start(0) is set as a system property so the app's assistant
        // requests reach this server; it is set once, before any test calls open().
        System.setProperty("ai.api.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeScreen() {
        // the assistant's screen stops listening when it closes; the next test boots anew
        if (activity.getLastFragment() instanceof AiActivity) {
            // Finishes the assistant only when it is the top fragment, before the activity itself
            // goes down.
            activity.getLastFragment().finishFragment();
        }
        // Runs the activity's lifecycle back down in order; open() builds a fresh controller for
        // each test.
        launch.pause().stop().destroy();
    }

    /** Boots the program signed in, waits for the assistant's entry and taps it. */
    private void open() throws Exception {
        // Must happen before setup() so the app boots as a signed-in account 0.
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, AUTH);
        // setup() takes the activity through create, start and resume, so the entry can appear on
        // the main screen.
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        activity = launch.get();
        // The entry shows up only some time after boot, so find may return null until then; the
        // click on the next line relies on this wait.
        waitFor(() -> find(v -> "AI assistant".equals(v.getContentDescription())) != null);
        find(v -> "AI assistant".equals(v.getContentDescription())).performClick();
        // The tap must have pushed the assistant's fragment on top of the stack.
        assertTrue(activity.getLastFragment() instanceof AiActivity);
        // the welcome and the drawer's first page arrive before the user types
        waitFor(() -> shows("What is new in Home?") || shows("Suggest something to watch"));
        // A further pause of just over 300 ms, measured from when the first content shows, before
        // the test starts typing.
        long sent = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - sent > 300);
    }

    /**
     * Returns right after the click; callers wait for the answer themselves, usually with ended().
     */
    private static void send(String prompt) {
        find(AiEnterView.class).getEditField().setText(prompt);
        find(v -> "Send".equals(v.getContentDescription())).performClick();
    }

    /** The assistant's answer on screen whose text holds the words. */
    private static AiChatMessageCell answer(String words) {
        // Skips outgoing cells (isOut), because the user's own bubble holds the same words: for
        // "rate this answer" both the user's message and the answer "You asked (Home): rate this
        // answer" contain them. Returns null when no answer matches yet.
        return find(v -> v instanceof AiChatMessageCell && ((AiChatMessageCell) v).getMessageObject() != null
                && !((AiChatMessageCell) v).getMessageObject().isOut()
                && ((AiChatMessageCell) v).getMessageObject().messageText.toString().contains(words));
    }

    private static boolean ended(String words) {
        // True only once the answer exists and is no longer flagged as streaming; answer() is run
        // twice, and each run searches the screen again.
        return answer(words) != null && !answer(words).getMessageObject().messageOwner.isStreamMessage;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(AiChatMessageCell cell, String name) throws Exception {
        // Reads a private field of the cell by name; the unchecked cast takes the type the caller
        // asks for, so a wrong type fails with ClassCastException at the caller.
        Field field = AiChatMessageCell.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(cell);
    }

    /** Taps a part the cell draws (its action buttons, a code block's copy button). */
    private static void tapPart(AiChatMessageCell cell, String rects, int index) throws Exception {
        // rects names a List<RectF> field of the cell, and index picks one entry (for example 1, 2
        // or 3 of buttonRects); the centre is tapped with a hold of 0, a plain tap, while 700 is
        // used elsewhere for long presses.
        RectF rect = ((List<RectF>) field(cell, rects)).get(index);
        Screen.tap(cell, rect.centerX(), rect.centerY(), 0);
    }

    /** Taps the cell's text at a character. */
    private static void tapText(AiChatMessageCell cell, int offset) throws Exception {
        // The cell's own text layout, whose coordinates are relative to textX and textY.
        Layout layout = field(cell, "textLayout");
        int line = layout.getLineForOffset(offset);
        // Turns a character offset into a point on the cell: textX plus the character's horizontal
        // position plus 1 px, and textY plus its line's top plus 2 px, so the tap lands just
        // inside that character. For example, a link's start offset + 2 lands on the link's third
        // character.
        Screen.tap(cell, (int) field(cell, "textX") + layout.getPrimaryHorizontal(offset) + 1, (int) field(cell, "textY") + layout.getLineTop(line) + 2, 0);
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Gives an empty string when nothing was copied, so callers' contains checks fail instead
        // of throwing.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : "";
    }

    private static void openDrawer() throws Exception {
        // Takes the ActionBar that holds more than two children, then its ImageView in the right
        // half of the bar, whose click opens the drawer.
        ActionBar actionBar = find(v -> v instanceof ActionBar && ((ViewGroup) v).getChildCount() > 2);
        find(v -> v instanceof ImageView && v.getParent() == actionBar && v.getX() > actionBar.getWidth() / 2f).performClick();
        // The drawer counts as open once at least one session row has been laid out.
        waitFor(() -> find(AiChatAdapter.AiSessionView.class) != null);
    }

    private static AiChatAdapter.AiSessionView row(String title) {
        // Matches the title exactly and returns null if no row has it, so it serves both to wait
        // for a row to appear and to wait for it to be gone.
        return find(v -> v instanceof AiChatAdapter.AiSessionView && ((AiChatAdapter.AiSessionView) v).getSessionObject().title.equals(title));
    }

    /** Holds the drawer row down, then picks the item of its menu. */
    private static void popupItem(String title, String item) throws Exception {
        View row = row(title);
        // A 700 ms hold on the row is a long press, which brings up the row's menu.
        Screen.tapChild((ViewGroup) row.getParent(), row, 700);
        waitFor(() -> shows(item));
        click(item);
    }

    /**
     * Adapts a Consumer to LoadListener; any error becomes an AssertionError thrown from whatever
     * thread calls onError.
     */
    private static <T> LoadListener<T> listener(java.util.function.Consumer<T> onResponse) {
        return new LoadListener<T>() {
            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(T data) {
                onResponse.accept(data);
            }
        };
    }

    @Test
    public void entryOpensWelcomeThenASendStreamsTheAnswerIntoANewSession() throws Exception {
        open();
        // The first TextView whose parent's class is named PromptView is a suggestion card's text;
        // its text is what tapping the card should put into the input.
        android.widget.TextView suggestion = find(v -> v instanceof android.widget.TextView && v.getParent().getClass().getSimpleName().equals("PromptView"));
        String prompt = suggestion.getText().toString();
        View card = (View) suggestion.getParent();
        // Taps the card itself, the suggestion's parent, within its own parent.
        Screen.tapChild((ViewGroup) card.getParent(), card, 0);
        waitFor(() -> find(AiEnterView.class).getEditField().getText().toString().equals(prompt));

        send("hello there assistant");
        // The server's answer ends with a word count, three for "hello there assistant"; ended()
        // also waits for streaming to finish.
        waitFor(() -> ended("words: 3"));
        // The suggestion cards leave the screen once the chat has a message.
        waitFor(() -> !shows(prompt));
        assertTrue(answer("You asked (Home): hello there assistant") != null);
        AiController controller = AccountInstance.getInstance(0).getAiController();
        // The server titles the new session after its first prompt, and it comes first in the
        // controller's list.
        assertEquals("hello there assistant", controller.getSessionObjects().get(0).title);
        // Kept so the second send can be checked not to add a session.
        int sessions = controller.getSessionObjects().size();

        // the next send goes to the session the server created
        send("and some math now");
        // Four words in "and some math now".
        waitFor(() -> ended("words: 4"));
        assertEquals(sessions, controller.getSessionObjects().size());
        // its formula is inked in the colour of the answer's text (the list draws the bubble behind the cell)
        AiChatMessageCell cell = answer("words: 4");
        // Draws only the cell into an offscreen ARGB bitmap, so the only marks are what the cell
        // paints itself.
        Bitmap shot = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(shot));
        Layout layout = field(cell, "textLayout");
        // The line holding the "$$" formula.
        int line = layout.getLineForOffset(layout.getText().toString().indexOf("$$"));
        int x0 = field(cell, "textX"), y0 = (int) field(cell, "textY") + layout.getLineTop(line);
        Set<Integer> inks = new HashSet<>();
        // Scans that line's full box across the layout's width, gathering every pixel that is not
        // fully transparent.
        for (int y = y0; y < y0 + layout.getLineBottom(line) - layout.getLineTop(line); y++) {
            for (int x = x0; x < x0 + layout.getWidth(); x++) {
                if (Color.alpha(shot.getPixel(x, y)) > 0) {
                    // Alpha is forced to opaque, so anti-aliased edges of one colour merge into a
                    // single value.
                    inks.add(shot.getPixel(x, y) | 0xff000000);
                }
            }
        }
        // The formula line must hold exactly one ink colour, the text paint's; any other colour in
        // that line fails the test.
        assertEquals(Set.of(((TextPaint) field(cell, "textPaint")).getColor()), inks);
    }

    @Test
    public void drawerListsSearchesAndOpensSessionsWithTheirHistory() throws Exception {
        open();
        // Its answer stays on screen until the drawer item below moves the chat on.
        send("first question here");
        waitFor(() -> ended("You asked (Home): first question here"));
        openDrawer();
        // The drawer item clicked here empties the chat, as the wait after the next send shows:
        // the old answer is gone.
        click("شروع گفتگوی جدید");
        send("second one");
        waitFor(() -> ended("You asked (Home): second one") && answer("first question here") == null);

        openDrawer();
        waitFor(() -> row("first question here") != null && row("second one") != null);
        ((EditText) find(v -> v instanceof EditText && v.getParent() instanceof SearchView)).setText("FIRST");
        waitFor(() -> row("second one") == null && row("first question here") != null);
        View first = row("first question here");
        // Tapping the row loads that session's history in place of the current chat.
        Screen.tapChild((ViewGroup) first.getParent(), first, 0);
        waitFor(() -> answer("You asked (Home): first question here") != null && answer("second one") == null);
    }

    @Test
    public void drawerMenuRenamesPinsAndDeletesASession() throws Exception {
        open();
        send("to be renamed");
        waitFor(() -> ended("You asked (Home): to be renamed"));
        openDrawer();

        // Opens the row's menu and picks the rename item.
        popupItem("to be renamed", "ویرایش نام");
        waitFor(() -> find(EditTextBoldCursor.class) != null && shows("تایید"));
        EditText title = (EditText) find(EditTextBoldCursor.class);
        // The rename field opens with the cursor at the end of the old title, offset 13 for "to be
        // renamed".
        assertEquals("to be renamed".length(), title.getSelectionStart());
        title.setText("Renamed chat");
        click("تایید");
        waitFor(() -> row("Renamed chat") != null);

        popupItem("Renamed chat", "سنجاق کردن");
        // The pin shows in the row's own session object once the server has applied it.
        waitFor(() -> row("Renamed chat").getSessionObject().is_pinned);
        // A pinned session moves to the head of the controller's list.
        assertEquals("Renamed chat", AccountInstance.getInstance(0).getAiController().getSessionObjects().get(0).title);

        popupItem("Renamed chat", "حذف");
        // After the delete item, clicks the first clickable TextView with that same label; the
        // wait after it checks that the session is gone from both the drawer and the controller.
        waitFor(() -> find(v -> v.hasOnClickListeners() && v instanceof android.widget.TextView && "حذف".contentEquals(((android.widget.TextView) v).getText())) != null);
        find(v -> v.hasOnClickListeners() && v instanceof android.widget.TextView && "حذف".contentEquals(((android.widget.TextView) v).getText())).performClick();
        waitFor(() -> row("Renamed chat") == null && AccountInstance.getInstance(0).getAiController().getSessionObjects().stream().noneMatch(s -> s.title.equals("Renamed chat")));
    }

    @Test
    public void likeAndDislikeWithAnIssueReachTheServer() throws Exception {
        open();
        send("rate this answer");
        waitFor(() -> ended("You asked (Home): rate this answer"));
        AiChatMessageCell cell = answer("rate this answer");
        // IdStorage maps the cell's local message id to the server's id, which is the id the
        // server records feedback under.
        String messageId = IdStorage.getInstance().getAiMessageId(cell.getMessageObject().getId());

        // Button 1 is the like, as the server's record of "Like" shows; button 2 below starts a
        // dislike.
        tapPart(cell, "buttonRects", 1);
        waitFor(() -> "Like".equals(server.feedbackOf(AUTH, messageId)));
        tapPart(cell, "buttonRects", 2);
        waitFor(() -> shows("Not true"));
        click("Not true");
        ((EditText) find(EditTextBoldCursor.class)).setText("the count is wrong");
        click(activity.getString(app.rbmain.a.R.string.AiFeedbackSend));
        // The server records a dislike as "Dislike: reason: comment".
        waitFor(() -> "Dislike: Not true: the count is wrong".equals(server.feedbackOf(AUTH, messageId)));
    }

    @Test
    public void serviceAccessAndSettingsPlaceTheEntry() throws Exception {
        open();
        // Back leaves the assistant for the main screen, where the entry is shown.
        activity.onBackPressed();
        AiController controller = AccountInstance.getInstance(0).getAiController();
        View entry = find(v -> "AI assistant".equals(v.getContentDescription()));
        // By default the entry sits at the top end.
        assertEquals(Gravity.TOP | Gravity.END, ((FrameLayout.LayoutParams) entry.getLayoutParams()).gravity);

        SetSettingsInput input = new SetSettingsInput();
        input.is_enabled = true;
        input.is_floating = true;
        // update_parameters names the fields the server should apply; at first only is_floating is
        // listed.
        input.update_parameters.add(SetSettingsInput.UpdateParamEnum.is_floating.name());
        AiSettingsObject[] loaded = new AiSettingsObject[1];
        // Chained calls: save the settings, then on success read them back into loaded[0]; the
        // result is applied on the test thread by updateSettingObject, which moves the entry to
        // the bottom end.
        controller.setSettings(input, listener(done -> controller.getSettingsFromServer(listener(settings -> loaded[0] = settings))));
        waitFor(() -> loaded[0] != null);
        controller.updateSettingObject(loaded[0]);
        assertEquals(Gravity.BOTTOM | Gravity.END, ((FrameLayout.LayoutParams) entry.getLayoutParams()).gravity);

        input.is_enabled = false;
        input.is_floating = false;
        // The list still holds is_floating, so both fields go, with is_floating now false.
        input.update_parameters.add(SetSettingsInput.UpdateParamEnum.is_enabled.name());
        loaded[0] = null;
        controller.setSettings(input, listener(done -> controller.getSettingsFromServer(listener(settings -> loaded[0] = settings))));
        waitFor(() -> loaded[0] != null);
        controller.updateSettingObject(loaded[0]);
        assertEquals(View.GONE, entry.getVisibility());

        // back on, for the other tests of this class
        input.is_enabled = true;
        // update_parameters still holds both names, so is_floating is sent as false again while
        // is_enabled turns true.
        loaded[0] = null;
        controller.setSettings(input, listener(done -> controller.getSettingsFromServer(listener(settings -> loaded[0] = settings))));
        waitFor(() -> loaded[0] != null);
        controller.updateSettingObject(loaded[0]);
        assertEquals(View.VISIBLE, entry.getVisibility());
    }

    @Test
    public void speechToTextPostsTheTranscript() throws Exception {
        open();
        Object[] ready = new Object[2];
        // Keeps the notification's two arguments, the request's id and the transcript.
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> {
            ready[0] = args[0];
            ready[1] = args[1];
        }, NotificationCenter.voiceTranscriptionReady);
        // The audio is the Base64 of the phrase's bytes, and 7 is the id that must come back with
        // the transcript.
        AccountInstance.getInstance(0).getAiController().convertVoiceToText(Base64.getEncoder().encodeToString("play some music".getBytes()), 7);
        // Waits on ready[1], which the observer assigns last, so both slots are set once it is.
        waitFor(() -> ready[1] != null);
        assertEquals(7, ready[0]);
        assertEquals("play some music", ready[1]);
    }

    @Test
    public void imageModeGeneratesAnImageThatIsPolledShownAndSaved() throws Exception {
        open();
        // Tools opens the tool menu; the image item and a style choice follow before the prompt is
        // sent.
        find(v -> "Tools".equals(v.getContentDescription())).performClick();
        waitFor(() -> shows("تولید تصویر"));
        click("تولید تصویر");
        waitFor(() -> shows("انتخاب استایل"));
        click("انتخاب استایل");
        waitFor(() -> shows("Anime"));
        click("Anime");
        send("a red fox");
        // The answer text carries both the prompt and the chosen style.
        waitFor(() -> ended("Image of a red fox - Anime"));
        // Ready once the generated photo's size has arrived and the cell shows four buttons, of
        // which index 3 is used below to save.
        waitFor(() -> ((Ai_messages.Ai_imageGeneratedMessage) MessageObject.getAiMessage(answer("Image of a red fox").getMessageObject())).generatedPhotoSize != null
                && ((List<?>) fieldOf(answer("Image of a red fox"), "buttons")).size() == 4);
        AiChatMessageCell cell = answer("Image of a red fox");
        // the image opens in the viewer where it is drawn
        waitFor(() -> {
            // The image gets its coordinates only when drawn, so the cell is redrawn until its
            // right edge lies past its left.
            cell.draw(new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888)));
            return cell.getPhotoImage().getImageX2() > cell.getPhotoImage().getImageX();
        });
        // Taps 5 px inside the image's top-left corner, offset by the cell's content and media
        // origins.
        Screen.tap(cell, (int) field(cell, "contentX") + cell.getPhotoImage().getImageX() + 5, (int) field(cell, "mediaY") + cell.getPhotoImage().getImageY() + 5, 0);
        waitFor(() -> PhotoViewer.getInstance().isVisible());
        // Closing the viewer uncovers the cell for the save button.
        PhotoViewer.getInstance().closePhoto();
        // Button 3 saves the image, and the saved hint confirms it.
        tapPart(cell, "buttonRects", 3);
        waitFor(() -> shows(activity.getString(app.rbmain.a.R.string.PhotoSavedHint)));
    }

    /**
     * Wraps the checked exception of field() so it can be called inside a waitFor lambda.
     */
    private static Object fieldOf(AiChatMessageCell cell, String name) {
        try {
            return field(cell, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void referencesOpenTheirSheet() throws Exception {
        open();
        // The prompt names two sources with ref: markers, and the server attaches references for
        // them.
        send("news from ref:chanA/5 and ref:chanB/7");
        waitFor(() -> ended("You asked (Home): news from") && answer("news from").getMessageObject().messageOwner.references != null);
        AiChatMessageCell cell = answer("news from");
        // The references pill is drawn by the cell; its backgroundRect is read once by reflection.
        Object pill = field(cell, "referencesLayout");
        Field bounds = pill.getClass().getDeclaredField("backgroundRect");
        bounds.setAccessible(true);
        RectF rect = (RectF) bounds.get(pill);
        // the sources pill takes touches where it was drawn
        waitFor(() -> {
            cell.draw(new Canvas(Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888)));
            // The same RectF object is read again after each draw, so this wait depends on the
            // pill filling that object in place.
            return !rect.isEmpty();
        });
        // Taps the pill's centre, offset from the cell by contentX and referencesY.
        Screen.tap(cell, (int) field(cell, "contentX") + rect.centerX(), (int) field(cell, "referencesY") + rect.centerY(), 0);
        waitFor(() -> shows("منابع"));
    }

    @Test
    public void codeCopyLinksOwnMessageMenuAndSupportMode() throws Exception {
        open();
        send("show code for https://example.com/page");
        // The server's answer holds a Java line quoting the prompt.
        waitFor(() -> ended("String prompt"));
        AiChatMessageCell cell = answer("String prompt");
        // The first code block's copy button must put the code on the clipboard.
        tapPart(cell, "codeCopyRects", 0);
        waitFor(() -> clipboard().contains("String prompt = \"show code for https://example.com/page\";"));

        Spanned text = (Spanned) cell.getMessageObject().messageText;
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        // Taps two characters into the first link of the answer's text.
        tapText(cell, text.getSpanStart(link) + 2);
        // Robolectric records the started activity, whose data must be the link's URL.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/page", opened.getDataString());

        // The user's own outgoing message; tapping it opens a menu with Edit, which puts its text
        // back into the input.
        AiChatMessageCell own = find(v -> v instanceof AiChatMessageCell && ((AiChatMessageCell) v).getMessageObject() != null && ((AiChatMessageCell) v).getMessageObject().isOut());
        Screen.tapChild((ViewGroup) own.getParent(), own, 0);
        waitFor(() -> shows(activity.getString(app.rbmain.a.R.string.Edit)));
        click(activity.getString(app.rbmain.a.R.string.Edit));
        waitFor(() -> find(AiEnterView.class).getEditField().getText().toString().equals("show code for https://example.com/page"));

        find(v -> "Tools".equals(v.getContentDescription())).performClick();
        waitFor(() -> shows("پشتیبانی"));
        // Switches the tool to the support item before sending.
        click("پشتیبانی");
        send("where is my order");
        // The support answer includes "Support ticket" and echoes the prompt.
        waitFor(() -> ended("Support ticket") && answer("where is my order") != null);

        // a long press selects the answer's text, whose menu copies it
        AiChatMessageCell support = answer("where is my order");
        // A 700 ms hold inside the support answer's text area starts selection; the overlay then
        // draws the selection menu.
        Screen.tap(support, (int) field(support, "textX") + 20, (int) field(support, "textY") + 60, 700);
        View overlay = find(AiTextSelectionHelper.TextSelectionOverlay.class);
        // copyRect is filled only when the overlay draws, so it is read once and polled after each
        // draw below.
        Field copy = AiTextSelectionHelper.TextSelectionOverlay.class.getDeclaredField("copyRect");
        copy.setAccessible(true);
        RectF copyRect = (RectF) copy.get(overlay);
        waitFor(() -> {
            overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
            return !copyRect.isEmpty();
        });
        Screen.tap(overlay, copyRect.centerX(), copyRect.centerY(), 0);
        // The selection covers at least the echoed line of the answer.
        assertTrue(clipboard().contains("You asked (Home): where is my order"));
        waitFor(() -> shows(activity.getString(app.rbmain.a.R.string.TextCopied)));
    }
}
