/*
 * Shows FRAME_COUNT thumbnails sampled evenly from the kept span of a video, each cropped square
 * and scaled to 56dp, and a 40dp box whose horizontal position is the progress. setVideoPath
 * resets the strip and loads the thumbnails on Utilities.searchQueue, then hands them to the UI
 * thread, where a generation counter discards results from earlier calls. Touches map the finger's
 * x to progress and report it, along with drag start and stop, to the delegate. When drawing, the
 * box shows a bitmap taken from the TextureView if it is available, and otherwise the thumbnail
 * nearest the progress.
 */
package ir.jallavan.rghapp.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.Utilities;

/**
 * Picks a video's cover frame: a strip of frames from the kept part of the video with a frame
 * box the user drags along it. The box shows the frame now in the preview TextureView. The
 * delegate hears the position (0..1 of the kept part) and when dragging starts and stops.
 */
public class SSHVideoCoverTimelinePlayView extends View {

    public interface VideoCoverTimelineViewDelegate {
        void onProgressChanged(float progress);

        void didStartDragging();

        void didStopDragging();
    }

    /**
     * Number of thumbnails requested; fewer appear if some frames cannot be decoded, and the strip
     * then shares its width among those that loaded.
     */
    private static final int FRAME_COUNT = 8;

    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private final RectF rect = new RectF();

    private VideoCoverTimelineViewDelegate delegate;
    private TextureView textureView;
    /**
     * Fractions of the frame's width and height on which the square crop is centred; 0.5 keeps the
     * middle.
     */
    private float cropCenterX = 0.5f;
    private float cropCenterY = 0.5f;
    private float progress;
    private boolean dragging;
    /**
     * Raised by every setVideoPath; a load publishes its frames only if its number is still the
     * latest.
     */
    private int loadGeneration;

    public SSHVideoCoverTimelinePlayView(Context context) {
        super(context);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(AndroidUtilities.dp(2));
        boxPaint.setColor(0xffffffff);
    }

    public void setDelegate(VideoCoverTimelineViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Loads the strip of the video at path between videoStart and videoEnd (fractions of its
     * length). Each frame is cut square around (cropCenterX, cropCenterY), fractions of the frame;
     * the box starts at progress.
     */
    public void setVideoPath(TextureView textureView, String path, float cropCenterX, float cropCenterY, float progress, float videoStart, float videoEnd) {
        this.textureView = textureView;
        this.cropCenterX = cropCenterX;
        this.cropCenterY = cropCenterY;
        // Clamped to 0..1 because it positions the box directly.
        this.progress = Math.max(0f, Math.min(1f, progress));
        // Old thumbnails are dropped at once, so the strip stays empty until the new load arrives.
        frames.clear();
        invalidate();
        int generation = ++loadGeneration;
        Utilities.searchQueue.postRunnable(() -> {
            ArrayList<Bitmap> loaded = loadFrames(path, videoStart, videoEnd);
            AndroidUtilities.runOnUIThread(() -> {
                // A newer setVideoPath has started since this load began; its frames are dropped
                // so a strip from an earlier video never replaces the newer one.
                if (generation == loadGeneration) {
                    frames.clear();
                    frames.addAll(loaded);
                    invalidate();
                }
            });
        });
    }

    private ArrayList<Bitmap> loadFrames(String path, float videoStart, float videoEnd) {
        ArrayList<Bitmap> result = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Duration metadata is in milliseconds and is turned into microseconds for
            // getFrameAtTime.
            long durationUs = Utilities.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
            long startUs = (long) (durationUs * videoStart);
            long endUs = (long) (durationUs * videoEnd);
            int side = AndroidUtilities.dp(56);
            for (int i = 0; i < FRAME_COUNT; i++) {
                // Samples are evenly spaced from the start of the span, and the last one falls at
                // 7/8 of it rather than at its end; a span of 0..8 s gives frames at 0, 1, …, 7 s.
                long timeUs = startUs + (endUs - startUs) * i / FRAME_COUNT;
                // OPTION_CLOSEST_SYNC takes the nearest sync frame, so a thumbnail may not show
                // exactly this time.
                Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame != null) {
                    result.add(cropSquare(frame, side));
                }
            }
        } catch (Exception e) {
            // On a failure, the frames taken so far are kept and returned.
            FileLog.e(e);
        } finally {
            try {
                // The retriever is released even after a failure, and errors from releasing it are
                // ignored.
                retriever.release();
            } catch (Exception ignore) {
            }
        }
        return result;
    }

    private Bitmap cropSquare(Bitmap frame, int side) {
        int size = Math.min(frame.getWidth(), frame.getHeight());
        // Centres a square of the shorter side on the crop point, then clamps it inside the frame;
        // a 1920x1080 frame with cropCenterX 0.9 gives size 1080 and left min(840, 1188) = 840.
        int left = (int) Math.max(0, Math.min(frame.getWidth() - size, frame.getWidth() * cropCenterX - size / 2f));
        int top = (int) Math.max(0, Math.min(frame.getHeight() - size, frame.getHeight() * cropCenterY - size / 2f));
        Bitmap square = Bitmap.createBitmap(frame, left, top, size, size);
        return Bitmap.createScaledBitmap(square, side, side, true);
    }

    private float stripLeft() {
        return AndroidUtilities.dp(16);
    }

    private float stripWidth() {
        return getWidth() - AndroidUtilities.dp(32);
    }

    private float boxWidth() {
        return AndroidUtilities.dp(40);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The box's left edge can travel over the strip width less the box's own width.
        float usable = stripWidth() - boxWidth();
        // A view too narrow for the box ignores touches.
        if (usable <= 0) {
            return false;
        }
        // The finger's x is taken as the box's centre; with a strip 300 wide and a box 40 wide,
        // usable is 260, and x at 16dp + 20 + 130 gives 0.5.
        float value = Math.max(0f, Math.min(1f, (event.getX() - stripLeft() - boxWidth() / 2f) / usable));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Stops parents, such as scrolling containers, from taking over the gesture once
                // it starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (delegate != null) {
                    delegate.didStartDragging();
                }
                // A tap moves the box to the finger at once, before any move.
                setProgressFromUser(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgressFromUser(value);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The flag pairs each didStopDragging with one earlier didStartDragging.
                if (dragging) {
                    dragging = false;
                    if (delegate != null) {
                        delegate.didStopDragging();
                    }
                }
                return true;
        }
        return false;
    }

    private void setProgressFromUser(float value) {
        progress = value;
        if (delegate != null) {
            delegate.onProgressChanged(progress);
        }
        invalidate();
        // The preview shows the new frame a moment after the seek.
        postDelayed(this::invalidate, 100);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The strip is 48dp tall and centred vertically; the box reaches 6dp above and below it.
        float top = (getHeight() - AndroidUtilities.dp(48)) / 2f;
        float bottom = top + AndroidUtilities.dp(48);
        float left = stripLeft();
        float width = stripWidth();
        if (!frames.isEmpty()) {
            float frameWidth = width / frames.size();
            for (int i = 0; i < frames.size(); i++) {
                rect.set(left + i * frameWidth, top, left + (i + 1) * frameWidth, bottom);
                canvas.drawBitmap(frames.get(i), null, rect, framePaint);
            }
        }
        // At progress 0 the box's left edge is at the strip's left edge; at 1 its right edge meets
        // the strip's right edge.
        float boxLeft = left + (width - boxWidth()) * progress;
        rect.set(boxLeft, top - AndroidUtilities.dp(6), boxLeft + boxWidth(), bottom + AndroidUtilities.dp(6));
        // Takes a fresh 40x60dp bitmap from the preview on every draw, so the box follows the
        // frame the preview shows.
        Bitmap current = textureView != null && textureView.isAvailable() ? textureView.getBitmap(AndroidUtilities.dp(40), AndroidUtilities.dp(60)) : null;
        if (current != null) {
            canvas.drawBitmap(current, null, rect, framePaint);
        } else if (!frames.isEmpty()) {
            // Fallback thumbnail nearest the progress; the min keeps progress 1 from indexing past
            // the last frame.
            int index = Math.min(frames.size() - 1, (int) (progress * frames.size()));
            Bitmap frame = frames.get(index);
            canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()), rect, framePaint);
        }
        canvas.drawRoundRect(rect, AndroidUtilities.dp(4), AndroidUtilities.dp(4), boxPaint);
    }
}
