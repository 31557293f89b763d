/*
 * Plays explore and reel videos through one lazily built ExoPlayer per instance. Callers set the
 * view, preview length and autoplay flag, then call preparePlayer or preparePlayerLoop, which
 * create the player if needed and build a media source picked by a type string. Player callbacks
 * feed load metrics, audio focus and a delegate. When an instance reaches READY it posts a global
 * notification, and every other live instance pauses in response. The effective volume combines
 * the caller's volume with audio-focus loss and ducking. releasePlayer tears everything down.
 */
package ir.jallavan.rghapp.rubinoPostSlider;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.video.VideoListener;

import ir.jallavan.rghapp.components.ExtendedDefaultDataSourceFactory;
import ir.iranlms.asemnavideoplayerlibrary.player.PlayerBaseFragment;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.NotificationCenter;

public class ExploreVideoPlayer implements Player.EventListener, VideoListener,
        NotificationCenter.NotificationCenterDelegate, RubinoAudioFocus.Listener {
    /**
     * Counts source errors retried in onPlayerError. It is reset to zero each time playback
     * reaches READY, so at most three re-prepares happen between successful loads.
     */
    private int sourceErrorRetries = 0;
    private Handler mainHandler;
    private DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private MappingTrackSelector trackSelector;
    /**
     * Static, so all instances share it; the constructor passes it to both the HTTP factory and
     * the wrapping data source factory.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Holds the last values sent to the delegate, so maybeReportPlayerState can drop unchanged
     * repeats.
     */
    private int lastReportedPlaybackState;
    private boolean lastReportedPlayWhenReady;
    /**
     * Set to false by each prepare call and to true on the first READY after it, so that READY
     * triggers checkPlayersReady only once per prepare.
     */
    private boolean videoPlayerReady;
    private boolean isStreaming;
    /**
     * Records which prepare method was used last, so onPlayerError retries the same way.
     */
    private boolean loopingMediaSource;
    private HlsMediaSource.Factory hlsMediaSourceFactory;
    private ProgressiveMediaSource.Factory progressiveMediaSourceFactory;
    private ProgressiveMediaSource.Factory rubinoProgressiveMediaSourceFactory;
    private SsMediaSource.Factory sshMediaSourceFactory;
    private DashMediaSource.Factory dashMediaSourceFactory;
    private boolean looping;
    private Surface surface;
    /**
     * Remembered so a player created later starts with the last value given to setPlayWhenReady.
     */
    private boolean autoplay;
    /**
     * Any pending messages on this handler are cleared whenever playback leaves READY.
     */
    Handler audioUpdateHandler = new Handler(Looper.getMainLooper());

    private Uri videoUri;
    private String videoType;
    private TextureView textureView;
    private Uri currentUri;
    /**
     * Any value above zero turns on preview mode: playback is cut back to zero at this many
     * milliseconds, the load control is sized from it, and load metrics are skipped.
     */
    private int previewLoopMs = 0;
    private final Handler previewLoopHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls every 200 ms and stops for good once the player is null or preview mode is off. With
     * previewLoopMs 3000, a poll that sees position 3150 seeks to 0, so playback can run up to
     * about one poll interval past the limit.
     */
    private final Runnable previewLoopRunnable = new Runnable() {
        @Override
        public void run() {
            if (player == null || previewLoopMs <= 0) {
                return;
            }
            if (player.getCurrentPosition() >= previewLoopMs) {
                player.seekTo(0);
            }
            previewLoopHandler.postDelayed(this, 200);
        }
    };
    private final RubinoLoadMetrics.Session loadMetrics = new RubinoLoadMetrics.Session();

    public void setPreviewLoopMs(int ms) {
        previewLoopMs = ms;
    }

    /**
     * Metrics are kept only for full playback and never for previews.
     */
    private boolean trackLoadMetrics() {
        return previewLoopMs == 0;
    }

    public ExploreVideoPlayer() {
        // Every non-cache media source reads through this factory, which wraps an HTTP factory
        // sending a fixed User-Agent header.
        mediaDataSourceFactory = new ExtendedDefaultDataSourceFactory(ApplicationLoader.applicationContext, BANDWIDTH_METER, new DefaultHttpDataSourceFactory("Mozilla/5.0 (X11; Linux x86_64; rv:10.0) Gecko/20150101 Firefox/47.0 (Chrome)",
                BANDWIDTH_METER));
        mainHandler = new Handler();
        trackSelector = new DefaultTrackSelector(ApplicationLoader.applicationContext);
        lastReportedPlaybackState = Player.STATE_IDLE;
        // Registration stays in place until releasePlayer or setDelegate(null) removes it.
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.explorePlayerDidStartPlaying);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.explorePlayerDidStartPlaying) {
            // args[0] is the instance that just reached READY. Every other playing instance pauses
            // and forces a report, so its delegate gets canceled=true even if the state looks
            // unchanged.
            ExploreVideoPlayer otherPlayer = (ExploreVideoPlayer) args[0];
            if (otherPlayer != this && isPlaying()) {
                pause();
                maybeReportPlayerState(true);
            }
        }
    }

    /**
     * The load control is only used when the player is first built; an existing player keeps the
     * one it was built with.
     */
    private void ensurePlayerCreated() {
        AdaptiveLoadControl loadControl;
        if (previewLoopMs > 0) {
            loadControl = new AdaptiveLoadControl(previewLoopMs, previewLoopMs, 0);
        } else {
            loadControl = new AdaptiveLoadControl(2000, 12000, 4000);
        }
        if (player == null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(ApplicationLoader.applicationContext);
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            player = new SimpleExoPlayer.Builder(ApplicationLoader.applicationContext, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .setLoadControl(loadControl)
                    .build();
            player.addListener(this);
            player.addVideoListener(this);
            // A texture view wins over a raw surface when both are set.
            if (textureView != null) {
                player.setVideoTextureView(textureView);
            } else if (surface != null) {
                player.setVideoSurface(surface);
            }
            // Applies autoplay and looping that may have been set before the player existed.
            player.setPlayWhenReady(autoplay);
            player.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
            if (previewLoopMs > 0) {
                // Removing first keeps at most one copy of the polling runnable queued.
                previewLoopHandler.removeCallbacks(previewLoopRunnable);
                previewLoopHandler.post(previewLoopRunnable);
            }
        }
        // Runs even when the player already existed, so focus-muted or ducked volume is applied
        // again.
        applyVolume();
    }

    /**
     * Unlike preparePlayer, this leaves currentUri and isStreaming unchanged and wraps the source
     * so it repeats.
     */
    public void preparePlayerLoop(Uri uri, String type) {
        videoUri = uri;
        videoType = type;
        loopingMediaSource = true;
        if (trackLoadMetrics()) {
            loadMetrics.start("Reels", uri != null ? uri.toString() : null);
        }
        videoPlayerReady = false;
        ensurePlayerCreated();

        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri)
                .build();
        MediaSource mediaSource = mediaSourceFromUri(uri, type);
        LoopingMediaSource lms = new LoopingMediaSource(mediaSource);

        // The two true arguments reset the position and the player state before loading.
        player.prepare(lms, true, true);
    }

    public void preparePlayer(Uri uri, String type) {
        videoUri = uri;
        videoType = type;
        loopingMediaSource = false;
        if (trackLoadMetrics()) {
            loadMetrics.start("Reels", uri != null ? uri.toString() : null);
        }
        videoPlayerReady = false;
        currentUri = uri;
        // uri must not be null here, or getScheme throws a NullPointerException.
        String scheme = uri.getScheme();
        // For example, https gives true, file gives false, and a URI with no scheme gives false.
        isStreaming = scheme != null && !scheme.startsWith("file");
        ensurePlayerCreated();

        MediaSource mediaSource = mediaSourceFromUri(uri, type);
        player.prepare(mediaSource, true, true);
    }

    public void finishLoadMetrics() {
        loadMetrics.finish();
    }

    /**
     * Metrics are closed and focus detached before the player is released; afterwards this
     * instance no longer hears other players starting.
     */
    public void releasePlayer() {
        loadMetrics.finish();
        RubinoAudioFocus.getInstance().detach(this);
        previewLoopHandler.removeCallbacks(previewLoopRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.explorePlayerDidStartPlaying);
    }

    /**
     * Passing the same view again does nothing. Without a player, the view is stored and attached
     * in ensurePlayerCreated.
     */
    public void setTextureView(TextureView textureView) {
        if (this.textureView == textureView) {
            return;
        }
        this.textureView = textureView;
        if (this.player == null) {
            return;
        }
        player.setVideoTextureView(textureView);
    }

    /**
     * Needs a created player, unlike isPlaying, which returns false when there is none.
     */
    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    public void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
        updateAudioFocus();
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        updateAudioFocus();
    }

    /**
     * Unlike play and pause, this also stores the flag for a player created later.
     */
    public void setPlayWhenReady(final boolean b) {
        autoplay = b;
        if (player != null) {
            player.setPlayWhenReady(b);
        }
        updateAudioFocus();
    }

    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * Muting replaces the stored volume, so unmuting always restores full volume 1, not any
     * earlier level.
     */
    public void setMute(boolean value) {
        setVolume(value ? 0f : 1f);
    }

    public void setVolume(float value) {
        volume = value;
        // Clearing focusMuted here lets updateAudioFocus run again, so raising the volume can ask
        // for focus after a loss.
        focusMuted = false;
        applyVolume();
        updateAudioFocus();
    }

    private float volume = 1f;
    private boolean focusMuted;
    private boolean ducking;

    /**
     * Focus loss forces silence, and ducking scales to 20%: a volume of 0.5 while ducked plays at
     * 0.1.
     */
    private void applyVolume() {
        if (player == null) {
            return;
        }
        float v = volume;
        if (focusMuted) {
            v = 0f;
        } else if (ducking) {
            v = volume * 0.2f;
        }
        player.setVolume(v);
    }

    /**
     * Does nothing while muted by focus loss. Audio is needed only with a player, volume above
     * zero and playWhenReady set. Focus is requested only in READY and given up in IDLE or ENDED,
     * while BUFFERING leaves it as it is.
     */
    private void updateAudioFocus() {
        if (focusMuted) {
            return;
        }
        RubinoAudioFocus focus = RubinoAudioFocus.getInstance();
        boolean needAudio = player != null && volume > 0f && player.getPlayWhenReady();
        if (!needAudio) {
            focus.abandon(this);
            return;
        }
        int state = player.getPlaybackState();
        if (state == Player.STATE_READY) {
            focus.request(this);
        } else if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            focus.abandon(this);
        }
    }

    @Override
    public void onRubinoAudioFocusLost(boolean permanent) {
        // Transient and permanent loss are handled the same way: the player stays on but goes
        // silent.
        focusMuted = true;
        applyVolume();
    }

    @Override
    public void onRubinoAudioFocusGained() {
        focusMuted = false;
        applyVolume();
    }

    @Override
    public void onRubinoAudioFocusDuck(boolean duck) {
        // Repeated events with the same duck flag are ignored.
        if (ducking == duck) {
            return;
        }
        ducking = duck;
        applyVolume();
    }

    /**
     * Callbacks for the owner. onStateChanged's canceled flag is true only for forced reports,
     * which come when another instance started playing.
     */
    public interface VideoPlayerDelegate {
        void onStateChanged(boolean playWhenReady, int playbackState, boolean canceled);

        void onError(ExploreVideoPlayer player, Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();

    }

    private VideoPlayerDelegate delegate;

    /**
     * A null delegate also stops this instance from pausing when other players start.
     */
    public void setDelegate(VideoPlayerDelegate value) {
        if (value == null) {
            NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.explorePlayerDidStartPlaying);
        }
        delegate = value;
    }

    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    public void setLooping(boolean value) {
        if (looping != value) {
            looping = value;
            if (player != null) {
                player.setRepeatMode(value ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
            }
        }
    }

    /**
     * Because play() sets playWhenReady to true, the first READY after each prepare starts
     * playback even if autoplay was false.
     */
    private void checkPlayersReady() {
        if (videoPlayerReady) {
                play();

        }
    }


    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }


    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Focus is updated before the delegate hears the new state, so volume and focus are
        // already current when it does.
        loadMetrics.onState(playWhenReady, playbackState);
        updateAudioFocus();
        maybeReportPlayerState(false);

        if (playbackState == Player.STATE_READY) {
            // Posted on every transition into READY, including the end of a rebuffer. Receivers
            // ignore their own instance.
            NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.explorePlayerDidStartPlaying, this);
            sourceErrorRetries = 0;
        }

        if (!videoPlayerReady && playbackState == Player.STATE_READY) {
            videoPlayerReady = true;
            checkPlayersReady();
        }
        if (playbackState != Player.STATE_READY) {
            audioUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Throwable cause = e.getCause();
        // Only source errors are retried, up to three times, by re-preparing the saved URI and
        // type and then playing. A fourth source error before any READY, or any other error type,
        // goes to the delegate.
        if (e.type == ExoPlaybackException.TYPE_SOURCE && sourceErrorRetries < 3) {
            sourceErrorRetries++;
                // With no player (already released), the retry is still counted, and the error is
                // neither retried nor reported.
                if (player != null) {
                    if (loopingMediaSource) {
                        preparePlayerLoop(videoUri, videoType);
                    } else {
                        preparePlayer(videoUri, videoType);
                    }
                    play();
                }

            return;
        }
        if (delegate != null) {
            delegate.onError(this, e);
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (delegate != null) {
            delegate.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public void onRenderedFirstFrame() {
        loadMetrics.onFirstFrame();
        if (delegate != null) {
            delegate.onRenderedFirstFrame();
        }
    }

    /**
     * A report goes out when play intent or playback state has changed, or always when forced; the
     * saved values are updated either way.
     */
    private void maybeReportPlayerState(boolean forced) {
        if (player == null) {
            return;
        }
        boolean playWhenReady = player.getPlayWhenReady();
        int playbackState = player.getPlaybackState();
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState || forced) {

            if (delegate != null) {
                delegate.onStateChanged(playWhenReady, playbackState, forced);
            }
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = playbackState;
        }
    }


    /**
     * Picks a source factory by type and builds it on first use. Unknown strings fall back to
     * plain progressive loading, and a null type throws a NullPointerException from the switch.
     */
    private MediaSource mediaSourceFromUri(Uri uri, String videoType) {
        final MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();
        switch (videoType) {
            case "dash": {
                if (dashMediaSourceFactory == null) {
                    dashMediaSourceFactory = new DashMediaSource.Factory(mediaDataSourceFactory);
                }
                return dashMediaSourceFactory.createMediaSource(mediaItem);
            }
            case "hls": {
                if (hlsMediaSourceFactory == null) {
                    hlsMediaSourceFactory = new HlsMediaSource.Factory(mediaDataSourceFactory);
                }
                return hlsMediaSourceFactory.createMediaSource(mediaItem);
            }
            case "ss": {
                if (sshMediaSourceFactory == null) {
                    sshMediaSourceFactory = new SsMediaSource.Factory(mediaDataSourceFactory);
                }
                return sshMediaSourceFactory.createMediaSource(mediaItem);
            }
            // Reads through a caching factory built from the application activity, with sizes of
            // 256 MiB and 128 MiB, instead of the shared HTTP data source factory.
            case "rubino": {
                if (rubinoProgressiveMediaSourceFactory == null) {
                    rubinoProgressiveMediaSourceFactory = new ProgressiveMediaSource.Factory(
                            new PlayerBaseFragment.CacheDataSourceFactory(
                                    ApplicationLoader.applicationActivity,
                                    256 * 1024 * 1024L,
                                    128 * 1024 * 1024L),
                            new DefaultExtractorsFactory());
                }
                return rubinoProgressiveMediaSourceFactory.createMediaSource(mediaItem);
            }
            case "other":
            default: {
                if (progressiveMediaSourceFactory == null) {
                    progressiveMediaSourceFactory = new ProgressiveMediaSource.Factory(mediaDataSourceFactory);
                }
                return progressiveMediaSourceFactory.createMediaSource(mediaItem);
            }
        }
    }

}
