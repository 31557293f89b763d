/*
 * Shows the profile it is given at once, then loads a fresh copy. Every replacement of that
 * profile goes through setProfile, which compares whether posts could be seen before and after,
 * drops or reloads them, checks for a waiting follow request and rebuilds the rows. Posts arrive
 * in pages of 21 from an observable; the loading, endReached and nextStartId fields keep one page
 * request running at a time. updateRows maps all of this onto one list: a header, one grid row per
 * three posts, then a loading row or an info row. Core notifications, observed from
 * onFragmentCreate to onFragmentDestroy, keep the page current.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.rbmain.a.R;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.RubinoUploadMetrics;
import ir.jallavan.rubinonew.model.PostObject;
import ir.jallavan.rubinonew.model.RubinoPostList;
import ir.jallavan.rubinonew.model.RubinoProfileEventObject;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.EventFilterEnum;
import ir.jallavan.rubinonew.model.api.GetEventsOutput;
import ir.jallavan.rubinonew.model.api.PostIDObject;
import ir.jallavan.rubinonew.model.api.PostPositionObject;
import ir.jallavan.rubinonew.model.api.ProfilePostType;
import ir.jallavan.rubinonew.model.api.RelatedLocationEnum;
import ir.jallavan.rubinonew.model.api.UsageTimeExtraData;
import ir.velsavan.iptv.UIView.InsStoryAvatarView;
import ir.velsavan.iptv.fragment.RubinoEditProfileFragment;
import ir.velsavan.iptv.fragment.SetRubinoAvatarFragment;
import ir.velsavan.iptv.fragment.messanger.NewRubinoSettingsActivity;
import ir.velsavan.iptv.fragment.rubino.rbtv.ReelsFragment;
import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.helper.SpanHelper;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.Rubino;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.velsavan.iptv.presenter.MainClickHandler;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarMenu;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RadialProgressView;
import org.melriria.ui.Components.RecyclerListView;

/**
 * A profile's page: avatar, name, username, bio and counts, the follow (or unfollow, or
 * withdraw-request) button, accept and delete for the profile's request to follow the user, related
 * profiles, block and unblock from the menu, and the profile's posts in a grid of three (its reels
 * only when opened on reels). A private profile shows its posts only to its followers; a blocked one
 * shows none. On the user's own page the avatar opens the avatar screen, the follower and following
 * counts their lists, and the menu the settings, editing, creating, the user's other pages, a new
 * page and the page's link.
 */
public class RubinoProfileActivity extends RubinoBaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * The single menu item's id; the back button reports -1.
     */
    private static final int MENU_MORE = 1;
    /**
     * 21 posts fill exactly seven grid rows of three per page.
     */
    private static final int PAGE_SIZE = 21;

    /**
     * Row view types; getItemViewType picks one from the row indexes that updateRows sets.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_GRID = 1;
    private static final int TYPE_LOADING = 2;
    private static final int TYPE_INFO = 3;

    /** The page was reached by a sideways swipe (from the reels screen), not by a tap. */
    public boolean isPagingAnimation;

    /**
     * Replaced whenever a fresher copy arrives, always through setProfile. It is null only when
     * the constructor got null, and such a page is never created.
     */
    private RubinoProfileObject profile;
    /**
     * Fixed at construction. It keys every core lookup and is matched against notification
     * arguments, so the page follows this id even after profile is replaced.
     */
    private final String profileId;
    private final String trackId;
    /**
     * When true, only reels are loaded, grid cells are 16:9 tall, and a tap opens the reels pager
     * over the loaded list.
     */
    private final boolean openReels;
    /** The profile has asked to follow the user's (private) page. */
    private boolean hasFollowRequest;
    /**
     * Makes checkFollowRequest ask the server at most once per fragment, however often setProfile
     * runs.
     */
    private boolean followRequestChecked;

    /**
     * Posts in grid order. rubinoPostSent inserts at 0, rubinoPostDeleted removes, and resetPosts
     * clears the list.
     */
    private final ArrayList<RubinoNewPostObject> posts = new ArrayList<>();
    /**
     * The cursor for the next page; null before the first page and after a reset.
     */
    private String nextStartId;
    /**
     * True while a page request is in flight; loadPosts returns early while it is set.
     */
    private boolean loading;
    /**
     * Set when the server has no more pages, or after an error, so no further page is requested
     * until resetPosts.
     */
    private boolean endReached;
    /**
     * The running page subscription, kept so resetPosts can dispose of it before a late result
     * lands in a cleared list.
     */
    private DisposableObserver<RubinoPostList> postsObserver;

    private RecyclerListView listView;
    private ListAdapter listAdapter;
    /**
     * Row indexes rebuilt by updateRows. An index of -1 marks an absent row, and arrayEndRow is
     * exclusive.
     */
    private int rowCount;
    private int headerRow;
    private int arrayStartRow;
    private int arrayEndRow;
    private int loadingRow;
    private int infoRow;

    public RubinoProfileActivity(RubinoProfileObject profile, String trackId) {
        this(profile, trackId, false);
    }

    public RubinoProfileActivity(RubinoProfileObject profile, String trackId, boolean openReels) {
        this.profile = profile;
        // profileId is null when profile is null, which onFragmentCreate then refuses.
        this.profileId = profile != null ? profile.getId() : null;
        this.trackId = trackId;
        this.openReels = openReels;
        fragmentType = FragmentType.Rubino;
        fragmentName = "RubinoProfileActivity";
        isSmallActionBar = true;
    }

    @Override
    public boolean onFragmentCreate() {
        // Returning before the observers are added means a page that will not open registers
        // nothing. This also guarantees profile is non-null wherever createView and the header
        // read it.
        if (TextUtils.isEmpty(profileId)) {
            return false;
        }
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoRelationStatusChanged);
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoProfileDidLoad);
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoRequestAnswered);
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoPostDeleted);
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoPostSent);
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoProfileUpdated);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoRelationStatusChanged);
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoProfileDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoRequestAnswered);
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoPostDeleted);
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoPostSent);
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoProfileUpdated);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        actionBar.setTitleColor(Theme.getColor(Theme.key_rubinoBlackColor));
        actionBar.setTitle(profile.getUsernameOrNameString());
        ActionBarMenu menu = actionBar.createMenu();
        menu.addItem(MENU_MORE, R.drawable.ic_more_options);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the action bar's back button.
                if (id == -1) {
                    finishFragment();
                } else if (id == MENU_MORE) {
                    showMoreMenu();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        fragmentView = frameLayout;

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        listView = new RecyclerListView(context);
        // With no item animator, the full notifyDataSetChanged in updateRows redraws rows in
        // place.
        listView.setItemAnimator(null);
        listView.setVerticalScrollBarEnabled(false);
        listView.setLayoutManager(layoutManager);
        listAdapter = new ListAdapter(context);
        listView.setAdapter(listAdapter);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fetches the next page once the last visible row is within two of the end. With
                // rowCount 10 (header 0, grid rows 1 to 8, loading row 9), it fires when grid row
                // 8 comes into view.
                if (!loading && !endReached && canSeePosts() && layoutManager.findLastVisibleItemPosition() >= rowCount - 2) {
                    loadPosts();
                }
            }
        });

        // Builds the rows from the profile passed in, so the header shows before the fresh copy
        // arrives.
        updateRows();
        loadProfile();
        return fragmentView;
    }

    private boolean isMyProfile() {
        return profile != null && profile.isMyCurrentProfile();
    }

    /** The posts show for the user's own page, a public page, or a followed private one, never for a blocked one. */
    private boolean canSeePosts() {
        if (profile == null || profile.isBlocked()) {
            return false;
        }
        return isMyProfile() || !profile.isPrivate() || profile.isFollowed();
    }

    /**
     * Only a non-null result replaces the profile; on error the rows are rebuilt from the copy
     * already held. Posts start loading right away if the profile passed in allows it, and
     * setProfile later corrects this in either direction.
     */
    private void loadProfile() {
        getRubinoCore().getProfileInfo(profileId, trackId, false, new LoadListener<RubinoProfileObject>() {
            @Override
            public void onDidLoad(RubinoProfileObject result) {
                if (result != null) {
                    setProfile(result);
                }
            }

            @Override
            public void onError(Exception e) {
                updateRows();
            }
        });
        if (canSeePosts()) {
            loadPosts();
        }
    }

    private void setProfile(RubinoProfileObject result) {
        // Must be read before the field is replaced, since canSeePosts reads the field itself.
        boolean couldSeePosts = canSeePosts();
        profile = result;
        profile.makeData();
        // The action bar exists only once createView has run.
        if (actionBar != null) {
            actionBar.setTitle(profile.getUsernameOrNameString());
        }
        refreshPosts(couldSeePosts);
        checkFollowRequest();
        updateRows();
    }

    /** Drops the posts when they may no longer be seen, and loads them when they newly may be. */
    private void refreshPosts(boolean couldSeePosts) {
        // Four cases. Posts now hidden: drop them. Newly visible, for example after following a
        // private page: clear any stale list and load the first page. Visible before and still
        // visible but empty: ask for a page, which does nothing while loading or after the end.
        // Visible before and still visible with posts: leave them.
        if (!canSeePosts()) {
            resetPosts();
        } else if (!couldSeePosts || posts.isEmpty()) {
            if (!couldSeePosts) {
                resetPosts();
            }
            loadPosts();
        }
    }

    /** On the user's private page, looks whether this profile's request to follow is waiting. */
    private void checkFollowRequest() {
        RubinoProfileObject myProfile = getRubinoCore().getMyCurrentProfile();
        // Only the user's own private current page can receive requests, and a request cannot come
        // from that page itself.
        if (followRequestChecked || myProfile == null || !myProfile.isPrivate() || isMyProfile()) {
            return;
        }
        followRequestChecked = true;
        // Reads the events filtered to follow requests and looks for this page's profile among
        // their requesters.
        getRubinoCore().getProfileEvents(null, EventFilterEnum.FollowRequest, compositeDisposable, new LoadListener<GetEventsOutput>() {
            @Override
            public void onDidLoad(GetEventsOutput output) {
                if (output == null || output.getEvents() == null) {
                    return;
                }
                for (RubinoProfileEventObject event : output.getEvents()) {
                    // Events without profiles, and those already accepted on this device, are
                    // skipped.
                    if (event.getProfiles() == null || event.getRequestAcceptedLocally()) {
                        continue;
                    }
                    for (RubinoProfileObject requester : event.getProfiles()) {
                        // The first match sets the flag and stops the search; updateRows rebinds
                        // the header so the accept and reject buttons appear.
                        if (profileId.equals(requester.getId())) {
                            hasFollowRequest = true;
                            updateRows();
                            return;
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // Without the list the page shows no request buttons.
            }
        });
    }

    private void resetPosts() {
        if (postsObserver != null) {
            // Disposing first keeps a page still in flight from appending to the list cleared
            // below.
            postsObserver.dispose();
            postsObserver = null;
        }
        posts.clear();
        nextStartId = null;
        // With the flags and cursor cleared, the next loadPosts starts again from the first page.
        loading = false;
        endReached = false;
    }

    private void loadPosts() {
        if (loading || endReached) {
            return;
        }
        // A null cursor asks for the first page. A null observable leaves every flag unchanged, so
        // a later scroll or loading row can try again.
        Observable<RubinoPostList> observable = getRubinoCore().getProfilePostsObservable(null, profileId, nextStartId, PAGE_SIZE, openReels ? ProfilePostType.Reels : ProfilePostType.All);
        if (observable == null) {
            return;
        }
        // Set before subscribing, so the scroll listener and the loading row cannot start a second
        // request meanwhile.
        loading = true;
        postsObserver = observable.observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<RubinoPostList>() {
            @Override
            public void onNext(RubinoPostList result) {
                loading = false;
                // The page's observer is disposed after its first result, so each subscription
                // delivers one page.
                dispose();
                posts.addAll(result.getPosts());
                nextStartId = result.getNextStartId();
                // Ends when the server says there is nothing more or gives no cursor. For example,
                // hasContinue true with a null next id still ends the list.
                endReached = !result.getHasContinue() || nextStartId == null;
                updateRows();
            }

            @Override
            public void onError(Throwable e) {
                loading = false;
                // An error keeps the posts already shown and stops paging; with none loaded, the
                // info row shows the no-posts text.
                endReached = true;
                updateRows();
            }

            @Override
            public void onComplete() {
            }
        });
        compositeDisposable.add(postsObserver);
        // Rebuilds now so the loading row shows while the request runs.
        updateRows();
    }

    /**
     * Always starts with the header at 0. For example, 7 posts with more pages to come give grid
     * rows 1 to 3 ((7 + 2) / 3 = 3), arrayStartRow 1, arrayEndRow 4, loadingRow 4 and rowCount 5.
     * With the posts hidden, or none loaded and none coming, the second row is the info row.
     */
    private void updateRows() {
        rowCount = 0;
        headerRow = rowCount++;
        arrayStartRow = -1;
        arrayEndRow = -1;
        loadingRow = -1;
        infoRow = -1;
        if (canSeePosts()) {
            if (!posts.isEmpty()) {
                arrayStartRow = rowCount;
                // Rounds up, so a partly filled last row still counts: 1 post needs 1 row, 4 posts
                // need 2.
                rowCount += (posts.size() + 2) / 3;
                arrayEndRow = rowCount;
            }
            // A loading row shows while a request runs, or while more pages remain after at least
            // one arrived. Otherwise an empty list gets the info row.
            if (loading || !endReached && !posts.isEmpty()) {
                loadingRow = rowCount++;
            } else if (posts.isEmpty()) {
                infoRow = rowCount++;
            }
        } else {
            infoRow = rowCount++;
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    private void showMoreMenu() {
        if (profile == null) {
            return;
        }
        ArrayList<Rubino.AlertItem> items = new ArrayList<>();
        // The alert is built before its rows are added because each row's click handler must
        // dismiss it; notifyDataSetChanged below makes it show the rows added afterwards.
        RubinoBottomUpAlert alert = RubinoBottomUpAlert.createRubinoDialogItems(this, null, items);
        if (isMyProfile()) {
            addMenuItem(items, alert, LocaleController.getString(R.string.settings_tab), () -> presentFragment(new NewRubinoSettingsActivity(profile)));
            addMenuItem(items, alert, LocaleController.getString(R.string.rubinoEditProfile), () -> presentFragment(new RubinoEditProfileFragment()));
            addMenuItem(items, alert, LocaleController.getString(R.string.rubinoNewPost), () -> MainClickHandler.getInstance().addRubinoPost());
            // Each of the user's other pages gets a row that switches the current page to it; the
            // page on screen is left out by id.
            for (RubinoProfileObject page : getRubinoCore().getMyProfileList()) {
                if (!profileId.equals(page.getId())) {
                    addMenuItem(items, alert, page.getUsernameOrNameString(), () -> getRubinoCore().changeRubinoMyCurrentProfile(page.getId()));
                }
            }
            addMenuItem(items, alert, LocaleController.getString(R.string.rubinoNewPage), () -> getRubinoController().showRubinoSetUsernameActivity());
            addMenuItem(items, alert, LocaleController.getString(R.string.link_copy), () -> getRubinoCore().copyProfile(profile.getShare_url()));
        } else {
            addMenuItem(items, alert, LocaleController.getString(R.string.rubinoSuggestedForYou), () -> presentFragment(new NewRubinoProfileListActivity(NewRubinoProfileListActivity.relatedType, profileId, new ArrayList<>(), null, true)));
            // Captured when the menu opens, so the row's label and the dialog it opens agree even
            // if the state changes meanwhile.
            boolean blocked = profile.isBlocked();
            items.add(new Rubino.AlertItem(LocaleController.getString(blocked ? R.string.rubinoUnBlock : R.string.rubinoBlock), 0, Theme.getColor(Theme.key_color_red), v -> {
                alert.dismiss();
                showBlockDialog(blocked);
            }));
        }
        alert.listAdapter.notifyDataSetChanged();
        showDialog(alert);
    }

    /** A menu row that closes the menu, then (once it is closed) runs the action. */
    private void addMenuItem(ArrayList<Rubino.AlertItem> items, RubinoBottomUpAlert alert, String text, Runnable action) {
        items.add(new Rubino.AlertItem(text, 0, v -> {
            // The action runs from the dismiss listener, so a new screen or dialog opens only
            // after the sheet has closed. Each tap replaces the listener, so only the tapped row's
            // action runs.
            alert.setOnDismissListener(d -> action.run());
            alert.dismiss();
        }));
    }

    /** My followers, or the profiles I follow. */
    private void openMyList(int type) {
        // On other profiles the follower and following counts do nothing when tapped.
        if (isMyProfile()) {
            presentFragment(new NewRubinoProfileListActivity(type, profileId, new ArrayList<>(), null, true));
        }
    }

    private void showBlockDialog(boolean blocked) {
        String username = profile.getUsernameLowerCase();
        String title = blocked ? LocaleController.formatString(R.string.UnBlockUserTitle, username) : LocaleController.formatString(R.string.BlockUserTitle, username);
        // Only unblocking adds a description, after a blank line; blocking shows the title alone.
        String text = blocked ? title + "\n\n" + LocaleController.formatString(R.string.unblock_description, username) : title;
        // Bold, black and 1.3 times larger covers only the first title.length() characters, so the
        // description keeps the dialog's default style.
        SpannableString message = SpanHelper.makeBoldWithColorAndRelativeSize(new SpannableString(text), 0, title.length(), Theme.getColor(Theme.key_rubinoBlackColor), 1.3f);
        // The same core call is made whether the dialog blocks or unblocks.
        RubinoController.showRubinoCenterDialog(true, message, LocaleController.getString(blocked ? R.string.rubinoUnBlock : R.string.block),
                v -> getRubinoCore().doBlockUnblockAction(profile));
    }

    private void onFollowClick() {
        // A dialog comes back only when unfollowing a private profile needs a confirmation; any
        // other follow action has already been sent.
        Dialog dialog = getRubinoController().onFollowButtonInProfileClicked(profile, null, trackId);
        if (dialog != null) {
            showDialog(dialog);
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.rubinoRelationStatusChanged || id == NotificationCenter.rubinoProfileDidLoad) {
            // If the core now holds a different object for this id, it is adopted through
            // setProfile. Otherwise the held object may have changed in place, so whether posts
            // had been visible is guessed from the post state. Example: after following a private
            // page held as the same object, with no posts, no request and no end, the guess is
            // false, so the first page loads.
            if (args.length > 0 && profileId.equals(args[0])) {
                RubinoProfileObject cached = getRubinoCore().getProfileFromMap(profileId);
                if (cached != null && cached != profile) {
                    setProfile(cached);
                } else {
                    refreshPosts(!posts.isEmpty() || loading || endReached);
                    updateRows();
                }
            } else if (id == NotificationCenter.rubinoRelationStatusChanged && isMyProfile()) {
                // my counts as the server keeps them after the change (e.g. an accepted request)
                getRubinoCore().getProfileInfo(profileId, trackId, true, null);
            }
        } else if (id == NotificationCenter.rubinoProfileUpdated) {
            // my profile as it stands after an edit (name, bio, username, avatar)
            RubinoProfileObject updated = args.length > 0 && profileId.equals(args[0]) ? getRubinoCore().getProfileFromMap(profileId) : null;
            // Only an update for this page's id is adopted, and only if the core still holds it.
            if (updated != null) {
                setProfile(updated);
            }
        } else if (id == NotificationCenter.rubinoRequestAnswered) {
            if (args.length > 0 && profileId.equals(args[0])) {
                // The request was accepted or rejected, from this page or elsewhere, so the header
                // drops its buttons.
                hasFollowRequest = false;
                updateRows();
            }
        } else if (id == NotificationCenter.rubinoPostDeleted) {
            String postId = args.length > 0 ? (String) args[0] : null;
            // Removes only the first post whose id matches; the loop stops because removal shifts
            // the later indexes. An unknown or null id changes nothing.
            for (int a = 0; a < posts.size(); a++) {
                RubinoNewPostObject post = posts.get(a);
                if (post.getPost() != null && postId != null && postId.equals(post.getPost().getId())) {
                    posts.remove(a);
                    updateRows();
                    break;
                }
            }
        } else if (id == NotificationCenter.rubinoPostSent) {
            // A post of this page just published goes first in its grid (args: rnd, post).
            PostObject sent = args.length > 1 ? (PostObject) args[1] : null;
            // The post must have been created by this page and already be held by the core.
            RubinoNewPostObject post = sent != null && sent.getCreator() != null && profileId.equals(sent.getCreator().getId()) ? getRubinoCore().getPostIfExists(sent.getId()) : null;
            // Posts are never added to a page whose posts are hidden, and on the reels page only
            // reels are added.
            if (post != null && canSeePosts() && (!openReels || post.isReels())) {
                // Inserting at index 0 moves every later post one cell forward in the grid.
                posts.add(0, post);
                updateRows();
                if (listView != null) {
                    // the sent post stands in the grid once the rows are laid out: the upload's UI clear ends
                    listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed on its first call, so the render is reported once.
                            listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // Reports the sent post as rendered at the first layout after it was
                            // inserted.
                            RubinoUploadMetrics.onSendingViewRendered(currentAccount, null);
                        }
                    });
                }
            }
            // Runs whenever the creator is this page, even if the post was not inserted, so the
            // header's post count matches the server's.
            if (sent != null && sent.getCreator() != null && profileId.equals(sent.getCreator().getId())) {
                // the post count as the server keeps it
                getRubinoCore().getProfileInfo(profileId, trackId, true, null);
            }
        }
    }

    @Override
    public String getKey() {
        return profileId;
    }

    @Override
    public String getName() {
        return "Profile";
    }

    @Override
    public UsageTimeExtraData getUsageExtra() {
        UsageTimeExtraData extraData = new UsageTimeExtraData();
        extraData.setProfile_id(profileId);
        return extraData;
    }

    /**
     * index is the post's position in posts, and column is its cell in the row (0 to 2).
     */
    private void openPost(RubinoNewPostObject post, int index, int column) {
        if (post == null) {
            return;
        }
        if (openReels) {
            // Hands the pager its own copy of the loaded list, the tapped index, the cursor and
            // whether more pages remain, so it can keep paging from where the grid stopped.
            presentFragment(new ReelsFragment(null, new ArrayList<>(posts), -1L, -1L, null, index, profileId, nextStartId, !endReached));
        } else if (post.isReels() || (!post.isMulti() && post.isVideoFirstFile())) {
            presentFragment(new ReelsFragment(post, null, RelatedLocationEnum.ShowPost));
        } else {
            presentFragment(new NewRubinoPostListActivity(post, new PostPositionObject(index / 3, column), RelatedLocationEnum.ShowPost, false));
        }
    }

    /** The top of the page: the profile's picture, counts, names, bio and buttons. */
    private class HeaderCell extends LinearLayout {

        private final InsStoryAvatarView avatarView;
        private final TextView postsCountView;
        private final TextView followersCountView;
        private final TextView followingCountView;
        private final TextView nameView;
        private final TextView bioView;
        private final TextView followButton;
        private final LinearLayout requestLayout;
        private final TextView requestTextView;

        HeaderCell(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));

            LinearLayout topRow = new LinearLayout(context);
            topRow.setOrientation(HORIZONTAL);
            topRow.setGravity(Gravity.CENTER_VERTICAL);
            avatarView = new InsStoryAvatarView(context);
            topRow.addView(avatarView, LayoutHelper.createLinear(80, 80));
            // Only the user's own page opens the avatar screen; elsewhere the tap does nothing.
            avatarView.setOnClickListener(v -> {
                if (isMyProfile()) {
                    presentFragment(new SetRubinoAvatarFragment(profile));
                }
            });
            postsCountView = addCount(context, topRow, R.string.rubinoProfilePosts);
            followersCountView = addCount(context, topRow, R.string.rubinoFollowers);
            ((View) followersCountView.getParent()).setOnClickListener(v -> openMyList(NewRubinoProfileListActivity.followerType));
            followingCountView = addCount(context, topRow, R.string.rubinoFollowings);
            ((View) followingCountView.getParent()).setOnClickListener(v -> openMyList(NewRubinoProfileListActivity.followingType));
            addView(topRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

            nameView = createText(context, 15, Theme.getColor(Theme.key_rubinoBlackColor));
            nameView.setTypeface(Theme.getRubinoTypeFaceBold());
            addView(nameView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 10, 0, 0));

            bioView = createText(context, 14, Theme.getColor(Theme.key_rubinoBlackColor));
            // Lets link spans in the bio take taps.
            bioView.setMovementMethod(LinkMovementMethod.getInstance());
            addView(bioView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 4, 0, 0));

            followButton = createText(context, 14, Theme.getColor(Theme.key_rubinoWhiteText));
            followButton.setGravity(Gravity.CENTER);
            followButton.setTypeface(Theme.getRubinoTypeFaceBold());
            followButton.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
            // Replaced on every bind by update, which picks the action for the current state.
            followButton.setOnClickListener(v -> onFollowClick());
            addView(followButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));

            requestLayout = new LinearLayout(context);
            requestLayout.setOrientation(VERTICAL);
            requestTextView = createText(context, 14, Theme.getColor(Theme.key_rubinoBlackColor));
            requestLayout.addView(requestTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(HORIZONTAL);
            TextView acceptButton = createButton(context, R.string.rubinoActionAccept, Theme.getColor(Theme.key_rubinoBlueBackground), Theme.getColor(Theme.key_rubinoWhiteText));
            // Accept and reject act on this page's id; the buttons disappear once
            // rubinoRequestAnswered arrives.
            acceptButton.setOnClickListener(v -> getRubinoCore().onAcceptRequestClick(profileId));
            buttons.addView(acceptButton, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, 0, 0, 4, 0));
            TextView deleteButton = createButton(context, R.string.rubinoActionReject, Theme.getColor(Theme.key_windowBackgroundGray), Theme.getColor(Theme.key_rubinoBlackColor));
            deleteButton.setOnClickListener(v -> getRubinoCore().onDeleteRequestClick(profileId));
            buttons.addView(deleteButton, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, 4, 0, 0, 0));
            requestLayout.addView(buttons, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0));
            addView(requestLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));
        }

        private TextView addCount(Context context, LinearLayout row, int titleRes) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView countView = createText(context, 16, Theme.getColor(Theme.key_rubinoBlackColor));
            countView.setTypeface(Theme.getRubinoTypeFaceBold());
            countView.setGravity(Gravity.CENTER);
            column.addView(countView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            TextView titleView = createText(context, 13, Theme.getColor(Theme.key_rubinoGrayColor));
            titleView.setGravity(Gravity.CENTER);
            titleView.setText(LocaleController.getString(titleRes));
            column.addView(titleView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            // Weight 1 with width 0 splits the space beside the 80dp avatar evenly between the
            // three counts.
            row.addView(column, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
            return countView;
        }

        private TextView createText(Context context, int sizeSp, int color) {
            TextView textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            textView.setTextColor(color);
            textView.setTypeface(Theme.getRubinoTypeFaceRegular());
            return textView;
        }

        private TextView createButton(Context context, int textRes, int background, int textColor) {
            TextView button = createText(context, 14, textColor);
            button.setGravity(Gravity.CENTER);
            button.setTypeface(Theme.getRubinoTypeFaceBold());
            button.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
            button.setText(LocaleController.getString(textRes));
            button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), background));
            return button;
        }

        void update() {
            // Reads the current profile field on each bind, so it shows whichever copy setProfile
            // stored last; a null count string becomes empty.
            GlideHelper.loadCircle(getContext(), avatarView, profile.getThumbnail_avatar_url(), R.drawable.rubino_profile_placeholder);
            postsCountView.setText(profile.getPostCountString() != null ? profile.getPostCountString() : "");
            followersCountView.setText(profile.getFollowerCountString() != null ? profile.getFollowerCountString() : "");
            followingCountView.setText(profile.getFollowingCountString() != null ? profile.getFollowingCountString() : "");
            nameView.setText(profile.getNameString());
            bioView.setText(profile.getBioSpannableString() != null ? profile.getBioSpannableString() : "");
            // Visibility follows the raw bio, not the span, so a bio with text always shows.
            bioView.setVisibility(TextUtils.isEmpty(profile.getBio()) ? GONE : VISIBLE);

            // The button has three states: hidden on the user's own page; unblock on a blocked
            // profile, which opens the block dialog; otherwise an outlined Following or Requested,
            // or a filled Follow. The listener is set again in the last branch because the blocked
            // branch replaces it.
            if (isMyProfile()) {
                followButton.setVisibility(GONE);
            } else if (profile.isBlocked()) {
                followButton.setVisibility(VISIBLE);
                setButton(followButton, R.string.rubinoUnBlock, false);
                followButton.setOnClickListener(v -> showBlockDialog(true));
            } else {
                followButton.setVisibility(VISIBLE);
                if (profile.isFollowed()) {
                    setButton(followButton, R.string.rubinoIsFollowed, false);
                } else if (profile.isFollowRequested()) {
                    setButton(followButton, R.string.rubinoIsRequested, false);
                } else {
                    setButton(followButton, R.string.follow, true);
                }
                followButton.setOnClickListener(v -> onFollowClick());
            }

            // The accept and reject buttons show only on another profile's page while its request
            // is waiting.
            requestLayout.setVisibility(hasFollowRequest && !isMyProfile() ? VISIBLE : GONE);
            requestTextView.setText(LocaleController.formatString(R.string.rubinoProfileFollowRequest, profile.getUsernameLowerCase()));
        }

        private void setButton(TextView button, int textRes, boolean filled) {
            button.setText(LocaleController.getString(textRes));
            // Filled means blue with white text; otherwise white with a 1dp border and black text.
            if (filled) {
                button.setTextColor(Theme.getColor(Theme.key_rubinoWhiteText));
                button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_rubinoBlueBackground)));
            } else {
                button.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
                button.setBackground(Theme.createRoundRectDrawableWithBorder(AndroidUtilities.dp(8), Theme.getColor(Theme.key_windowBackgroundWhite), Theme.getColor(Theme.key_rubinoFollowingBorderColor), AndroidUtilities.dp(1)));
            }
        }
    }

    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        private final Context context;

        ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // No row is selectable as a whole; the cells handle their own taps.
            return false;
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            // The header is checked first, then the grid range. With arrayStartRow and arrayEndRow
            // both -1 that range is empty, and any row not matched falls to the info type.
            if (position == headerRow) {
                return TYPE_HEADER;
            } else if (position >= arrayStartRow && position < arrayEndRow) {
                return TYPE_GRID;
            } else if (position == loadingRow) {
                return TYPE_LOADING;
            }
            return TYPE_INFO;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case TYPE_HEADER:
                    view = new HeaderCell(context);
                    break;
                case TYPE_GRID: {
                    NewPostInGridCell cell = new NewPostInGridCell(context);
                    cell.pageType = NewPostInGridCell.type_profile;
                    cell.setDelegate(new NewPostInGridCell.SharedPhotoVideoCellDelegate() {
                        @Override
                        public void didClickItem(NewPostInGridCell cell, int index, RubinoNewPostObject post, int itemNum) {
                            openPost(post, index, itemNum);
                        }

                        @Override
                        public void onDetached(NewPostInGridCell.PhotoVideoView view, RubinoNewPostObject currentPostObject, long attachDuration) {
                            getRubinoCore().viewFeedPosts(null, new PostIDObject(currentPostObject.getPost().getId(), currentPostObject.getProfileIDFromPost()), false);
                        }
                    });
                    view = cell;
                    break;
                }
                case TYPE_LOADING: {
                    FrameLayout frame = new FrameLayout(context);
                    RadialProgressView progressView = new RadialProgressView(context);
                    progressView.setSize(AndroidUtilities.dp(28));
                    progressView.setProgressColor(Theme.getColor(Theme.key_rubinoGrayColor));
                    frame.addView(progressView, LayoutHelper.createFrame(48, 48, Gravity.CENTER));
                    view = frame;
                    // The loading row is a fixed 72dp tall and returns here, so the WRAP_CONTENT
                    // params set below do not replace it.
                    view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(72)));
                    return new RecyclerListView.Holder(view);
                }
                default: {
                    TextView textView = new TextView(context);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    textView.setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));
                    textView.setTypeface(Theme.getRubinoTypeFaceRegular());
                    textView.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(48), AndroidUtilities.dp(24), AndroidUtilities.dp(48));
                    view = textView;
                    break;
                }
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case TYPE_HEADER:
                    ((HeaderCell) holder.itemView).update();
                    break;
                case TYPE_GRID: {
                    NewPostInGridCell cell = (NewPostInGridCell) holder.itemView;
                    // Grid row r shows posts r*3 to r*3+2. With 7 posts, row 2 shows index 6 and
                    // two empty cells, because indexes past the end get null.
                    int row = position - arrayStartRow;
                    cell.setItemsCount(3);
                    // Reels cells are drawn 16 by 9 tall; all others are square.
                    cell.setHeightRatio(openReels ? 16f / 9f : 1f);
                    cell.setIsFirst(row == 0);
                    for (int a = 0; a < 3; a++) {
                        int index = row * 3 + a;
                        cell.setItem(a, index, index < posts.size() ? posts.get(index) : null);
                    }
                    break;
                }
                case TYPE_LOADING:
                    // Binding the loading row while idle with more pages to come starts the next
                    // page. Posting the call delays it until after this bind, because loadPosts
                    // calls updateRows and notifies the adapter.
                    if (!loading && !endReached) {
                        // after the layout: loading changes the rows
                        listView.post(RubinoProfileActivity.this::loadPosts);
                    }
                    break;
                case TYPE_INFO: {
                    TextView textView = (TextView) holder.itemView;
                    // Checked in order: blocked, then private and not followed, then no posts. The
                    // info row also shows when the posts can be seen but none exist.
                    if (profile.isBlocked()) {
                        textView.setText(LocaleController.getString(R.string.rubinoProfileBlocked));
                    } else if (!canSeePosts()) {
                        textView.setText(LocaleController.getString(R.string.rubinoProfilePrivate) + "\n" + LocaleController.getString(R.string.follow_to_access));
                    } else {
                        textView.setText(LocaleController.getString(R.string.rubinoProfileNoPosts));
                    }
                    break;
                }
            }
        }
    }
}
