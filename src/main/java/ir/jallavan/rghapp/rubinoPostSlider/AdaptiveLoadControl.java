package ir.jallavan.rghapp.rubinoPostSlider;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;

/**
 * A player load control with the given buffer sizes: it buffers up to maxBufferMs, keeps at least
 * minBufferMs, and starts playing once bufferForPlaybackMs (at most minBufferMs) is buffered, also
 * after a rebuffer. The work is done by a {@link DefaultLoadControl}.
 */
public class AdaptiveLoadControl implements LoadControl {

    private final DefaultLoadControl loadControl;

    public AdaptiveLoadControl(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs) {
        int min = Math.max(0, minBufferMs);
        int max = Math.max(min, maxBufferMs);
        int forPlayback = Math.max(0, Math.min(bufferForPlaybackMs, min));
        loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(min, max, forPlayback, forPlayback)
                .build();
    }

    @Override
    public void onPrepared() {
        loadControl.onPrepared();
    }

    @Override
    public void onTracksSelected(Renderer[] renderers, TrackGroupArray trackGroups, ExoTrackSelection[] trackSelections) {
        loadControl.onTracksSelected(renderers, trackGroups, trackSelections);
    }

    @Override
    public void onStopped() {
        loadControl.onStopped();
    }

    @Override
    public void onReleased() {
        loadControl.onReleased();
    }

    @Override
    public Allocator getAllocator() {
        return loadControl.getAllocator();
    }

    @Override
    public long getBackBufferDurationUs() {
        return loadControl.getBackBufferDurationUs();
    }

    @Override
    public boolean retainBackBufferFromKeyframe() {
        return loadControl.retainBackBufferFromKeyframe();
    }

    @Override
    public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
        return loadControl.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed);
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
        return loadControl.shouldStartPlayback(bufferedDurationUs, playbackSpeed, rebuffering, targetLiveOffsetUs);
    }
}
