package org.melriria.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import org.melriria.messenger.VideoEditedInfo;

import java.util.ArrayList;

/**
 * Shows the drawing made on a photo or video, scaled to the view, over the media. The entities
 * (texts, stickers) placed on the media are kept with it but drawn by the paint view; this
 * overlay draws the painted bitmap only.
 */
public class PaintingOverlay extends View {

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();
    private Bitmap paintBitmap;
    private ArrayList<VideoEditedInfo.MediaEntity> mediaEntities;
    private boolean bitmapHidden;
    private boolean entitiesHidden;

    public PaintingOverlay(Context context) {
        super(context);
    }

    /**
     * Loads the drawing saved at paintPath (none when null) and keeps the entities.
     */
    public void setData(String paintPath, ArrayList<VideoEditedInfo.MediaEntity> entities, boolean isVideo, boolean startAfterSet, boolean animate) {
        setBitmap(paintPath != null ? BitmapFactory.decodeFile(paintPath) : null);
        setEntities(entities, isVideo, startAfterSet, animate);
    }

    public void setEntities(ArrayList<VideoEditedInfo.MediaEntity> entities, boolean isVideo, boolean startAfterSet, boolean animate) {
        mediaEntities = entities;
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        paintBitmap = bitmap;
        bitmapHidden = false;
        invalidate();
    }

    public Bitmap getBitmap() {
        return paintBitmap;
    }

    public void hideBitmap() {
        bitmapHidden = true;
        invalidate();
    }

    public void hideEntities() {
        entitiesHidden = true;
        invalidate();
    }

    public void showAll() {
        bitmapHidden = false;
        entitiesHidden = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (paintBitmap != null && !paintBitmap.isRecycled() && !bitmapHidden) {
            dst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(paintBitmap, null, dst, bitmapPaint);
        }
    }
}
