package org.melriria.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.melriria.messenger.ImageLocation;
import org.melriria.messenger.ImageReceiver;
import org.melriria.tgnet.TLRPC;

/**
 * A view that shows one image loaded by an {@link ImageReceiver}: a remote URL, a local file or a
 * user's or chat's photo, with a drawable shown until (or instead of) it loads. The image fills
 * the view, clipped to the round radius.
 */
public class BackupImageView extends View {

    private final ImageReceiver imageReceiver;

    public BackupImageView(Context context) {
        super(context);
        imageReceiver = new ImageReceiver(this);
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    /**
     * Loads a URL or a file path. A null path shows only the thumb.
     */
    public void setImage(String path, String filter, Drawable thumb) {
        setImage(path != null ? ImageLocation.getForPath(path) : null, filter, thumb, null);
    }

    public void setImage(ImageLocation imageLocation, String filter, Drawable thumb, Object parentObject) {
        imageReceiver.setImage(imageLocation, filter, thumb, null, parentObject, 0);
        invalidate();
    }

    public void setForUserOrChat(TLRPC.User user, AvatarDrawable avatarDrawable) {
        setImage(user != null ? ImageLocation.getForUserOrChat(user, 1) : null, "50_50", avatarDrawable, user);
    }

    public void setForUserOrChat(TLRPC.Chat chat, AvatarDrawable avatarDrawable) {
        setImage(chat != null ? ImageLocation.getForChat(chat, 1) : null, "50_50", avatarDrawable, chat);
    }

    public void setRoundRadius(int radius) {
        imageReceiver.setRoundRadius(radius);
        invalidate();
    }

    public void clearImage() {
        imageReceiver.clearImage();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        imageReceiver.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        imageReceiver.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        imageReceiver.setImageCoords(0, 0, getWidth(), getHeight());
        imageReceiver.draw(canvas);
    }
}
