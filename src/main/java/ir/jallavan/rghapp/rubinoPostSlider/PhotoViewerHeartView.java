/*
 * A white heart over the media pops in, overshoots and fades out each time showHeart is called. It
 * grows from 0.4 past 1.2 to 1 over 300 ms while fading in, waits 400 ms, then fades out over 250
 * ms, about 950 ms in all, and ends invisible. A new call cancels the running animation and starts
 * over.
 */
package ir.jallavan.rghapp.rubinoPostSlider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

import app.rbmain.a.R;

/** A big heart that pops up over the media and fades away, shown on a double-tap like. */
public class PhotoViewerHeartView extends ImageView {

    private AnimatorSet animatorSet;

    public PhotoViewerHeartView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setImageResource(R.drawable.new_rubino_tiny_heart_fill);
        setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        setAlpha(0f);
        setVisibility(INVISIBLE);
    }

    public void showHeart() {
        // Cancelling fires the old set's end callback while it is still the current one, which
        // hides the view and clears the field. The view is therefore made visible again
        // afterwards.
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        setVisibility(VISIBLE);
        setAlpha(0f);
        setScaleX(0.4f);
        setScaleY(0.4f);

        AnimatorSet in = new AnimatorSet();
        in.playTogether(
                ObjectAnimator.ofFloat(this, ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(this, SCALE_X, 0.4f, 1.2f, 1f),
                ObjectAnimator.ofFloat(this, SCALE_Y, 0.4f, 1.2f, 1f));
        in.setDuration(300);

        ObjectAnimator out = ObjectAnimator.ofFloat(this, ALPHA, 1f, 0f);
        // The delay is counted after the fade-in ends, because the two run in sequence.
        out.setStartDelay(400);
        out.setDuration(250);

        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(in, out);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Compares with the current set so a stale set ending late does not hide a newer
                // heart.
                if (animation == animatorSet) {
                    setVisibility(INVISIBLE);
                    animatorSet = null;
                }
            }
        });
        animatorSet.start();
    }
}
