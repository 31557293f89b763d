package ir.velsavan.iptv.fragment.rubino.rbtv;

import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

import org.melriria.ui.ActionBar.BaseFragment;

import ir.velsavan.iptv.model.RubinoNewPostObject;

/**
 * Joins each {@link ReelCell} of a {@link ReelsFragment} to the screen: boost opens the boost
 * link, a finished video moves the list on to the next reel, a left swipe opens the creator's
 * profile, an open comment sheet holds the autoplay loop off, and a cell leaving the screen
 * reports its play and view time.
 */
public class RbtvCellCallback implements ReelCell.ReelCellDelegate {

    private final ReelsFragment fragment;

    public RbtvCellCallback(ReelsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBoostPostClick(RubinoNewPostObject postObject) {
        fragment.onBoostClick(postObject);
    }

    @Override
    public void onCommentShow(ReelCell cell) {
        // No preloading while the comment sheet covers the reel.
        fragment.cancelPreloadVideoRunnable();
    }

    @Override
    public void onCommentDismiss(ReelCell cell) {
        fragment.startAutoPlayRunnable(100);
        if (fragment.getPreloadEnabled()) {
            fragment.setPreloadVideoRunnable();
        }
    }

    @Override
    public void onDetached(ReelCell cell) {
        RubinoNewPostObject post = cell.getPostObject();
        // startViewTime is set when the cell starts playing; a cell that never played reports
        // nothing.
        if (post != null && post.getStartViewTime() > 0) {
            fragment.callPlayAndViewTime(post, fragment.getPlayTime());
            fragment.setPlayTime(0);
            post.setStartViewTime(0);
        }
    }

    /** Scrolls the list that holds the cell to the reel after it, if there is one. */
    @Override
    public void onVideoEnded(ReelCell cell) {
        ViewParent parent = cell.getParent();
        if (!(parent instanceof RecyclerView)) {
            return;
        }
        RecyclerView recyclerView = (RecyclerView) parent;
        int position = recyclerView.getChildAdapterPosition(cell);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (position != RecyclerView.NO_POSITION && adapter != null && position + 1 < adapter.getItemCount()) {
            recyclerView.smoothScrollToPosition(position + 1);
        }
    }

    @Override
    public void onSwipeLeft(ReelCell cell) {
        BaseFragment profileFragment = fragment.getForwardFragment();
        if (profileFragment != null) {
            fragment.presentFragment(profileFragment);
        }
    }
}
