package ir.jallavan.rubinonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestViews.waitFor;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.google.android.exoplayer2.Player;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rghapp.rubinoPostSlider.ExploreVideoPlayer;
import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rubinonew.model.ImpressionDataObject;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.SetRubinoUserNameFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.jallavan.rubinonew.model.InputFileObject;
import ir.jallavan.rubinonew.model.api.PostIDObject;
import ir.jallavan.rubinonew.model.api.UsageTimeObject;
import ir.velsavan.iptv.model.RubinoRequestUploadFileInput;
import standin.SocialApiServer;

/** Reporting (metrics config, load metrics, impressions, usage time) and explore playback with audio focus. */
@RunWith(RobolectricTestRunner.class)
// the app's state (cores, metrics config) lasts across the tests: the one from the start runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MetricsJobsTest {

    private static SocialApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        System.setProperty("rubino.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void fromTheStartPlayerReportsStateFocusAndLoadMetricsOnceTheConfigAllowsIt() throws Exception {
        // from the start: the signed-in account opens the social tab before it has a profile, then creates it
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, "metrics-user");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        MainTabFragment main = (MainTabFragment) activity.getLastFragment();
        main.selectTab(MainTabFragment.TAB_SOCIAL);
        waitFor(() -> main.getTabFragment() instanceof SetRubinoUserNameFragment);
        RubinoCore core = SocialData.profile(0, "metrics-user", "metrics");
        // once the core has the profile it fetches the metrics config, which allows collection
        waitFor(RubinoMetricsConfig::collectionAllowed);

        // a short sound clip (a stream the host can read) plays; focus is taken, then lost
        InputFileObject clip = SocialData.upload(core, wav(8000), "wav", RubinoRequestUploadFileInput.FileType.Video);
        ExploreVideoPlayer player = new ExploreVideoPlayer();
        player.preparePlayer(Uri.parse(server.getBaseUrl() + "files/" + clip.getFile_id()), "other");
        player.setPlayWhenReady(true);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        for (int i = 0; i < 200 && shadowOf(audio).getLastAudioFocusRequest() == null; i++) {
            // the player's own thread works on the host's clock
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(shadowOf(audio).getLastAudioFocusRequest() != null);
        assertTrue(player.isPlaying());
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        player.pause();
        assertFalse(player.getPlayWhenReady());

        // leaving the player records its load metric and sends it
        player.releasePlayer();
        waitFor(() -> server.getCallCount("trackClientMetrics") == 1);

        // a post sent through the sending pipeline while my page is shown records its upload metric
        // once the page shows the post (ui_clear_ms -1 would mean a UI desync: not shown within 5 s)
        waitFor(() -> main.getTabFragment() instanceof RubinoProfileActivity);
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), new byte[256]);
        RGHMediaHelper.PhotoEntry entry = new RGHMediaHelper.PhotoEntry(0, 1, 0, photo.getPath(), 0, false, 640, 640, 256);
        SendPostHelperNew.getInstance(0).prepareSendPostRubino(
                RubinoDraftManager.getInstance(0).createSendingPost(entry, PostTypeEnum.Simple, core.getMyCurrentProfileId()));
        for (int i = 0; i < 200 && server.getClientMetrics("UploadingFile").isEmpty(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        JsonObject upload = server.getClientMetrics("UploadingFile").get(0).getAsJsonObject("uploading_file_data");
        assertEquals("Success", upload.get("status").getAsString());
        assertTrue(upload.get("ui_clear_ms").getAsLong() >= 0);
    }

    @Test
    public void impressionsAndUsageTimeAreSentAndAnsweredWithWhatWasSent() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        RubinoCore core = SocialData.profile(0, "impressions-user", "impressions");
        Map<String, ImpressionDataObject> viewed = new HashMap<>();
        ImpressionDataObject impression = new ImpressionDataObject(new PostIDObject("p1", core.getMyCurrentProfileId()), "t1");
        viewed.put(impression.getID(), impression);
        AtomicReference<Object> sent = new AtomicReference<>();
        core.addImpressionIds(viewed, listener(sent));
        waitFor(() -> sent.get() != null);
        assertEquals(viewed.keySet(), sent.get());

        // nothing viewed is refused without a request
        AtomicReference<Object> refused = new AtomicReference<>();
        core.addImpressionIds(null, new LoadListener<java.util.Set<String>>() {
            @Override
            public void onDidLoad(java.util.Set<String> object) {
            }

            @Override
            public void onError(Exception e) {
                refused.set(e);
            }
        });
        assertTrue(refused.get() != null);
        assertEquals(1, server.getCallCount("addImpressionIds"));

        ArrayList<UsageTimeObject> usage = new ArrayList<>();
        AtomicReference<Object> usageSent = new AtomicReference<>();
        core.addUsageTime(usage, listener(usageSent));
        waitFor(() -> usageSent.get() == usage);
    }

    private static <T> LoadListener<T> listener(AtomicReference<Object> into) {
        return new LoadListener<T>() {
            @Override
            public void onDidLoad(T object) {
                into.set(object);
            }

            @Override
            public void onError(Exception e) {
                into.set(e);
            }
        };
    }

    /** A mono 16-bit PCM WAV of the given number of silent samples at 8 kHz. */
    private static byte[] wav(int samples) {
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        return b.array();
    }
}
