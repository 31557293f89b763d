package ir.velsavan.iptv.fragment;

import static ir.velsavan.iptv.fragment.ProfileCreateJobsTest.click;
import static ir.velsavan.iptv.fragment.ProfileCreateJobsTest.tappable;
import static ir.velsavan.iptv.fragment.ProfilePageJobsTest.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestViews.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.velsavan.iptv.UIView.InsStoryAvatarView;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;
import ir.velsavan.iptv.helper.AppPreferences;
import standin.MessengerApiServer;
import standin.SocialApiServer;
import testing.SocialSession;

/**
 * A picked photo is uploaded (requestSendFile, sendFile) and set as the page's avatar; its
 * messenger photo fails while no messenger API is set and offers a retry, which sets it once the
 * messenger stand-in is there; then the avatar is removed, and one picked again and saved shows on my page.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileAvatarJobsTest {

    private static SocialApiServer server;
    private static MessengerApiServer messenger;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        System.setProperty("rubino.url", server.start(0));
        messenger = new MessengerApiServer();
        messenger.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        messenger.stop();
    }

    @Test
    public void pickedPhotoBecomesTheAvatarAndIsRemovedAgain() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "avatar-user");
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        RubinoCore core = main.getRubinoCore();
        click(main.screenView, "Social");
        waitFor(() -> main.getTabFragment() instanceof SetRubinoUserNameFragment);
        CreateProfileInput input = new CreateProfileInput();
        input.setUsername("avatar_page");
        input.setName("Avatar");
        core.createProfile(input, null);
        waitFor(() -> main.getTabFragment() instanceof RubinoProfileActivity);

        // the page's own avatar opens the avatar screen
        SocialSession.tap(SocialSession.find(main.getTabFragment().screenView, InsStoryAvatarView.class));
        waitFor(() -> activity.getLastFragment() instanceof SetRubinoAvatarFragment);
        View screen = activity.getLastFragment().screenView;
        click(screen, "Add a profile photo");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", pick.intent.getType());
        File photo = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // uploaded and set: the screen offers Save and Edit, the page has the stand-in's file as avatar
        waitFor(() -> tappable(screen, "Save") != null && core.getMyCurrentProfile().getMain_avatar_url() != null);
        assertEquals(server.getBaseUrl() + "files/", core.getMyCurrentProfile().getMain_avatar_url().replaceAll("[^/]*$", ""));

        // the messenger photo could not be set (no messenger API yet): Retry, with the API there, sets it
        waitFor(() -> tappable(screen, "Retry") != null);
        activity.getSharedPreferences("data_center", Context.MODE_PRIVATE).edit().putString("api.url", messenger.getBaseUrl()).commit();
        MessagesController.getInstance(0).getAllDialogs();
        waitFor(() -> UserConfig.getInstance(0).getCurrentUser() != null);
        click(screen, "Retry");
        String fileId = core.getMyCurrentProfile().getMain_avatar_url().replaceAll(".*/", "");
        waitFor(() -> fileId.equals(messenger.getAvatarFileId("avatar-user")) && tappable(screen, "Retry") == null);
        waitFor(() -> UserConfig.getInstance(0).getCurrentUser().photo != null);
        assertNotEquals(0, UserConfig.getInstance(0).getCurrentUser().photo.photo_id);

        // Edit, Delete photo, confirm: the avatar is removed and Add shows again
        activity.getLastFragment().actionBar.findViewWithTag(1).performClick();
        tapInDialog("Delete photo");
        tapInDialog("Delete photo");
        waitFor(() -> tappable(screen, "Add a profile photo") != null && core.getMyCurrentProfile().getMain_avatar_url() == null);
        assertNull(tappable(screen, "Save"));

        // a photo picked again and saved: my page shows it in place of the placeholder
        click(screen, "Add a profile photo");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> tappable(screen, "Save") != null);
        click(screen, "Save");
        waitFor(() -> {
            InsStoryAvatarView avatar = SocialSession.find(main.getTabFragment().screenView, InsStoryAvatarView.class);
            return activity.getLastFragment() == main && avatar.getDrawable() != null
                    && shadowOf(avatar.getDrawable()).getCreatedFromResId() != app.rbmain.a.R.drawable.rubino_profile_placeholder;
        });
    }
}
