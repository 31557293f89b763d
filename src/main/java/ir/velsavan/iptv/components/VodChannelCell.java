package ir.velsavan.iptv.components;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.velsavan.iptv.helper.GlideHelper;

/** A live channel: its picture filling the cell, with the channel name along the bottom. */
public class VodChannelCell extends FrameLayout {

    private final ImageView imageView;
    private final TextView titleTextView;

    public VodChannelCell(Context context) {
        super(context);
        int padding = dp(4);
        setPadding(padding, padding, padding, padding);
        FrameLayout frame = new FrameLayout(context);
        GradientDrawable clip = new GradientDrawable();
        clip.setCornerRadius(dp(8));
        clip.setColor(0xff262626);
        frame.setBackground(clip);
        frame.setClipToOutline(true);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleTextView = new TextView(context);
        titleTextView.setTextColor(0xfff1f1f1);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setBackgroundColor(0x99000000);
        titleTextView.setPadding(dp(6), dp(2), dp(6), dp(2));
        frame.addView(titleTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setData(VodMediaEntity entity) {
        titleTextView.setText(entity.getTitle());
        GlideHelper.loadWithColorPlaceHolder(getContext(), imageView, entity.getPosterUrl(), 0xff262626);
    }
}
