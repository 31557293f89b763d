package org.melriria.ui.Components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Stand-in for an animated sticker drawable. There is no animation engine in this app, so it is
 * a plain bitmap drawable that shows one still frame.
 */
public class RLottieDrawable extends BitmapDrawable {

    public RLottieDrawable(Resources resources, Bitmap frame) {
        super(resources, frame);
    }
}
