/*
 * Holds one image for a host view and draws it at the coordinates it is given. loadImage turns an
 * ImageLocation and filter into a cache key, takes a fresh request number from a counter shared by
 * all receivers, and asks ImageLoader for the image. The loader answers through
 * setImageBitmapByKey, which keeps the drawable only if both the key and the request number still
 * match, so late answers to older requests are dropped. Attaching and detaching the view also take
 * new request numbers. draw then paints the thumb, the faded and scaled image, and the gradient
 * inside the clip.
 */
package org.melriria.messenger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * Draws one image inside a view at set coordinates: the loaded image when it is there, else the
 * placeholder (thumb) drawable, clipped to a rounded rectangle and faded in when it arrives.
 */
public class ImageReceiver {

    /**
     * Values of the type argument to setImageBitmapByKey; TYPE_THUMB makes the delegate's thumb
     * flag true.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_THUMB = 1;

    public interface ImageReceiverDelegate {
        /**
         * set is whether anything can be shown, thumb whether it is the placeholder, and memCache
         * whether the drawable came from the memory cache.
         */
        void didSetImage(ImageReceiver imageReceiver, boolean set, boolean thumb, boolean memCache);
    }

    /**
     * Shared by every receiver. Each new request takes the next value, so a guid from an earlier
     * request never matches the current one.
     */
    private static int lastGuid;

    private View parentView;
    private ImageReceiverDelegate delegate;

    private ImageLocation imageLocation;
    private String imageFilter;
    /**
     * currentKey is the key last asked for and currentImageKey the key of the drawable now shown;
     * they differ while a load is pending.
     */
    private String currentKey;
    private String currentImageKey;
    private int currentGuid;

    private Drawable currentImageDrawable;
    private Drawable thumbDrawable;
    private Bitmap gradientBitmap;

    private float imageX;
    private float imageY;
    private float imageW;
    private float imageH;
    private int roundRadius;
    private int sideClip;
    private boolean visible = true;

    /**
     * When true, a new load keeps the old drawable on screen until the new one arrives.
     */
    private boolean crossfadeWithOldImage;
    private int crossfadeDuration = 150;
    private float crossfadeByScale = 0.05f;
    /**
     * Zero means no fade is running; otherwise the fade's start time on the elapsedRealtime clock.
     */
    private long crossfadeStartTime;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clipPath = new Path();
    private final RectF drawRect = new RectF();
    private final Rect srcRect = new Rect();

    public ImageReceiver() {
        this(null);
    }

    public ImageReceiver(View view) {
        parentView = view;
    }

    public void setDelegate(ImageReceiverDelegate delegate) {
        this.delegate = delegate;
    }

    /** Loads the image at the url or file path; the thumb shows until it is loaded. */
    public void setImage(String imagePath, String imageFilter, Drawable thumb, String ext, long size) {
        // getForPath gives null for a null or empty path, which clears the image and reports only
        // the thumb to the delegate.
        loadImage(ImageLocation.getForPath(imagePath), imageFilter, thumb);
    }

    public void setImage(ImageLocation imageLocation, String imageFilter, Drawable thumb, String ext, Object parentObject, int cacheType) {
        loadImage(imageLocation, imageFilter, thumb);
    }

    public void setImage(ImageLocation imageLocation, String imageFilter, ImageLocation thumbLocation, String thumbFilter, String ext, Object parentObject, int cacheType) {
        // The thumb location is loaded, with its own filter, only when there is no main location.
        if (imageLocation == null && thumbLocation != null) {
            loadImage(thumbLocation, thumbFilter, null);
        } else {
            loadImage(imageLocation, imageFilter, null);
        }
    }

    private void loadImage(ImageLocation location, String filter, Drawable thumb) {
        // For example, a file location with volume 12 and local id 34 and filter "50_50" gives the
        // key "12_34@50_50".
        String key = location == null ? null : location.getKey();
        if (key != null && filter != null && !filter.isEmpty()) {
            key = key + "@" + filter;
        }
        // The thumb is replaced even when the image itself is kept below.
        thumbDrawable = thumb;
        // The same key with a drawable already present needs no new load, only a redraw.
        if (key != null && key.equals(currentKey) && currentImageDrawable != null) {
            invalidate();
            return;
        }
        // Without crossfading the old image goes at once, so the thumb shows while the new one
        // loads.
        if (!crossfadeWithOldImage) {
            currentImageDrawable = null;
        }
        imageLocation = location;
        imageFilter = filter;
        currentKey = key;
        // A fresh guid makes callbacks for any earlier request fail the check in
        // setImageBitmapByKey.
        currentGuid = ++lastGuid;
        if (location == null) {
            currentImageDrawable = null;
            if (delegate != null) {
                // With nothing to load, the delegate hears that something is set only if a thumb
                // exists.
                delegate.didSetImage(this, thumbDrawable != null, true, false);
            }
        } else {
            ImageLoader.getInstance().loadImageForImageReceiver(this, location, key, filter, currentGuid);
        }
        invalidate();
    }

    /** Takes a loaded image if it is still the one asked for; returns whether it was taken. */
    protected boolean setImageBitmapByKey(Drawable drawable, String key, int type, boolean memCache, int guid) {
        // A matching key alone is not enough: after a detach or a newer request the guid differs
        // and the result is refused.
        if (drawable == null || key == null || !key.equals(currentKey) || guid != currentGuid) {
            return false;
        }
        currentImageDrawable = drawable;
        currentImageKey = key;
        // An image from the memory cache, or any image when the duration is zero or less, shows at
        // full alpha at once; otherwise the fade starts now.
        crossfadeStartTime = memCache || crossfadeDuration <= 0 ? 0 : SystemClock.elapsedRealtime();
        invalidate();
        if (delegate != null) {
            delegate.didSetImage(this, true, type == TYPE_THUMB, memCache);
        }
        return true;
    }

    /** Shows the drawable as the image (null shows nothing), without loading. */
    public void setImageBitmap(Drawable drawable) {
        imageLocation = null;
        currentKey = null;
        // The new guid stops a pending load from replacing this drawable.
        currentGuid = ++lastGuid;
        currentImageDrawable = drawable;
        currentImageKey = null;
        crossfadeStartTime = 0;
        invalidate();
    }

    public void clearImage() {
        imageLocation = null;
        currentKey = null;
        currentGuid = ++lastGuid;
        currentImageDrawable = null;
        thumbDrawable = null;
        invalidate();
    }

    /** Loads the image again if it is not shown yet (e.g. it was dropped while the view was away). */
    public void onAttachedToWindow() {
        // A load is needed only when a location is known and the shown drawable is missing or
        // belongs to another key.
        if (imageLocation != null && currentKey != null && (currentImageDrawable == null || !currentKey.equals(currentImageKey))) {
            currentGuid = ++lastGuid;
            ImageLoader.getInstance().loadImageForImageReceiver(this, imageLocation, currentKey, imageFilter, currentGuid);
        }
    }

    /** Loads that finish while the view is away are not shown; the next attach loads again. */
    public void onDetachedFromWindow() {
        // Any callback still pending now carries an old guid and is refused.
        currentGuid = ++lastGuid;
    }

    public boolean hasBitmapImage() {
        return currentImageDrawable instanceof BitmapDrawable;
    }

    public Bitmap getBitmap() {
        return getBitmapSafe();
    }

    /** True while the shown image is an animation that is playing. */
    public boolean isAnimationRunning() {
        return currentImageDrawable instanceof Animatable && ((Animatable) currentImageDrawable).isRunning();
    }

    /** Trims this many pixels off every side of the drawn image. */
    public void setSideClip(int value) {
        sideClip = value;
        invalidate();
    }

    public Bitmap getBitmapSafe() {
        return currentImageDrawable instanceof BitmapDrawable ? ((BitmapDrawable) currentImageDrawable).getBitmap() : null;
    }

    public void setImageCoords(float x, float y, float width, float height) {
        imageX = x;
        imageY = y;
        imageW = width;
        imageH = height;
    }

    public float getImageX() {
        return imageX;
    }

    public float getImageY() {
        return imageY;
    }

    public float getImageX2() {
        return imageX + imageW;
    }

    public float getImageY2() {
        return imageY + imageH;
    }

    public float getImageWidth() {
        return imageW;
    }

    public float getImageHeight() {
        return imageH;
    }

    public void setRoundRadius(int radius) {
        roundRadius = radius;
        invalidate();
    }

    public int getRoundRadius() {
        return roundRadius;
    }

    public void setVisible(boolean value, boolean invalidate) {
        // An unchanged value neither redraws nor changes state.
        if (visible == value) {
            return;
        }
        visible = value;
        if (invalidate) {
            invalidate();
        }
    }

    public void setCrossfadeWithOldImage(boolean value) {
        crossfadeWithOldImage = value;
    }

    public void setCrossfadeDuration(int duration) {
        crossfadeDuration = duration;
    }

    /** How much smaller the image starts while fading in (0 fades without scaling). */
    public void setCrossfadeByScale(float value) {
        crossfadeByScale = value;
    }

    /** A bitmap drawn over the image, e.g. a shading gradient; null for none. */
    public void setGradientBitmap(Bitmap bitmap) {
        gradientBitmap = bitmap;
    }

    private void invalidate() {
        if (parentView != null) {
            parentView.invalidate();
        }
    }

    public boolean draw(Canvas canvas) {
        // Nothing is drawn for a hidden receiver or an empty rectangle.
        if (!visible || imageW <= 0 || imageH <= 0) {
            return false;
        }
        float progress = 1f;
        if (crossfadeStartTime != 0) {
            // For example, with the default 150 ms duration and 75 ms passed, progress is 0.5.
            progress = Math.min(1f, (SystemClock.elapsedRealtime() - crossfadeStartTime) / (float) crossfadeDuration);
            if (progress >= 1f) {
                crossfadeStartTime = 0;
            } else {
                // Each frame asks for another until the fade reaches 1.
                invalidate();
            }
        }
        // For example, a 100 by 100 image at (0, 0) with sideClip 4 is drawn from 4 to 96 on both
        // axes.
        drawRect.set(imageX + sideClip, imageY + sideClip, imageX + imageW - sideClip, imageY + imageH - sideClip);
        // The matching restore undoes the clip and the fade scale, so they do not reach later
        // drawing on this canvas.
        canvas.save();
        if (roundRadius > 0) {
            clipPath.reset();
            clipPath.addRoundRect(drawRect, roundRadius, roundRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        // The thumb stays under the image until the image is fully faded in.
        if (thumbDrawable != null && (currentImageDrawable == null || progress < 1f)) {
            thumbDrawable.setAlpha(255);
            thumbDrawable.setBounds((int) drawRect.left, (int) drawRect.top, (int) drawRect.right, (int) drawRect.bottom);
            thumbDrawable.draw(canvas);
        }
        if (currentImageDrawable != null) {
            // At progress 0.5 with crossfadeByScale 0.05, alpha is 127 and scale is 0.975, growing
            // about the center to 1.
            int alpha = (int) (255 * progress);
            float scale = 1f - crossfadeByScale * (1f - progress);
            if (scale != 1f) {
                canvas.scale(scale, scale, drawRect.centerX(), drawRect.centerY());
            }
            if (currentImageDrawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) currentImageDrawable).getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmapPaint.setAlpha(alpha);
                    // Fills srcRect, so the bitmap is cropped to the rectangle's shape instead of
                    // stretched.
                    computeCenterCrop(bitmap.getWidth(), bitmap.getHeight());
                    canvas.drawBitmap(bitmap, srcRect, drawRect, bitmapPaint);
                }
            } else {
                currentImageDrawable.setAlpha(alpha);
                currentImageDrawable.setBounds((int) drawRect.left, (int) drawRect.top, (int) drawRect.right, (int) drawRect.bottom);
                currentImageDrawable.draw(canvas);
            }
        }
        // The gradient is drawn last and at full alpha, over both the thumb and the image.
        if (gradientBitmap != null) {
            bitmapPaint.setAlpha(255);
            canvas.drawBitmap(gradientBitmap, null, drawRect, bitmapPaint);
        }
        canvas.restore();
        // True when a drawable exists, even if a recycled bitmap was skipped above.
        return currentImageDrawable != null || thumbDrawable != null;
    }

    /** The part of a w x h bitmap that fills the image rectangle without stretching. */
    private void computeCenterCrop(int w, int h) {
        // For example, a 200 by 100 bitmap in a 50 by 50 rectangle: scale is max(0.25, 0.5) = 0.5,
        // the source is 100 by 100, left is 50 and top is 0.
        float scale = Math.max(drawRect.width() / w, drawRect.height() / h);
        int srcW = (int) (drawRect.width() / scale);
        int srcH = (int) (drawRect.height() / scale);
        int left = (w - srcW) / 2;
        int top = (h - srcH) / 2;
        srcRect.set(left, top, left + srcW, top + srcH);
    }
}
