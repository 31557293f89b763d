package org.melriria.ui.Components;

import android.content.Context;

/**
 * The platform scroller with its default interpolator, used for flings.
 */
public class Scroller extends android.widget.Scroller {

    public Scroller(Context context) {
        super(context);
    }
}
