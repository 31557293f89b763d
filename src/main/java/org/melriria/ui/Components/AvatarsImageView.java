/*
 * The view owns an AvatarsDrawable and passes each setter to it unchanged. It feeds the drawable
 * the view's size and forwards attach, detach and draw. The drawable uses that size to centre the
 * row vertically and to size its drawing layer.
 */
package org.melriria.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.melriria.tgnet.TLRPC;

/**
 * A view showing a row of overlapping avatars ({@link AvatarsDrawable}) that fills the view.
 */
public class AvatarsImageView extends View {

    private final AvatarsDrawable avatarsDrawable;

    public AvatarsImageView(Context context, boolean inDialogCell) {
        super(context);
        avatarsDrawable = new AvatarsDrawable(this, inDialogCell);
    }

    public void setSize(int size) {
        avatarsDrawable.setSize(size);
    }

    public void setStepFactor(float stepFactor) {
        avatarsDrawable.setStepFactor(stepFactor);
    }

    public void setAvatarsTextSize(int textSize) {
        avatarsDrawable.setAvatarsTextSize(textSize);
    }

    public void setCount(int count) {
        avatarsDrawable.setCount(count);
    }

    public void setObject(int index, int account, TLRPC.User user) {
        avatarsDrawable.setObject(index, account, user);
    }

    public void commitTransition(boolean animated) {
        avatarsDrawable.commitTransition(animated);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawable reads these fields in onDraw, so they must track each size change.
        avatarsDrawable.width = w;
        avatarsDrawable.height = h;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This lets the drawable's image receivers start loading once the view is on screen.
        avatarsDrawable.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This lets the receivers release their images, and ends any fade at full opacity.
        avatarsDrawable.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        avatarsDrawable.onDraw(canvas);
    }
}
