/*
 * Wraps a horizontal RecyclerView whose anonymous adapter reads from the items list. setData
 * replaces that list's contents and notifies the adapter, and setSelectedListener sets the
 * callback that banner clicks go to. createBannerView builds each banner view once, as a frame
 * with the poster image as child 0 and the title strip as child 1. onBindViewHolder relies on that
 * child order to find both when a view is reused for another item. The listener is read at click
 * time, so it may be set before or after setData.
 */
package ir.jallavan.vod.ui.activity.home;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.Components.LayoutHelper;

import java.util.ArrayList;

import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.velsavan.iptv.helper.GlideHelper;

/**
 * The banners on top of the video home: wide pictures of the given videos side by side, scrolled
 * right to left. A tap on one reports its video to the listener.
 */
public class VodBannerCell extends FrameLayout {

    public interface SelectedListener {
        void onMovieCellClicked(VodMediaEntity item);
    }

    /**
     * Holds its own copy of the elements passed to setData, so later changes to the caller's list
     * do not reach the adapter until setData is called again.
     */
    private final ArrayList<VodMediaEntity> items = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * May stay null, and clicks are then ignored.
     */
    private SelectedListener selectedListener;

    public VodBannerCell(Context context) {
        super(context);
        RecyclerView recyclerView = new RecyclerView(context);
        // reverseLayout true puts the first item at the right edge and lays the rest out leftward,
        // giving right-to-left order.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // An empty anonymous subclass is needed because RecyclerView.ViewHolder is
                // abstract.
                return new RecyclerView.ViewHolder(createBannerView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                VodMediaEntity media = items.get(position);
                // These casts depend on createBannerView's child order: the image first, the title
                // second.
                FrameLayout view = (FrameLayout) holder.itemView;
                ImageView imageView = (ImageView) view.getChildAt(0);
                TextView titleView = (TextView) view.getChildAt(1);
                titleView.setText(media.getTitle());
                // Passes an opaque dark gray as the placeholder color while the poster loads.
                GlideHelper.loadWithColorPlaceHolder(getContext(), imageView, media.getPosterUrl(), 0xff262626);
                // The click listener is set again on each bind, so a reused view reports the item
                // it shows now and not an earlier one.
                view.setOnClickListener(v -> {
                    if (selectedListener != null) {
                        selectedListener.onMovieCellClicked(media);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        recyclerView.setAdapter(adapter);
        // A WRAP_CONTENT height lets the banners' fixed 16:9 height set the strip's height, with 8
        // dp above and below.
        addView(recyclerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 0, 8, 0, 8));
    }

    /** A banner is 16:9, about as wide as the screen's shorter side less a margin. */
    private View createBannerView(Context context) {
        // Using the shorter side gives the same width in portrait and landscape.
        int width = Math.min(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y);
        // For example, a 1080x2340 screen at 3x density gives 1080 - 96 = 984 px. If displaySize
        // is still 0, dp(360) is used instead.
        width = (width > 0 ? width : AndroidUtilities.dp(360)) - AndroidUtilities.dp(32);
        FrameLayout frame = new FrameLayout(context);
        // The 4 dp padding on each side leaves an 8 dp gap between neighboring banners.
        frame.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView titleView = new TextView(context);
        titleView.setTextColor(0xfff1f1f1);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The semi-transparent black behind the title keeps it readable over the poster.
        titleView.setBackgroundColor(0x99000000);
        titleView.setGravity(Gravity.RIGHT);
        titleView.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
        frame.addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Integer division drops the fraction: a width of 984 px gives a height of 984 * 9 / 16 =
        // 553 px.
        frame.setLayoutParams(new RecyclerView.LayoutParams(width, width * 9 / 16));
        return frame;
    }

    public void setSelectedListener(SelectedListener listener) {
        selectedListener = listener;
    }

    /**
     * A null argument clears the banners; notifyDataSetChanged then rebinds all visible views.
     */
    public void setData(ArrayList<VodMediaEntity> medias) {
        items.clear();
        if (medias != null) {
            items.addAll(medias);
        }
        adapter.notifyDataSetChanged();
    }
}
