package ir.velsavan.iptv.UIView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.velsavan.iptv.helper.GlideHelper;

/** A row of round avatars, each overlapping the one before it, with a white ring around each. */
public class TopLikesAvatarView extends FrameLayout {

    public TopLikesAvatarView(Context context) {
        super(context);
    }

    public TopLikesAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows one avatar per profile, sizeDp across, each overlapDp over the previous one, with a
     * ring of strokeDp; a profile without an avatar URL shows placeholderRes.
     */
    public void setAvatars(ArrayList<RubinoProfileObject> profiles, int sizeDp, int overlapDp, float strokeDp, int placeholderRes) {
        removeAllViews();
        if (profiles == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (sizeDp * density);
        int step = (int) ((sizeDp - overlapDp) * density);
        int stroke = (int) (strokeDp * density);
        for (int i = 0; i < profiles.size(); i++) {
            RubinoProfileObject profile = profiles.get(i);
            ImageView imageView = new ImageView(getContext());
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(Color.WHITE);
            imageView.setBackground(ring);
            imageView.setPadding(stroke, stroke, stroke, stroke);
            String url = profile != null ? profile.getThumbnail_avatar_url() : null;
            GlideHelper.loadCircle(getContext(), imageView, url, placeholderRes);
            LayoutParams params = new LayoutParams(size, size);
            params.leftMargin = i * step;
            addView(imageView, params);
        }
    }
}
