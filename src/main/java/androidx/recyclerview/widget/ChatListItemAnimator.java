package androidx.recyclerview.widget;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/**
 * The item animator of chat lists: RecyclerView's default add, remove, move and change animations
 * with the chat's timings. {@link #DEFAULT_INTERPOLATOR} is the curve chat screens use for their
 * own animations so that they move in step with the list.
 */
public class ChatListItemAnimator extends DefaultItemAnimator {

    public static final Interpolator DEFAULT_INTERPOLATOR = new PathInterpolator(0.2f, 0f, 0.2f, 1f);

    public ChatListItemAnimator() {
        setAddDuration(220);
        setMoveDuration(220);
        setChangeDuration(220);
        setRemoveDuration(150);
        setSupportsChangeAnimations(false);
    }
}
