package ir.jallavan.rubinonew.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.Components.LayoutHelper;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.velsavan.iptv.helper.GlideHelper;

/**
 * One tile of the device gallery grid: the media's picture, filled into a tile of the given
 * width and height/width ratio, with the duration in a corner for videos.
 */
public class RubinoGalleryCell extends FrameLayout {

    public final ImageView imageView;
    private final TextView durationView;
    private final int itemWidth;
    private final float ratio;
    private RGHMediaHelper.PhotoEntry photoEntry;

    public RubinoGalleryCell(Context context, int itemWidth, float ratio) {
        super(context);
        this.itemWidth = itemWidth;
        this.ratio = ratio;

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(0xff222222);
        addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        durationView = new TextView(context);
        durationView.setTextColor(Color.WHITE);
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        durationView.setShadowLayer(AndroidUtilities.dp(1), 0, 0, 0x80000000);
        addView(durationView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 6, 4));
    }

    /**
     * Shows the entry's picture (a file path, loaded by Glide) and, for a video, its duration.
     * A tile looks the same in the story gallery as in the others.
     */
    public void setPhotoEntry(RGHMediaHelper.PhotoEntry entry, boolean isStory) {
        photoEntry = entry;
        if (entry == null) {
            imageView.setImageDrawable(null);
            durationView.setText(null);
            return;
        }
        String path = entry.thumbPath != null ? entry.thumbPath : entry.path;
        if (path != null) {
            GlideHelper.load(getContext(), imageView, path);
        }
        if (entry.isVideo) {
            durationView.setText(AndroidUtilities.formatDuration(entry.duration / 1000, false));
        } else {
            durationView.setText(null);
        }
    }

    public RGHMediaHelper.PhotoEntry getPhotoEntry() {
        return photoEntry;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (itemWidth / ratio);
        super.onMeasure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
