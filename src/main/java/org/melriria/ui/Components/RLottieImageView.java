package org.melriria.ui.Components;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image view for icons that could be animated. There is no animation engine in this app, so it
 * is a plain image view showing the still icon it is given.
 */
public class RLottieImageView extends ImageView {

    public RLottieImageView(Context context) {
        super(context);
    }
}
