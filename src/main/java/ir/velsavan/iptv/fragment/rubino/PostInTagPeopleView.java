/*
 * Pages horizontally through a post's media for tagging, built either from a post being sent
 * (local files with pending tags) or from a post being edited (remote images with their saved
 * tags). Each setPost clears and rebuilds the items list, then calls showItems, which refreshes
 * the pager and jumps to the requested page. The adapter hands out the item views stored in items
 * instead of creating views. The delegate receives page changes and is also given to every item.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rghapp.rubinoPostSlider.PostTagObject;
import ir.jallavan.rubinonew.model.PostFileObject;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.Point;

/**
 * The media of a post being tagged, one page per item. Swiping reports the new item through
 * onScroll; each page reports taps on its picture. A post being sent shows each item's pending
 * tags; a post being edited shows the tags saved on its files.
 */
public class PostInTagPeopleView extends FrameLayout {

    private final ViewPager viewPager;
    private final TagPeopleViewItem.ActionOnTagItemView delegate;
    /**
     * The page views for the current post live here; the pager only attaches and detaches them.
     */
    private final ArrayList<TagPeopleViewItem> items = new ArrayList<>();
    /**
     * After either setPost, only one of these two is non-null. clearEmptyTags acts only when the
     * sending post is set.
     */
    private RubinoDraftManager.RubinoSendingPost sendingPost;
    private RubinoNewPostObject editingPost;

    public PostInTagPeopleView(Context context, TagPeopleViewItem.ActionOnTagItemView delegate) {
        super(context);
        this.delegate = delegate;
        viewPager = new ViewPager(context);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                TagPeopleViewItem item = items.get(position);
                // A stored view may still be attached from an earlier instantiateItem, and an
                // Android view can have only one parent, so it is detached before being added
                // here.
                if (item.getParent() != null) {
                    ((ViewGroup) item.getParent()).removeView(item);
                }
                container.addView(item);
                return item;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // Returning POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate
                // every page, so the views of a newly built items list replace the old ones.
                return POSITION_NONE;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (PostInTagPeopleView.this.delegate != null) {
                    PostInTagPeopleView.this.delegate.onScroll(position);
                }
            }
        });
        addView(viewPager, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
    }

    public void setPost(RubinoDraftManager.RubinoSendingPost post, int index) {
        sendingPost = post;
        editingPost = null;
        items.clear();
        if (post != null && post.entryList != null) {
            for (int a = 0; a < post.entryList.size(); a++) {
                RGHMediaHelper.PhotoEntry entry = post.entryList.get(a);
                TagPeopleViewItem item = new TagPeopleViewItem(getContext(), a, delegate);
                // A video entry shows its thumbnail file and a photo entry shows its own path.
                // Each item is given its index a as its slot.
                item.setMedia(entry.isVideo ? entry.thumbPath : entry.path, null);
                // The entry's own tempTaggedProfiles map is passed in, the same map that
                // clearEmptyTags later edits.
                item.setTags(entry.tempTaggedProfiles, null);
                items.add(item);
            }
        }
        showItems(index);
    }

    public void setPost(RubinoNewPostObject post, int index) {
        editingPost = post;
        sendingPost = null;
        items.clear();
        // A null post, post body or file list leaves zero items, and the pager shows nothing.
        List<PostFileObject> files = post != null && post.getPost() != null ? post.getPost().getFile_list() : null;
        if (files != null) {
            for (int a = 0; a < files.size(); a++) {
                PostFileObject file = files.get(a);
                TagPeopleViewItem item = new TagPeopleViewItem(getContext(), a, delegate);
                item.setMedia(null, file.getImageUrl());
                HashMap<PostTagObject, Point> tags = new HashMap<>();
                for (PostTagObject tag : file.getTagObjectList()) {
                    // Each saved tag's x and y percents become a point whose parent is set to 1 by
                    // 1, so the point stays in the tag's own units rather than in pixels of a
                    // measured view.
                    Point point = new Point(tag.xPositionPercent, tag.yPositionPercent);
                    point.parentWidth = 1;
                    point.parentHeight = 1;
                    tags.put(tag, point);
                }
                item.setTags(tags, null);
                items.add(item);
            }
        }
        showItems(index);
    }

    private void showItems(int index) {
        viewPager.getAdapter().notifyDataSetChanged();
        // An index outside the items, such as -1 or 3 for a two-item post, leaves the pager
        // wherever the refresh put it.
        if (index >= 0 && index < items.size()) {
            viewPager.setCurrentItem(index, false);
        }
    }

    /**
     * Redraws the labels of every item from the tags they hold.
     */
    public void updateTags() {
        for (TagPeopleViewItem item : items) {
            item.updateTags();
        }
    }

    /**
     * Drops the pending tap (a point with no profile yet) of the item on screen.
     */
    public void clearEmptyTags() {
        // Only a post being sent is changed. For a post being edited, just the labels are redrawn.
        // The null key is the tap still waiting for a profile, so remove(null) drops only that
        // tap.
        int index = viewPager.getCurrentItem();
        if (sendingPost != null && index >= 0 && index < sendingPost.entryList.size()) {
            sendingPost.entryList.get(index).tempTaggedProfiles.remove(null);
        }
        updateTags();
    }
}
