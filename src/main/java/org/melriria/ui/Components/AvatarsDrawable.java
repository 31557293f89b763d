/*
 * The object has three fixed slots. Each pairs an ImageReceiver for the photo with an
 * AvatarDrawable as its placeholder. setObject fills a slot, setCount chooses how many slots are
 * drawn, and commitTransition reveals the result, optionally as a fade. The parent must set width
 * and height before drawing and forward attach and detach calls, so the receivers load and release
 * their images.
 */
package org.melriria.ui.Components;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ImageLocation;
import org.melriria.messenger.ImageReceiver;
import org.melriria.tgnet.TLRPC;

/**
 * A row of up to three round avatars that overlap: each one starts size * step factor after the
 * previous one, and the first lies on top. It is drawn by its parent view, which gives the row's
 * width and height through the public fields and forwards attach, detach and draw calls.
 */
public class AvatarsDrawable {

    private static final int MAX_COUNT = 3;

    public int width;
    public int height;
    public boolean drawStoriesCircle;

    private final View parent;
    /**
     * These three arrays are indexed by slot; hasObject marks which slots onDraw paints.
     */
    private final ImageReceiver[] imageReceivers = new ImageReceiver[MAX_COUNT];
    private final AvatarDrawable[] avatarDrawables = new AvatarDrawable[MAX_COUNT];
    private final boolean[] hasObject = new boolean[MAX_COUNT];
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    /**
     * The size is in pixels; a round radius of half the size makes each image a circle.
     */
    private int size = AndroidUtilities.dp(30);
    private float stepFactor = 0.8f;
    private float appearProgress = 1f;
    private ValueAnimator appearAnimator;

    public AvatarsDrawable(View parent, boolean inDialogCell) {
        this.parent = parent;
        for (int i = 0; i < MAX_COUNT; i++) {
            imageReceivers[i] = new ImageReceiver(parent);
            imageReceivers[i].setRoundRadius(size / 2);
            avatarDrawables[i] = new AvatarDrawable();
            avatarDrawables[i].setTextSize(AndroidUtilities.dp(12));
        }
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(AndroidUtilities.dp(1.5f));
        circlePaint.setColor(Color.WHITE);
    }

    public void setSize(int size) {
        this.size = size;
        for (ImageReceiver receiver : imageReceivers) {
            // The radius is updated on every receiver, so avatars stay round at the new size.
            receiver.setRoundRadius(size / 2);
        }
        parent.invalidate();
    }

    public int getSize() {
        return size;
    }

    public void setStepFactor(float stepFactor) {
        this.stepFactor = stepFactor;
        parent.invalidate();
    }

    public float getOverrideSizeStepFactor() {
        return stepFactor;
    }

    public void setAvatarsTextSize(int textSize) {
        for (AvatarDrawable drawable : avatarDrawables) {
            drawable.setTextSize(textSize);
        }
        parent.invalidate();
    }

    /**
     * How many slots are drawn (at most three). Slots without an object stay empty.
     */
    public void setCount(int count) {
        // The value is clamped, so 5 becomes 3 and -1 becomes 0.
        this.count = Math.max(0, Math.min(MAX_COUNT, count));
        parent.invalidate();
    }

    /**
     * Empties every slot, keeping the count.
     */
    public void reset() {
        for (int i = 0; i < MAX_COUNT; i++) {
            hasObject[i] = false;
            // The slot's image is cleared and the count is kept, so later setObject calls refill
            // the same slots.
            imageReceivers[i].clearImage();
        }
        parent.invalidate();
    }

    public void setObject(int index, int account, TLRPC.Chat chat) {
        // An index outside 0..2 or a null chat is ignored, leaving the slot as it was.
        if (index < 0 || index >= MAX_COUNT || chat == null) {
            return;
        }
        avatarDrawables[index].setInfo(chat);
        imageReceivers[index].setImage(ImageLocation.getForChat(chat, 1), "50_50", avatarDrawables[index], null, chat, 0);
        // The slot is marked filled only after its image is set, so onDraw never paints a slot
        // without a source.
        hasObject[index] = true;
    }

    public void setObject(int index, int account, TLRPC.User user) {
        if (index < 0 || index >= MAX_COUNT || user == null) {
            return;
        }
        avatarDrawables[index].setInfo(user);
        imageReceivers[index].setImage(ImageLocation.getForUserOrChat(user, 1), "50_50", avatarDrawables[index], null, user, 0);
        hasObject[index] = true;
    }

    /**
     * Shows the objects set since the last reset; animated, they fade in.
     */
    public void commitTransition(boolean animated) {
        // A running fade is cancelled first, so two animators never write appearProgress at once.
        if (appearAnimator != null) {
            appearAnimator.cancel();
            appearAnimator = null;
        }
        if (animated) {
            // The fade goes from 0 to 1 over 200 ms, invalidating the parent on each frame.
            appearAnimator = ValueAnimator.ofFloat(0f, 1f);
            appearAnimator.addUpdateListener(a -> {
                appearProgress = (float) a.getAnimatedValue();
                parent.invalidate();
            });
            appearAnimator.setDuration(200);
            appearAnimator.start();
        } else {
            appearProgress = 1f;
        }
        parent.invalidate();
    }

    public void onAttachedToWindow() {
        for (ImageReceiver receiver : imageReceivers) {
            receiver.onAttachedToWindow();
        }
    }

    public void onDetachedFromWindow() {
        // Detaching mid-fade ends the fade at full opacity, so a later attach does not show a
        // half-faded row.
        if (appearAnimator != null) {
            appearAnimator.cancel();
            appearAnimator = null;
            appearProgress = 1f;
        }
        for (ImageReceiver receiver : imageReceivers) {
            receiver.onDetachedFromWindow();
        }
    }

    public void onDraw(Canvas canvas) {
        // Centres the row vertically: height 40 and size 30 give top 5. A size larger than the
        // height gives 0.
        int top = Math.max(0, (height - size) / 2);
        // The layer is at least three avatars wide. The whole row is drawn into it and faded as
        // one, so overlapping edges don't show through. A progress of 0.5 gives alpha 127.
        canvas.saveLayerAlpha(0, 0, Math.max(width, size * MAX_COUNT), Math.max(height, size), (int) (255 * appearProgress));
        // Drawn from the last slot to the first, so the first avatar overlaps the others.
        for (int i = count - 1; i >= 0; i--) {
            if (!hasObject[i]) {
                continue;
            }
            // With size 30 and step 0.8, the slots start at 0, 24 and 48.
            int left = (int) (i * size * stepFactor);
            imageReceivers[i].setImageCoords(left, top, size, size);
            imageReceivers[i].draw(canvas);
            if (drawStoriesCircle) {
                // The ring is drawn 1.5 dp outside the avatar's edge.
                canvas.drawCircle(left + size / 2f, top + size / 2f, size / 2f + AndroidUtilities.dp(1.5f), circlePaint);
            }
        }
        // This pairs with saveLayerAlpha and applies the layer's alpha to everything drawn.
        canvas.restore();
    }
}
