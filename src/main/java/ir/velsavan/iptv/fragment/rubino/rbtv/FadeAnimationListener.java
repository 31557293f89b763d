package ir.velsavan.iptv.fragment.rubino.rbtv;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Shows an icon while its fade-in/fade-out animation runs and hides it again when the animation
 * ends, so the icon does not stay on screen after it has faded out.
 */
public class FadeAnimationListener implements Animation.AnimationListener {

    private final ImageView imageView;

    public FadeAnimationListener(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        imageView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
