/*
 * Playback runs on one SimpleExoPlayer plus a ticker that calls updateOverlays every 500 ms on the
 * UI thread once playback starts. createView builds the overlay views and calls loadPlayInfo;
 * onPlayInfo checks access, builds the player and starts the ticker. Each tick either starts a due
 * commercial, keeps only the ad controls while one plays, or sets the message, skip and suggestion
 * views for the current second. startAd and endAd swap the player's media item and share currentAd
 * and resumePositionMs. The screen registers with PlayerManager on create, and on destroy
 * unregisters only if it is still the current player.
 */
package ir.jallavan.vod.ui.activity.videoPlayer;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.MimeTypes;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.Components.LayoutHelper;

import java.util.ArrayList;

import app.rbmain.a.R;
import io.reactivex.observers.DisposableObserver;
import ir.jallavan.vod.domain.model.VodPlayCommercialObject;
import ir.jallavan.vod.domain.model.VodPlayMessageObject;
import ir.jallavan.vod.domain.model.VodPlaySkipObject;
import ir.jallavan.vod.domain.model.input.GetPlayInfoInput;
import ir.jallavan.vod.domain.model.output.GetPlayInfoOutput;
import ir.jallavan.vod.domain.model.output.PlaySuggestionObject;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.jallavan.vod.domain.model.output.VodSubtitleDataObject;
import ir.velsavan.iptv.apiMessanger.ApiRequestMessangerRx;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.presenter.MainClickHandler;

/**
 * Plays a video full screen. It asks the server how to play it (getPlayInfo), then streams
 * play_data from start_play_time with the subtitles. While it plays, the play messages show over
 * the video in their time windows, a skip button jumps over a skippable part, and from its show
 * time the suggested next video is offered. Without access, the server's text and link show
 * instead. Screen capture is blocked when the server asks for it. When the video reaches a
 * commercial's start time, the commercial's clip plays once in its place (skippable from its skip
 * time when it can be skipped), then the video goes on where it stopped.
 */
public class VodPlayerActivity extends BaseFragment {

    /**
     * Overlay refresh period; the server's times are whole seconds, so two ticks fall in each
     * second.
     */
    private static final long TICK_MS = 500;

    private final VodMediaEntity media;
    /**
     * Sent with getPlayInfo and passed on to the player of a suggested video.
     */
    private final GetPlayInfoInput.TypeEnum type;
    private GetPlayInfoOutput playInfo;
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private TextView messageView;
    private TextView skipButton;
    private TextView suggestionButton;
    private TextView statusView;
    /**
     * Set only when this screen added FLAG_SECURE, so destroy clears only a flag it set itself.
     */
    private boolean secureWindow;
    /**
     * The video's item with its subtitles, kept so endAd can return to it after a commercial.
     */
    private MediaItem mainItem;
    /**
     * Non-null exactly while a commercial clip plays in place of the video.
     */
    private VodPlayCommercialObject currentAd;
    /**
     * Position in the video, in ms, at which the commercial cut in.
     */
    private long resumePositionMs;

    /**
     * Reposts itself after every run and stops only when onFragmentDestroy cancels it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            updateOverlays();
            AndroidUtilities.runOnUIThread(this, TICK_MS);
        }
    };

    public VodPlayerActivity(VodMediaEntity media, GetPlayInfoInput.TypeEnum type) {
        this.media = media;
        this.type = type;
        isFullScreen = true;
    }

    @Override
    public boolean onFragmentCreate() {
        // Makes this the current player in PlayerManager; onFragmentDestroy undoes that only if no
        // other player has replaced it.
        PlayerManager.setCurrentPlayer(this);
        return super.onFragmentCreate();
    }

    public VodMediaEntity getMedia() {
        return media;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setBackgroundColor(Color.TRANSPARENT);
        actionBar.setTitle(media.getTitle() != null ? media.getTitle() : "");
        actionBar.setTitleColor(Color.WHITE);
        actionBar.setItemsColor(Color.WHITE, false);
        actionBar.setActionBarMenuOnItemClick(new org.melriria.ui.ActionBar.ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the back button's id, as on the other video screens.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(context);
        frameLayout.addView(playerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        messageView = createLabel(context, 0x99000000);
        frameLayout.addView(messageView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 16, 72, 16, 0));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.VERTICAL);
        skipButton = createLabel(context, 0xcc262626);
        skipButton.setOnClickListener(v -> skip());
        buttons.addView(skipButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT, 0, 0, 0, 8));
        suggestionButton = createLabel(context, 0xcc262626);
        suggestionButton.setOnClickListener(v -> playSuggestion());
        buttons.addView(suggestionButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT, 0, 0, 0, 0));
        frameLayout.addView(buttons, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT, 16, 0, 16, 96));

        statusView = new TextView(context);
        statusView.setTextColor(0xfff1f1f1);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
        statusView.setText(LocaleController.getString("VodLoading", R.string.VodLoading));
        frameLayout.addView(statusView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        // Added last so the title bar draws over the video and the status text.
        frameLayout.addView(actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        fragmentView = frameLayout;
        loadPlayInfo();
        return fragmentView;
    }

    private TextView createLabel(Context context, int background) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setBackgroundColor(background);
        textView.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
        // Every label starts hidden; updateOverlays shows a label only when it has something to
        // say.
        textView.setVisibility(View.GONE);
        return textView;
    }

    private void loadPlayInfo() {
        // The track id comes from the video, which the detail page fills from its own track id
        // when missing.
        GetPlayInfoInput input = new GetPlayInfoInput(media.getMediaId(), type, media.getTrackId());
        compositeDisposable.add(ApiRequestMessangerRx.getInstance(currentAccount).getPlayInfo(input)
                .subscribeWith(new DisposableObserver<MessangerOutput<GetPlayInfoOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetPlayInfoOutput> output) {
                        // A reply that is not OK, a reply without data and a failed request all
                        // show the same failure text, and no player is made.
                        if (output.status == MessangerOutput.EnumStatus.OK && output.data != null) {
                            onPlayInfo(output.data);
                        } else {
                            statusView.setText(LocaleController.getString("VodPlayFailed", R.string.VodPlayFailed));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        statusView.setText(LocaleController.getString("VodPlayFailed", R.string.VodPlayFailed));
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void onPlayInfo(GetPlayInfoOutput info) {
        playInfo = info;
        // FLAG_SECURE keeps the window out of screenshots and screen recordings; secureWindow
        // records that destroy must clear it.
        if (info.getDisallowScreenCapture() && getParentActivity() != null) {
            getParentActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            secureWindow = true;
        }
        // Without access no player is built, so the ticker never starts and the status text stays
        // on screen.
        if (!info.getHasAccess()) {
            statusView.setText(!TextUtils.isEmpty(info.getNotAccessMessageText()) ? info.getNotAccessMessageText()
                    : LocaleController.getString("VodNoAccess", R.string.VodNoAccess));
            // The status text becomes tappable only when the server supplies a link.
            if (info.getNotAccessMessageLink() != null) {
                statusView.setOnClickListener(v -> MainClickHandler.getInstance().onLinkClick(this, info.getNotAccessMessageLink()));
            }
            return;
        }
        String url = info.getPlay_data() != null ? info.getPlay_data().getUrl() : null;
        // Without a play URL the failure text shows and nothing plays.
        if (TextUtils.isEmpty(url)) {
            statusView.setText(LocaleController.getString("VodPlayFailed", R.string.VodPlayFailed));
            return;
        }
        statusView.setVisibility(View.GONE);
        MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(url));
        // Subtitles with an empty URL are dropped; the rest load as WebVTT with their language.
        if (info.getSubtitles() != null) {
            ArrayList<MediaItem.Subtitle> subtitles = new ArrayList<>();
            for (VodSubtitleDataObject subtitle : info.getSubtitles()) {
                if (!TextUtils.isEmpty(subtitle.getUrl())) {
                    subtitles.add(new MediaItem.Subtitle(Uri.parse(subtitle.getUrl()), MimeTypes.TEXT_VTT, subtitle.getLanguage()));
                }
            }
            builder.setSubtitles(subtitles);
        }
        player = new SimpleExoPlayer.Builder(getParentActivity()).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The end of a commercial clip resumes the video; the end of the video itself does
                // nothing here.
                if (state == Player.STATE_ENDED && currentAd != null) {
                    endAd();
                }
            }
        });
        playerView.setPlayer(player);
        mainItem = builder.build();
        player.setMediaItem(mainItem);
        // start_play_time is in seconds, so 90 seeks to 90000 ms; null or 0 starts at the
        // beginning. The seek comes before prepare, so playback starts there.
        if (info.getStart_play_time() != null && info.getStart_play_time() > 0) {
            player.seekTo(info.getStart_play_time() * 1000L);
        }
        player.prepare();
        player.setPlayWhenReady(true);
        // The first tick comes after 500 ms; from then on the ticker reposts itself.
        AndroidUtilities.runOnUIThread(ticker, TICK_MS);
    }

    /** Shows the message, skip button and suggestion that belong to the current second. */
    private void updateOverlays() {
        if (player == null || playInfo == null) {
            return;
        }
        // Integer division, so 12999 ms is second 12. During a commercial this is the position in
        // the clip, not in the video.
        long second = player.getCurrentPosition() / 1000;
        if (currentAd == null) {
            // A due commercial takes over at once; startAd calls this method again, which then
            // takes the ad branch.
            VodPlayCommercialObject ad = dueAd(second);
            if (ad != null) {
                startAd(ad);
                return;
            }
        } else {
            // A skippable ad with no skip time can be skipped at once; with skip time 5 the button
            // appears from second 5 of the clip. An ad not marked skippable never shows it.
            boolean canSkip = Boolean.TRUE.equals(currentAd.getCan_skip())
                    && (currentAd.getSkip_time() == null || second >= currentAd.getSkip_time());
            skipButton.setText(LocaleController.getString("VodSkipAd", R.string.VodSkipAd));
            skipButton.setVisibility(canSkip ? View.VISIBLE : View.GONE);
            // While an ad plays, the message and the suggestion stay hidden.
            messageView.setVisibility(View.GONE);
            suggestionButton.setVisibility(View.GONE);
            return;
        }
        VodPlayMessageObject message = null;
        if (playInfo.getPlay_messages() != null) {
            // The first message whose window holds the second wins. The window includes start_time
            // and excludes end_time, so a message for 10–20 shows during seconds 10 to 19.
            for (VodPlayMessageObject item : playInfo.getPlay_messages()) {
                if (second >= item.getStart_time() && second < item.getEnd_time()) {
                    message = item;
                    break;
                }
            }
        }
        messageView.setText(message != null ? message.getText() : null);
        messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);

        VodPlaySkipObject skip = currentSkip(second);
        // A skip part without its own title uses the generic skip text.
        skipButton.setText(skip != null ? (!TextUtils.isEmpty(skip.getTitle()) ? skip.getTitle() : LocaleController.getString("VodSkip", R.string.VodSkip)) : null);
        skipButton.setVisibility(skip != null ? View.VISIBLE : View.GONE);

        PlaySuggestionObject suggestion = playInfo.getPlay_suggestion();
        // Once shown, the suggestion stays until the end; without a show time it never shows.
        boolean showSuggestion = suggestion != null && suggestion.getMedia() != null
                && suggestion.getShow_time() != null && second >= suggestion.getShow_time();
        if (showSuggestion) {
            suggestionButton.setText(LocaleController.getString("VodPlayNext", R.string.VodPlayNext) + ": " + suggestion.getMedia().getTitle());
        }
        suggestionButton.setVisibility(showSuggestion ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses the same half-open window as the messages: it returns the first part with start_time ≤
     * second < end_time, or null.
     */
    private VodPlaySkipObject currentSkip(long second) {
        if (playInfo == null || playInfo.getPlay_skips() == null) {
            return null;
        }
        for (VodPlaySkipObject item : playInfo.getPlay_skips()) {
            if (second >= item.getStart_time() && second < item.getEnd_time()) {
                return item;
            }
        }
        return null;
    }

    /** The first commercial not yet shown whose start time has come. */
    private VodPlayCommercialObject dueAd(long second) {
        if (playInfo.getPlay_commercial_ads() == null) {
            return null;
        }
        for (VodPlayCommercialObject ad : playInfo.getPlay_commercial_ads()) {
            // Each commercial plays at most once, because processed is set when it starts. A clip
            // without a URL is never due. Since any start time already passed counts, a seek past
            // several ads plays them one after another in list order.
            if (!ad.getProcessed() && second >= ad.getStart_time() && !TextUtils.isEmpty(ad.getVideo_ads_url())) {
                return ad;
            }
        }
        return null;
    }

    private void startAd(VodPlayCommercialObject ad) {
        // Marked before playing, so the tick after the video resumes past its start time does not
        // pick it again.
        ad.setProcessed(true);
        currentAd = ad;
        // Saved before the media item is replaced, since afterwards the position belongs to the
        // clip.
        resumePositionMs = player.getCurrentPosition();
        player.setMediaItem(MediaItem.fromUri(ad.getVideo_ads_url()));
        player.prepare();
        player.setPlayWhenReady(true);
        // Refreshes at once, so the video's overlays give way to the ad controls without waiting
        // for the next tick.
        updateOverlays();
    }

    /** Back to the video where the commercial interrupted it. */
    private void endAd() {
        currentAd = null;
        // Returns to the saved position with mainItem, so the video's subtitles come back as well.
        player.setMediaItem(mainItem, resumePositionMs);
        player.prepare();
        player.setPlayWhenReady(true);
        updateOverlays();
    }

    private void skip() {
        if (player == null) {
            return;
        }
        // The one skip button serves both cases: during an ad it ends the ad, otherwise it jumps
        // over the current skip part.
        if (currentAd != null) {
            endAd();
            return;
        }
        VodPlaySkipObject skip = currentSkip(player.getCurrentPosition() / 1000);
        if (skip != null) {
            // Jumps to the part's end_time in ms; at that second the part no longer matches,
            // because windows exclude their end.
            player.seekTo(skip.getEnd_time() * 1000L);
            updateOverlays();
        }
    }

    private void playSuggestion() {
        if (playInfo != null && playInfo.getPlay_suggestion() != null && playInfo.getPlay_suggestion().getMedia() != null) {
            // Opens a new player for the suggested video with this screen's play type; that player
            // then registers itself with PlayerManager.
            presentFragment(new VodPlayerActivity(playInfo.getPlay_suggestion().getMedia(), type), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            // Playback follows the screen, going on here and pausing in onPause, while the player
            // itself is kept.
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        // Stops the ticker, which would otherwise keep reposting itself after the screen is gone.
        AndroidUtilities.cancelRunOnUIThread(ticker);
        if (player != null) {
            player.release();
            // Set to null so that updateOverlays and skip see no player.
            player = null;
        }
        // Clears only a flag that this screen added itself.
        if (secureWindow && getParentActivity() != null) {
            getParentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Clears the manager only if no other player has taken this one's place.
        if (PlayerManager.getCurrentPlayer() == this) {
            PlayerManager.clear();
        }
    }
}
