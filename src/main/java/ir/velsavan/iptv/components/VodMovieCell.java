package ir.velsavan.iptv.components;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.ui.Components.ShapeObject;

import java.util.ArrayList;

import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.velsavan.iptv.helper.GlideHelper;

/**
 * A movie poster with its title below; a media the user has started shows a red bar along the
 * poster's bottom for the part already watched.
 */
public class VodMovieCell extends LinearLayout {

    private static final int TITLE_HEIGHT_DP = 28;

    private final FrameLayout posterFrame;
    private final ImageView posterImageView;
    private final View progressView;
    private final TextView titleTextView;
    private VodMediaEntity currentEntity;
    private int imageWidth;

    public VodMovieCell(Context context) {
        super(context);
        setOrientation(VERTICAL);
        posterFrame = new FrameLayout(context);
        GradientDrawable clip = new GradientDrawable();
        clip.setCornerRadius(dp(6));
        clip.setColor(0xff262626);
        posterFrame.setBackground(clip);
        posterFrame.setClipToOutline(true);
        posterImageView = new ImageView(context);
        posterImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        posterFrame.addView(posterImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        progressView = new View(context);
        progressView.setBackgroundColor(0xffe50914);
        progressView.setVisibility(GONE);
        posterFrame.addView(progressView, new FrameLayout.LayoutParams(0, dp(3), Gravity.BOTTOM | Gravity.LEFT));
        addView(posterFrame, new LayoutParams(dp(100), dp(140)));
        titleTextView = new TextView(context);
        titleTextView.setTextColor(0xfff1f1f1);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        addView(titleTextView, new LayoutParams(dp(100), dp(TITLE_HEIGHT_DP)));
    }

    /** Placeholder shapes of a loading cell: the poster and the title line under it. */
    public static ArrayList<ShapeObject> getShapes(float width, float height) {
        ArrayList<ShapeObject> shapes = new ArrayList<>();
        shapes.add(ShapeObject.createRoundRect(new RectF(0, 0, width, height)));
        shapes.add(ShapeObject.createRoundRect(new RectF(0, height + dp(8), width * 0.7f, height + dp(20))));
        return shapes;
    }

    public void setMainImageSize(int width, int height) {
        imageWidth = width;
        posterFrame.setLayoutParams(new LayoutParams(width, height));
        titleTextView.setLayoutParams(new LayoutParams(width, dp(TITLE_HEIGHT_DP)));
    }

    public void setMediaEntity(VodMediaEntity entity) {
        currentEntity = entity;
        titleTextView.setText(entity.getTitle());
        GlideHelper.loadWithColorPlaceHolder(getContext(), posterImageView, entity.getPosterUrl(), 0xff262626);
        float watched = 0;
        if (entity.getPlayStatus() != null && entity.getPlayStatus().getProgress_position() != null && entity.getMediaDuration() != null) {
            double position = entity.getPlayStatus().getProgress_position();
            double duration = entity.getMediaDuration();
            if (position > 0 && duration > 0) {
                watched = (float) Math.min(1, position / duration);
            }
        }
        if (watched > 0) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressView.getLayoutParams();
            params.width = Math.max(dp(4), (int) (imageWidth * watched));
            progressView.setLayoutParams(params);
            progressView.setVisibility(VISIBLE);
        } else {
            progressView.setVisibility(GONE);
        }
    }

    public VodMediaEntity getCurrentEntity() {
        return currentEntity;
    }
}
