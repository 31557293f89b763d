/*
 * Wraps one ExoPlayer, created lazily by ensurePlayer and kept until releasePlayer. Looping and
 * mute are kept in fields, so they also reach a player created later. The picture goes to a
 * surface given through setSurface, or to a Surface this class wraps around a TextureView's
 * surface texture and owns. Player and texture events are forwarded to the delegate. A usual order
 * is setDelegate, setTextureView or setSurface, preparePlayer, then play; after releasePlayer, the
 * next preparePlayer builds a fresh player.
 */
package org.melriria.ui.Components;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;

import org.melriria.messenger.ApplicationLoader;

/**
 * Plays one video through ExoPlayer and reports its state, size, first frame and errors to a
 * delegate. Times are in milliseconds. The picture goes to a surface or a texture view.
 */
public class VideoPlayer implements Player.Listener, TextureView.SurfaceTextureListener {

    /**
     * Its calls come both from the player's listener and from the texture view's listener.
     */
    public interface VideoPlayerDelegate {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(VideoPlayer player, Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();

        void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture);

        /**
         * Return true to keep the surface texture alive after its view lets it go.
         */
        boolean onSurfaceDestroyed(SurfaceTexture surfaceTexture);
    }

    /**
     * Null until the first ensurePlayer, and null again after releasePlayer.
     */
    private SimpleExoPlayer player;
    private VideoPlayerDelegate delegate;
    private TextureView textureView;
    /**
     * Made here from the texture view's surface texture and released by releaseTextureSurface; a
     * surface passed to setSurface is not kept here.
     */
    private Surface textureSurface;
    private boolean looping;
    private boolean mute;

    public VideoPlayer() {
    }

    /**
     * Creates the player at most once. Settings made before that (looping, mute, an already
     * available texture surface) are applied here, so they hold whichever order the calls came in.
     */
    private void ensurePlayer() {
        if (player != null) {
            return;
        }
        player = new SimpleExoPlayer.Builder(ApplicationLoader.applicationContext).build();
        player.addListener(this);
        player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        player.setVolume(mute ? 0f : 1f);
        if (textureSurface != null) {
            player.setVideoSurface(textureSurface);
        }
    }

    public void setDelegate(VideoPlayerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Type names the stream kind: "hls", "dash" or "ss" for adaptive streams, anything else
     * (such as "other") for a plain file. Only plain files can be played by the player modules
     * in this app; the others are reported through onError.
     */
    public void preparePlayer(Uri uri, String type) {
        ensurePlayer();
        // For any other type no MIME type is set, and the player works out the format from the
        // URI.
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        if ("hls".equals(type)) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if ("dash".equals(type)) {
            item.setMimeType(MimeTypes.APPLICATION_MPD);
        } else if ("ss".equals(type)) {
            item.setMimeType(MimeTypes.APPLICATION_SS);
        }
        // Failures while setting the item or preparing go to the delegate instead of being thrown;
        // failures during later loading arrive through onPlayerError.
        try {
            player.setMediaItem(item.build());
            player.prepare();
        } catch (Exception e) {
            if (delegate != null) {
                delegate.onError(this, e);
            }
        }
    }

    public void setTextureView(TextureView view) {
        // The same view again changes nothing, so its listener and surface stay in place.
        if (textureView == view) {
            return;
        }
        if (textureView != null) {
            // The old view's listener is cleared so its texture events no longer reach this
            // player.
            textureView.setSurfaceTextureListener(null);
        }
        textureView = view;
        // The surface wrapping the old view's texture is freed before the new view's texture is
        // taken.
        releaseTextureSurface();
        if (view == null) {
            return;
        }
        view.setSurfaceTextureListener(this);
        // A view whose texture already exists will not call onSurfaceTextureAvailable for it, so
        // the call is made here directly.
        if (view.isAvailable()) {
            onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
        }
    }

    public void setSurface(Surface surface) {
        ensurePlayer();
        player.setVideoSurface(surface);
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * True while playback is wanted, including while the player is still buffering.
     */
    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    public void seekTo(long positionMs) {
        if (player != null) {
            // Negative positions are clamped to 0.
            player.seekTo(Math.max(0, positionMs));
        }
    }

    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * The length of the video, or a negative value while it is not known yet.
     */
    public long getDuration() {
        // Returns 0 while there is no player.
        return player != null ? player.getDuration() : 0;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
        if (player != null) {
            // REPEAT_MODE_ONE repeats the current item without end; OFF stops at its end.
            player.setRepeatMode(looping ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        }
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        if (player != null) {
            player.setVolume(mute ? 0f : 1f);
        }
    }

    /**
     * Frees the player. With async the release is posted to the main thread, so the caller's own
     * teardown is not held up by it.
     */
    public void releasePlayer(boolean async) {
        // The texture view's listener is cleared first, so its callbacks no longer reach this
        // object during teardown.
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }
        releaseTextureSurface();
        final SimpleExoPlayer old = player;
        // The field is cleared before release, so later calls see no player and the next
        // ensurePlayer builds a new one.
        player = null;
        if (old == null) {
            return;
        }
        // The listener is removed so events from the player being released are not forwarded to
        // the delegate.
        old.removeListener((Player.Listener) this);
        if (async) {
            // The release is posted to the main looper and runs after the current main-thread
            // work.
            new Handler(Looper.getMainLooper()).post(old::release);
        } else {
            old.release();
        }
    }

    private void releaseTextureSurface() {
        if (textureSurface != null) {
            if (player != null) {
                // The player stops using the surface before it is released, so it does not keep
                // rendering into a released surface.
                player.clearVideoSurface(textureSurface);
            }
            textureSurface.release();
            textureSurface = null;
        }
    }

    // ---- Player.Listener ----

    @Override
    public void onPlaybackStateChanged(int state) {
        notifyState();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        notifyState();
    }

    private void notifyState() {
        // Both values are read from the player, so a change of either one gives the delegate the
        // full current state.
        if (delegate != null && player != null) {
            delegate.onStateChanged(player.getPlayWhenReady(), player.getPlaybackState());
        }
    }

    @Override
    public void onPlayerError(@NonNull ExoPlaybackException error) {
        if (delegate != null) {
            delegate.onError(this, error);
        }
    }

    @Override
    public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
        if (delegate != null) {
            delegate.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        if (delegate != null) {
            delegate.onRenderedFirstFrame();
        }
    }

    // ---- TextureView.SurfaceTextureListener ----

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        // Any earlier wrapped surface is freed before the new texture is wrapped.
        releaseTextureSurface();
        textureSurface = new Surface(surfaceTexture);
        if (player != null) {
            player.setVideoSurface(textureSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        // The player scales its output to the surface by itself.
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        // When the delegate keeps the texture, returning false tells the view not to release it,
        // and the wrapping surface stays as it is; otherwise the surface is freed and true lets
        // the view release the texture.
        if (delegate != null && delegate.onSurfaceDestroyed(surfaceTexture)) {
            return false;
        }
        releaseTextureSurface();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
        if (delegate != null) {
            delegate.onSurfaceTextureUpdated(surfaceTexture);
        }
    }
}
