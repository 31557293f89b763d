/*
 * Shows one post image filling the view and draws a dark rounded label over it for each entry of a
 * map from tag to point, rebuilding every label whenever the map is set or the size changes. A
 * GestureDetector reports each single tap to the delegate with the tap point, the view's size at
 * that moment and this item's index. The null key in the map is a pending tag; tapping its label
 * removes it from the shared map, redraws, runs the removal callback and asks the delegate to
 * leave search mode.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import app.rbmain.a.R;
import ir.jallavan.rghapp.rubinoPostSlider.PostTagObject;
import ir.velsavan.iptv.helper.GlideHelper;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.Point;

/**
 * One media item of a post in the tag-people screen: the picture with a label for each tagged
 * profile. A tap on the picture reports its point; the pending label ("who is this?") of a tap
 * that has no profile yet cancels it when tapped.
 */
public class TagPeopleViewItem extends FrameLayout {

    public interface ActionOnTagItemView {
        void onScroll(int index);

        void onClickOnView(Point point, int index);

        void onRemoveSearchMode();
    }

    public final ImageView imageView;
    private final int index;
    private final ActionOnTagItemView delegate;
    /**
     * The labels currently laid over the image, kept so each rebuild removes exactly these and
     * leaves imageView in place.
     */
    private final ArrayList<View> tagViews = new ArrayList<>();
    private final GestureDetector gestureDetector;
    /**
     * Held by reference, not copied, so the pending label's click removes the null key from the
     * caller's own map.
     */
    private Map<PostTagObject, Point> tags;
    private Runnable onPendingTagRemoved;

    public TagPeopleViewItem(Context context, int index, ActionOnTagItemView delegate) {
        super(context);
        this.index = index;
        this.delegate = delegate;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Theme.getColor(Theme.key_sharedMedia_photoPlaceholder));
        addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector follow the rest of the gesture;
                // otherwise onSingleTapUp would not be reached.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Point point = new Point(e.getX(), e.getY());
                // The tap is stored with the size it was taken at, so updateTags can turn it into
                // a fraction and place it correctly after a resize.
                point.parentWidth = getWidth();
                point.parentHeight = getHeight();
                if (TagPeopleViewItem.this.delegate != null) {
                    TagPeopleViewItem.this.delegate.onClickOnView(point, TagPeopleViewItem.this.index);
                }
                return true;
            }
        });
    }

    /**
     * A local file (path) is decoded at most about 1080px wide; otherwise the url is loaded.
     */
    public void setMedia(String path, String url) {
        if (path != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // Halves while one more halving still leaves at least 1080px. Example: 4000px wide
            // gives 4000/2=2000, so sample becomes 2; then 4000/4=1000 stops the loop, and the
            // image decodes at 2000px. A 1500px image keeps sample 1.
            while (options.outWidth / (sample * 2) >= 1080) {
                sample *= 2;
            }
            // A fresh Options object leaves inJustDecodeBounds false, so the second decode returns
            // pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            imageView.setImageBitmap(bitmap);
        } else if (url != null) {
            GlideHelper.load(getContext(), imageView, url);
        } else {
            // With neither a path nor a url the image is cleared, so a reused item does not keep
            // its previous picture.
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Shows one label per entry. A point with a parent size is placed as a fraction of that size,
     * otherwise as pixels of this view. The null key is the pending tap.
     */
    public void setTags(Map<PostTagObject, Point> tags, Runnable onPendingTagRemoved) {
        this.tags = tags;
        this.onPendingTagRemoved = onPendingTagRemoved;
        updateTags();
    }

    public void updateTags() {
        for (View view : tagViews) {
            removeView(view);
        }
        tagViews.clear();
        // With a zero size there is nowhere to place labels; onSizeChanged calls this again once
        // the view has a size.
        if (tags == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        for (Map.Entry<PostTagObject, Point> entry : tags.entrySet()) {
            Point point = entry.getValue();
            // An entry with a null point is skipped and gets no label.
            if (point == null) {
                continue;
            }
            PostTagObject tag = entry.getKey();
            TextView label = new TextView(getContext());
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            label.setTextColor(0xffffffff);
            label.setTypeface(Theme.getRubinoTypeFaceBold());
            label.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
            label.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(4), 0xcc000000));
            if (tag == null) {
                label.setText(LocaleController.getString(R.string.rubinoTagWhoIsThis));
                label.setOnClickListener(v -> {
                    // Removes the null key from the caller's map; the rebuild that follows then
                    // drops this label.
                    tags.remove(null);
                    updateTags();
                    if (onPendingTagRemoved != null) {
                        onPendingTagRemoved.run();
                    }
                    if (delegate != null) {
                        delegate.onRemoveSearchMode();
                    }
                });
            } else {
                String name = tag.profileObject != null ? tag.profileObject.getUsername() : null;
                // Falls back to profileId when there is no profile object or it has no username.
                label.setText(name != null ? name : tag.profileId);
            }
            // Example: a tap at x=300 on a 600px wide view gives fx=0.5; if the view is now 800px
            // wide, the label centres at 400.
            float fx = point.parentWidth > 0 ? point.x / point.parentWidth : point.x / getWidth();
            float fy = point.parentHeight > 0 ? point.y / point.parentHeight : point.y / getHeight();
            label.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The label is centred horizontally on the point, and its top edge sits at the point.
            int left = (int) (fx * getWidth()) - label.getMeasuredWidth() / 2;
            int top = (int) (fy * getHeight());
            // Clamped so the whole label stays inside the view; a label wider than the view ends
            // up at left 0.
            left = Math.max(0, Math.min(left, getWidth() - label.getMeasuredWidth()));
            top = Math.max(0, Math.min(top, getHeight() - label.getMeasuredHeight()));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
            params.leftMargin = left;
            params.topMargin = top;
            addView(label, params);
            tagViews.add(label);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted rather than called directly, so labels are added after the current layout pass,
        // with the new width and height in place.
        post(this::updateTags);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When the detector consumes an event, the frame's default touch handling is skipped.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
