/*
 * Shows one post at the top of a vertical list and appends the posts related to it, fetched page
 * by page from the Rubino core as the user nears the end. The posts list backs the adapter, which
 * adds a loading row after it while hasContinue is true. loadRelatedPosts runs one request at a
 * time and carries the startId cursor from each page into the next. Notification-center events
 * either redraw the cells on screen or change the list itself. The observers are added in
 * onFragmentCreate and removed in onFragmentDestroy.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.rbmain.a.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rghapp.rubinoPostSlider.FileLoaderRubinoPost;
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject;
import ir.jallavan.rubinonew.model.RubinoPostList;
import ir.jallavan.rubinonew.model.api.GetBoostUrlOutput;
import ir.jallavan.rubinonew.model.api.PostPositionObject;
import ir.jallavan.rubinonew.model.api.RelatedLocationEnum;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.Link;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.velsavan.iptv.presenter.MainClickHandler;

import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BackDrawable;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * A post with the posts related to it below, paged from the server as the list scrolls.
 */
public class NewRubinoPostListActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /** Whether post videos play with sound; shared by every Rubino player. */
    public static boolean isSoundOn = false;

    /**
     * The post the screen opens with and the source of every related-posts query: its id, profile
     * id and track id go into each request, and its id is filtered out of each page.
     */
    private final RubinoNewPostObject selectedPost;
    private final PostPositionObject postPosition;
    private final RelatedLocationEnum relatedLocation;
    private final boolean forceShowReelInPostUi;

    /**
     * Backs the adapter. When the opening post is non-null it sits at index 0, and related posts
     * follow in the order their pages arrive.
     */
    private final ArrayList<RubinoNewPostObject> posts = new ArrayList<>();
    private RecyclerListView listView;
    private ListAdapter listAdapter;
    /**
     * Paging cursor. It is null for the first request and then holds the next start id returned by
     * the last page.
     */
    private String startId;
    /**
     * Starts true so that the first request runs and the loading row shows. After that, each
     * page's flag sets it, and any error sets it to false.
     */
    private boolean hasContinue = true;
    /**
     * Set while a request is in flight, so the many scroll callbacks fired during it do not start
     * a second request.
     */
    private boolean loading;

    /**
     * forceShowReelInPostUi shows reels of the list in the post layout rather than the reel one.
     */
    public NewRubinoPostListActivity(RubinoNewPostObject post, PostPositionObject postPosition, RelatedLocationEnum relatedLocation, boolean forceShowReelInPostUi) {
        this.selectedPost = post;
        this.postPosition = postPosition;
        this.relatedLocation = relatedLocation;
        this.forceShowReelInPostUi = forceShowReelInPostUi;
        this.fragmentType = FragmentType.Rubino;
        this.fragmentName = "NewRubinoPostListActivity";
        // With a null post the list starts empty, and loadRelatedPosts returns at its first guard,
        // so no page is ever requested.
        if (post != null) {
            posts.add(post);
        }
    }

    @Override
    public boolean onFragmentCreate() {
        // Each of the six observers added here has a matching removal in onFragmentDestroy. Any
        // new one needs both.
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoLikePostChanged);
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoBookmarkPostChanged);
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoCommentCountChangeNew);
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoPostDeleted);
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoPostEdited);
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoRelationStatusChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoLikePostChanged);
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoBookmarkPostChanged);
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoCommentCountChangeNew);
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoPostDeleted);
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoPostEdited);
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoRelationStatusChanged);
        // The cells have left the screen by now; the views they queued are sent.
        getRubinoCore().viewFeedPosts(null, null, true);
        super.onFragmentDestroy();
    }

    /**
     * The core changes the post objects in place (like, bookmark, comment count) and tells of it;
     * the shown cell of that post redraws. A deleted or reported post leaves the list. A follow
     * change redraws the follow button of the cells of that profile. An edited post is shown anew.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // For a relation change, args[0] is compared with the profile id of each cell's post. Only
        // the children attached to the list are checked.
        if (id == NotificationCenter.rubinoRelationStatusChanged) {
            for (int a = 0; listView != null && a < listView.getChildCount(); a++) {
                View child = listView.getChildAt(a);
                if (child instanceof NewPostCell && ((NewPostCell) child).postObject != null && ((NewPostCell) child).postObject.getProfileTryFromMap() != null
                        && args[0].equals(((NewPostCell) child).postObject.getProfileTryFromMap().getId())) {
                    ((NewPostCell) child).updateFollowView();
                }
            }
            return;
        }
        // The comment-count event carries a PostObject and its id is used. Every other event
        // handled below carries the post id as a String in args[0].
        String postId = id == NotificationCenter.rubinoCommentCountChangeNew ? ((ir.jallavan.rubinonew.model.PostObject) args[0]).getId() : (String) args[0];
        if (id == NotificationCenter.rubinoPostDeleted) {
            for (int a = 0; a < posts.size(); a++) {
                // Only the first matching entry is removed before the loop breaks. The whole
                // adapter is refreshed because the positions after it shift. Index 0, the opening
                // post, can be removed like any other.
                if (posts.get(a).getPost() != null && postId.equals(posts.get(a).getPost().getId())) {
                    posts.remove(a);
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
            return;
        }
        if (id == NotificationCenter.rubinoPostEdited) {
            // the edited copy (caption, place) is in the core's cache by now
            RubinoNewPostObject edited = getRubinoCore().getPostIfExists(postId);
            for (int a = 0; edited != null && a < posts.size(); a++) {
                if (posts.get(a).getPost() != null && postId.equals(posts.get(a).getPost().getId())) {
                    posts.set(a, edited);
                    if (listAdapter != null) {
                        listAdapter.notifyItemChanged(a);
                    }
                }
            }
            return;
        }
        // The loop does not break, so every visible cell showing this post id is redrawn. Cells
        // off screen are not touched here.
        for (int a = 0; listView != null && a < listView.getChildCount(); a++) {
            View child = listView.getChildAt(a);
            if (!(child instanceof NewPostCell) || ((NewPostCell) child).postObject == null || !postId.equals(((NewPostCell) child).postObject.getPost().getId())) {
                continue;
            }
            NewPostCell cell = (NewPostCell) child;
            if (id == NotificationCenter.rubinoLikePostChanged) {
                cell.setLikeIcon(true);
                cell.setLikeCount();
            } else if (id == NotificationCenter.rubinoBookmarkPostChanged) {
                cell.setBookmarkIcon(true);
            } else {
                // The event's statistics are copied onto the cell's post first. Only then is the
                // comment-count span rebuilt and the count set on the cell, in that order.
                cell.postObject.getPost().setPost_statistics(((ir.jallavan.rubinonew.model.PostObject) args[0]).getPost_statistics());
                cell.postObject.createCommentCountSpan();
                cell.setCommentCount();
            }
        }
    }

    /** Starts loading a slide's still image into its file on disk. */
    public static void preloadPhoto(int account, PhotoViewerObject photo) {
        FileLoaderRubinoPost.getInstance(account).loadFile(photo);
    }

    /**
     * Starts loading a slide's video into its file on disk. Callers call in priority order, the
     * nearest slide first with the highest priority; the loader starts loads in call order.
     */
    public static void preloadVideo(int account, PhotoViewerObject video, int priority) {
        // A negative priority skips the load. Any value of zero or more starts it, and the
        // priority itself is not passed on to the loader.
        if (priority >= 0) {
            FileLoaderRubinoPost.getInstance(account).loadFile(video);
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonDrawable(new BackDrawable(false));
        actionBar.setTitle(LocaleController.getString(R.string.rubinoPost));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the id the action bar reports for its back button.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        fragmentView = new FrameLayout(context);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        listView = new RecyclerListView(context);
        listView.setVerticalScrollBarEnabled(false);
        listView.setItemAnimator(null);
        listView.setLayoutManager(layoutManager);
        listAdapter = new ListAdapter(context);
        listView.setAdapter(listAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires once the last visible position reaches the final two adapter items. For
                // example, 10 posts plus the loading row make 11 items, so the load starts when
                // position 9 shows. The guards in loadRelatedPosts absorb the repeated calls from
                // every scroll event.
                if (layoutManager.findLastVisibleItemPosition() >= listAdapter.getItemCount() - 2) {
                    loadRelatedPosts();
                }
            }
        });
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The first page is asked for as soon as the view is built, since a list holding only the
        // opening post may never be scrolled.
        loadRelatedPosts();
        return fragmentView;
    }

    /**
     * Loads the next page of posts related to the selected one; one request at a time.
     */
    private void loadRelatedPosts() {
        // Returns without a request when one is already in flight, when the server reported no
        // more pages, or when there is no selected post to relate to.
        if (loading || !hasContinue || selectedPost == null || selectedPost.getPost() == null) {
            return;
        }
        loading = true;
        // Sends the selected post's id, profile id and track id, the startId cursor (null on the
        // first page), a page size of 30, and the related location and position given to the
        // constructor. The result is observed on the main thread, where the list fields are read.
        compositeDisposable.add(getRubinoCore().getRelatedPostsObservable(null, selectedPost, selectedPost.getPost().getId(), selectedPost.getProfileIDFromPost(), startId, selectedPost.getPost().getTrack_id(), 30, relatedLocation, postPosition)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<RubinoPostList>() {
                    @Override
                    public void onNext(RubinoPostList list) {
                        loading = false;
                        // Posts without a post body, or with the opening post's id, are skipped,
                        // so the opening post is not shown twice.
                        for (RubinoNewPostObject post : list.getPosts()) {
                            if (post.getPost() != null && !post.getPost().getId().equals(selectedPost.getPost().getId())) {
                                posts.add(post);
                            }
                        }
                        // Both the cursor and the continue flag come from this page. When the flag
                        // turns false, getItemCount drops the loading row.
                        hasContinue = list.getHasContinue();
                        startId = list.getNextStartId();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                        // The observer disposes itself after its first page, so each subscription
                        // delivers exactly one page, and the next page needs a new call.
                        dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        loading = false;
                        // An error ends paging for this screen: the loading row goes away and
                        // every later call returns at the guard.
                        hasContinue = false;
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                        dispose();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void openBoostPage(RubinoNewPostObject post) {
        // Asks the core for the post's boost link and opens it through the main click handler. A
        // null output or link, or an error, does nothing.
        getRubinoCore().getPostBoostUrl(null, post.getPost().getId(), post.getProfileIDFromPost(), new LoadListener<GetBoostUrlOutput>() {
            @Override
            public void onDidLoad(GetBoostUrlOutput output) {
                if (output != null && output.getLink() != null) {
                    MainClickHandler.getInstance().onLinkClick(output.getLink());
                }
            }

            @Override
            public void onError(Exception e) {
            }
        }, compositeDisposable);
    }

    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        private final Context context;

        ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // One extra row follows the posts while more pages may come. For example, 5 posts with
            // hasContinue give 6 items, the last one a loading cell.
            return posts.size() + (hasContinue ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a post cell and type 1 is the trailing loading row, matching the count
            // above.
            return position < posts.size() ? 0 : 1;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // No row is selectable through the list's own selection handling.
            return false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                NewPostCell cell = new NewPostCell(context, parent, true, false, true, false, forceShowReelInPostUi);
                cell.setDelegate(new NewPostCell.PostCellDelegate() {
                    @Override
                    public void onLinkClick(RubinoNewPostObject postObject, Link link) {
                        // Links are opened by the main click handler with this fragment passed as
                        // the host. The comment-dialog callbacks below do nothing on this screen.
                        MainClickHandler.getInstance().onLinkClick(NewRubinoPostListActivity.this, link);
                    }

                    @Override
                    public void onBoostPostClick(RubinoNewPostObject postObject) {
                        openBoostPage(postObject);
                    }

                    @Override
                    public void onCommentDialogShow(String postId, String profileTryId) {
                    }

                    @Override
                    public void onCommentDismiss() {
                    }
                });
                view = cell;
            } else {
                view = new RubinoLoadingCell(context, false);
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Loading rows have nothing to bind. A post cell gets its post, its position and this
            // fragment's classGuid.
            if (holder.getItemViewType() == 0) {
                ((NewPostCell) holder.itemView).setPostObject(posts.get(position), position, classGuid, false);
            }
        }
    }
}
