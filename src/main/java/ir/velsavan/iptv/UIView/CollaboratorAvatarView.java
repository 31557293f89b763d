/*
 * Stacks two round 26dp avatars in a frame, the second shifted 14dp right and 7dp down so it
 * overlaps the first. setAvatars loads both images through GlideHelper, with the same placeholder
 * for each.
 */
package ir.velsavan.iptv.UIView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.rbmain.a.R;
import ir.velsavan.iptv.helper.GlideHelper;

/** The avatars of a post's creator and its first collaborator, the second overlapping the first. */
public class CollaboratorAvatarView extends FrameLayout {

    private static final int AVATAR_DP = 26;
    private static final int STEP_DP = 14;

    private final ImageView firstImageView;
    private final ImageView secondImageView;

    public CollaboratorAvatarView(Context context) {
        this(context, null);
    }

    public CollaboratorAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (AVATAR_DP * density);
        firstImageView = createAvatar(context, density);
        secondImageView = createAvatar(context, density);
        LayoutParams firstParams = new LayoutParams(size, size);
        LayoutParams secondParams = new LayoutParams(size, size);
        secondParams.leftMargin = (int) (STEP_DP * density);
        // The vertical shift is half the step: at density 3 it is 42 / 2 = 21 px down, against 42
        // px to the right.
        secondParams.topMargin = (int) (STEP_DP * density) / 2;
        addView(firstImageView, firstParams);
        // Added second, so it is drawn over the first where the two overlap.
        addView(secondImageView, secondParams);
    }

    private static ImageView createAvatar(Context context, float density) {
        ImageView imageView = new ImageView(context);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.WHITE);
        imageView.setBackground(ring);
        // The white oval background shows through this padding as a 1.5dp ring around each image,
        // which is 3 px at density 2.
        int stroke = (int) (1.5f * density);
        imageView.setPadding(stroke, stroke, stroke, stroke);
        return imageView;
    }

    /** A null or empty URL shows the placeholder avatar. */
    public void setAvatars(String firstUrl, String secondUrl) {
        GlideHelper.loadCircle(getContext(), firstImageView, firstUrl, R.drawable.rubino_profile_placeholder);
        GlideHelper.loadCircle(getContext(), secondImageView, secondUrl, R.drawable.rubino_profile_placeholder);
    }
}
