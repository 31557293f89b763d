/*
 * Shows one of ten profile lists in a swipe-back fragment. The list is picked by an integer type:
 * followers, followings, post likers, comment likers, preloaded suggestions, blocked profiles,
 * related profiles, admins, and two message-setting screens. Each constructor stores the type and
 * any post, comment or preloaded suggestion data, and createView builds the action bar and a
 * RecyclerView. updateRows turns the arrays and flags into row indexes that ListAdapter reads.
 * Binding the loading row, or the row at loadMorePosition, calls getProfiles, which appends the
 * next page and calls updateRows again. Notification callbacks remove unblocked profiles, refresh
 * follow buttons of visible cells or mark the admin list stale.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import syviRel.ServiceLocator;
import syviRel.utilites.ToastiLikeSnack;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import io.reactivex.observers.DisposableObserver;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.RubinoPostCommentObject;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.RubinoSuggestedProfileObject;
import ir.jallavan.rubinonew.model.api.FollowingTypeEnum;
import ir.jallavan.rubinonew.model.api.GetPostCommentLikesOutput;
import ir.jallavan.rubinonew.model.api.GetProfileAdminsOutput;
import ir.jallavan.rubinonew.model.api.GetProfileSettingOutput;
import ir.jallavan.rubinonew.model.api.GetSuggestedProfilesOutput;
import ir.jallavan.rubinonew.model.api.MessageOwnerActionEnum;
import ir.jallavan.rubinonew.model.api.ProfileSettingKeysEnum;
import ir.jallavan.rubinonew.model.api.SetProfileSettingInput;
import ir.jallavan.rubinonew.model.api.SettingMessageOwnerActionOutput;
import ir.jallavan.rubinonew.ui.RubinoSelectAdminListActivity;
import ir.jallavan.rubinonew.ui.cells.RubinoProfileCell;
import ir.velsavan.iptv.apiMessanger.NoInternetException;
import ir.velsavan.iptv.fragment.RubinoBlockProfilesActivity;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarMenuItem;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.BulletinFactory;
import org.melriria.ui.Components.LayoutHelper;

/**
 * Registers as a NotificationCenter delegate in onFragmentCreate and unregisters in
 * onFragmentDestroy, so both relation and admin events reach didReceivedNotification only while
 * the fragment exists.
 */
public class NewRubinoProfileListActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Created only for the blocked, admin and message receiver types, so it stays null on every
     * other screen.
     */
    ActionBarMenuItem addItem;

    private RecyclerListViewEdited listView;
    private ListAdapter listAdapter;
    /**
     * Menu id of the add item; onItemClick compares against it, while -1 is the back button.
     */
    private final int addPeopleId = 1;


    /**
     * Set while a page request is in flight so repeated bind callbacks cannot start a second
     * request; each success path and each error path resets it.
     */
    private boolean isLoading;

    /**
     * Paging cursor passed to every paged request; null asks for the first page, and onResume
     * resets it to null before reloading.
     */
    private String nextStartId;
    /**
     * While true, updateRows adds a loading row, and binding that row or loadMorePosition fetches
     * the next page.
     */
    private boolean hasContinue;

    private int type;
    private String targetProfileId;
    private String postId;
    private RubinoNewPostObject postObject;
    private RubinoPostCommentObject commentObject;
    private final ArrayList<RubinoProfileObject> profileArray = new ArrayList<>();
    private final ArrayList<RubinoSuggestedProfileObject> suggestedProfileArray = new ArrayList<>();
    /**
     * Id returned by the core for the listener-based requests, cancelled when a no-internet error
     * arrives; the follower and following path never sets it.
     */
    int requestId;
    /**
     * When true, updateRows shows a single retry row in place of all content and turns off the
     * early load trigger.
     */
    private boolean needToRetry;

    /**
     * Passed into every NewProfileOrHashtagCell; only the blocked constructor and the two
     * constructors taking suggestions or a comment set it, so it is null for the other screens.
     */
    private RubinoProfileButtonMode buttonMode;
    private boolean needToRefreshAdmin;

    /**
     * Row indexes rebuilt by updateRows; -1 means the row is absent, and profileArrayEndRow is
     * exclusive.
     */
    private int rowCount;
    private int emptyViewRow;
    private int loadingRow;
    private int retryRow;
    private int loadMorePosition;
    private int viewCountRow;
    private int likeCountTitleRow;
    private int messageReceiverRow;
    private int messageOwnerRow;
    private int profileArrayStartRow;
    private int profileArrayEndRow;

    /**
     * Screen type codes 0 to 9 compared against the type field throughout the class; each selects
     * a title, a request in getProfiles and an empty-state look.
     */
    public static int followerType = 0;
    public static int followingType = 1;
    public static int postLikeAndViewType = 2;
    public static int commentLikeType = 3;
    public static int suggestedType = 4;

    public static int blockedType = 5;

    public static int relatedType = 6;
    public static int adminType = 7;
    public static int messageReceiverType = 8;
    public static int messageOwnerType = 9;

    /**
     * Used for types that need no extra data; targetProfileId stays null, so follower and
     * following requests built from it carry a null target.
     */
    public NewRubinoProfileListActivity(int type) {
        this.type = type;
        initFlags();
        // Blocked rows get block and unblock buttons; other types created here leave buttonMode
        // null.
        if (type == blockedType) {
            buttonMode = RubinoProfileButtonMode.BLOCK_UNBLOCK;
        }

    }

    /**
     * Copies the caller's suggestions into this fragment's own list, so later changes to the
     * caller's list do not affect it. createView replaces hasContinue from the type, so the value
     * passed here is overwritten, while nextStartId is kept as the cursor for the next related
     * page.
     */
    public NewRubinoProfileListActivity(int type, String targetProfileId, ArrayList<RubinoSuggestedProfileObject> suggestedProfileArray, String nextStartId, boolean hasContinue) {
        this.targetProfileId = targetProfileId;
        this.type = type;
        initFlags();
        this.suggestedProfileArray.addAll(suggestedProfileArray);
        this.nextStartId = nextStartId;
        this.hasContinue = hasContinue;
        buttonMode = RubinoProfileButtonMode.FOLLOW_UNFOLLOW;

    }

    /**
     * Lists the profiles that liked the given post.
     */
    public NewRubinoProfileListActivity(RubinoNewPostObject postObject) {
        // postObject and its post must be non-null, because the post id is read from it at once
        // and getPostLikes later reads the owner profile id from it.
        this.type = postLikeAndViewType;
        initFlags();
        this.postObject = postObject;
        this.postId = postObject.getPost().getId();
    }

    /**
     * The comment's id and the post id are both sent with every comment-like page request.
     */
    public NewRubinoProfileListActivity(String postId, RubinoPostCommentObject commentObject) {
        this.type = commentLikeType;
        initFlags();
        this.postId = postId;
        this.commentObject = commentObject;
        buttonMode = RubinoProfileButtonMode.FOLLOW_UNFOLLOW;

    }

    /**
     * Must run after type is assigned, since the fragment name embeds it; for example the
     * comment-like screen is named with the suffix 3.
     */
    private void initFlags() {
        fragmentType = FragmentType.Rubino;
        fragmentName = "NewRubinoProfileListActivity " + type;
        swipeBackEnabled = true;
        isSmallActionBar = true;
        needLockOrientation = true;
    }

    @Override
    public boolean onFragmentCreate() {
        // Both observers are removed again in onFragmentDestroy; leaving one registered would keep
        // delivering events to a destroyed fragment.
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoRelationStatusChanged);
        getNotificationCenter().addObserver(this, NotificationCenter.rubinoAdminChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoRelationStatusChanged);
        getNotificationCenter().removeObserver(this, NotificationCenter.rubinoAdminChanged);
        super.onFragmentDestroy();
    }


    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);

        // Picks the title per type; post likes and comment likes share one title, and only the
        // blocked, admin and message receiver branches create the add item.
        if (type == followerType) {
            actionBar.setTitle(LocaleController.getString(R.string.rubinoFollowers));
        } else if (type == followingType) {
            actionBar.setTitle(LocaleController.getString(R.string.rubinoFollowings));
        } else if (type == postLikeAndViewType || type == commentLikeType) {
            actionBar.setTitle(LocaleController.getString(R.string.rubinoLikes));
        } else if (type == suggestedType) {
            actionBar.setTitle(LocaleController.getString(R.string.rubinoSuggestedProfiles));
        } else if (type == blockedType) {
            actionBar.setTitle(LocaleController.getString(R.string.rubinoBlockedProfiles));
            addItem = actionBar.createMenu().addItem(addPeopleId, R.drawable.add);
        } else if (type == adminType) {
            actionBar.setTitle(LocaleController.getString(R.string.rubinoAdmins));
            addItem = actionBar.createMenu().addItem(addPeopleId, R.drawable.add);
        } else if (type == messageReceiverType) {
            actionBar.setTitle(LocaleController.getString(R.string.rubino_settings_item2));
            addItem = actionBar.createMenu().addItem(addPeopleId, R.drawable.add);
        } else if (type == relatedType) {
            actionBar.setTitle(LocaleController.getString(R.string.rubinoSuggestedForYou));
        } else if (type == messageOwnerType) {
            actionBar.setTitle(LocaleController.getString(R.string.rubino_settings_item12));
        }
        actionBar.setAllowOverlayTitle(true);

        actionBar.getTitleTextView().setPadding(0, 0, 0, 0);

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == addPeopleId) {
                    // Blocked screen opens a picker for the current profile; onResume reloads the
                    // list when the user comes back.
                    if (type == blockedType) {
                        RubinoBlockProfilesActivity rubinoBlockProfilesActivity = new RubinoBlockProfilesActivity(getRubinoCore().getMyCurrentProfile());
                        presentFragment(rubinoBlockProfilesActivity);
                    } else if (type == adminType) {
                        // Adding an admin needs permission and fewer than three listed admins;
                        // with three loaded, the error toast is shown with the limit text 3.
                        if (getRubinoCore().hasPermissionAddAdmin()){
                            if (profileArray.size() < 3) {
                                RubinoSelectAdminListActivity rubinoSelectAdminListActivity = new RubinoSelectAdminListActivity(adminType);
                                presentFragment(rubinoSelectAdminListActivity);
                            } else {
                                ToastiLikeSnack.showL(context, LocaleController.formatString("SetAdminLimitError", R.string.SetAdminLimitError, "3"));
                            }
                        }else {
                            ToastiLikeSnack.showL(context, LocaleController.getString(R.string.RubinoNoAccess));
                        }
                    } else if (type == messageReceiverType) {
                        RubinoSelectAdminListActivity rubinoSelectAdminListActivity = new RubinoSelectAdminListActivity(messageReceiverType);
                        presentFragment(rubinoSelectAdminListActivity);
                    }
                }
            }
        });

        listAdapter = new ListAdapter(context);


        fragmentView = new FrameLayout(context);

        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        listView = new RecyclerListViewEdited(context);
        // Predictive animations and the item animator are both off, because every change reaches
        // the list through notifyDataSetChanged after a full row rebuild.
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        listView.setClipToPadding(false);
        listView.setClipChildren(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        // Empty view for the list itself, separate from the empty row that the adapter adds for
        // loaded lists with no entries.
        listView.setEmptyView(new RubinoEmptyView(context, Gravity.CENTER));

        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        listView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        listView.setAdapter(listAdapter);

        // The two message-setting types build their rows after the settings arrive. Every other
        // type except the suggested one starts with hasContinue set, so a loading row exists to
        // be bound. The suggested list shows its preloaded profiles.
        if (type == messageReceiverType || type == messageOwnerType) {
            getProfileSettings();
        } else {
            // loading starts when the loading row gets bound
            hasContinue = type != suggestedType;
            updateRows();
        }

        return fragmentView;
    }


    /**
     * Rebuilds every row index from scratch, so it is called after any change to the arrays or
     * flags. For a plain list the order is: like title, profile range, then either the loading row
     * or the empty row. Example: 12 profiles with hasContinue set give profiles 0 to 11,
     * loadingRow 12, rowCount 13 and loadMorePosition 7.
     */
    void updateRows() {
        emptyViewRow = -1;
        viewCountRow = -1;
        likeCountTitleRow = -1;
        messageReceiverRow = -1;
        messageOwnerRow = -1;
        profileArrayStartRow = -1;
        profileArrayEndRow = -1;
        loadingRow = -1;
        retryRow = -1;
        // Five rows before the end of profileArray, floored at 0; 20 profiles give 15 and 3
        // profiles give 0. It is computed from profileArray even on screens that list suggestions.
        loadMorePosition = Math.max(0, profileArray.size() - 5);
        rowCount = 0;


        // The receiver screen always has exactly one row; the bound cell reads the stored receiver
        // profile itself.
        if (type == messageReceiverType) {
            messageReceiverRow = rowCount++;
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            return;
        }
        if (type == messageOwnerType) {
            // The owner screen has one row only while a stored owner profile exists, and no rows
            // otherwise.
            if (getRubinoCore().getProfileSettingsSharedPref().getMessage_owner_profile() != null) {
                messageOwnerRow = rowCount++;
            }

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            return;
        }


        // The loaded arrays are kept, so clearing needToRetry brings the same profiles back
        // without reloading them.
        if (needToRetry) {
            retryRow = rowCount++;
            loadMorePosition = -1;
        } else {

            int count = profileArray.size();
            // The related and suggested lists count suggested profiles instead of plain profiles.
            if (type == relatedType || type == suggestedType) {
                count = suggestedProfileArray.size();
            }


            if (count > 0) {
                if (viewCountRow >= 0) {
                    likeCountTitleRow = rowCount++;
                }

                profileArrayStartRow = rowCount;
                rowCount += count;
                profileArrayEndRow = rowCount;
            }

            if (hasContinue) {
                loadingRow = rowCount++;
            } else {
                // The empty row appears only when nothing is listed and no further page is
                // expected.
                if (count == 0 && messageReceiverRow == -1 && messageOwnerRow == -1) {
                    emptyViewRow = rowCount++;
                }
            }
        }

        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the request for the next page of the current type, once at a time. On the suggested
     * screen hasContinue is false from createView, so this returns at the first check.
     */
    private void getProfiles() {
        if (!hasContinue) {
            return;
        }
        if (isLoading) {
            return;
        }
        isLoading = true;

        // Shared result handler for the request types that return GetPostCommentLikesOutput; a
        // null output only clears isLoading and leaves the rows unchanged.
        LoadListener<GetPostCommentLikesOutput> listener = new LoadListener<GetPostCommentLikesOutput>() {
            @Override
            public void onDidLoad(GetPostCommentLikesOutput output) {
                isLoading = false;
                if (output != null) {

                    nextStartId = output.getNext_start_id();
                    hasContinue = output.getHas_continue();
                    if (output.getProfiles() != null) {
                        profileArray.addAll(output.getProfiles());
                    }
                    updateRows();
                }
            }

            @Override
            public void onError(Exception e) {
                isLoading = false;
                // On the follower path the original throwable is wrapped with new Exception, so it
                // is found as the cause here.
                if (e.getCause() instanceof NoInternetException) {
                    getRubinoCore().cancelRequest(requestId);
                    // A retry row replaces the list until the user taps it.
                    needToRetry = true;
                    BulletinFactory.of(getLayoutContainer(), null).createRubinoBulletin(LocaleController.getString(R.string.error2)).show(true);

                } else {
                    // With nothing shown yet, an error turns into a retry row; with data on
                    // screen, the existing rows stay.
                    if (profileArray.size() == 0 && suggestedProfileArray.size() == 0) {
                        needToRetry = true;
                        BulletinFactory.of(getLayoutContainer(), null).createRubinoBulletin(LocaleController.getString(R.string.error4)).show(true);

                    } else {
                        // The rows are left as they are, so the loading row asks again only when bound anew.
                        return;
                    }

                }
                updateRows();
            }
        };

        if (type == followerType || type == followingType) {
            // Follower and following share one observable and differ only by the enum; a null
            // has_continue counts as false through Boolean.TRUE.equals.
            compositeDisposable.add(getRubinoCore().getProfileFollowersObservable(null, targetProfileId, nextStartId, null, type == followerType ? FollowingTypeEnum.Follower : FollowingTypeEnum.Following)
                    .subscribe(output -> {
                        isLoading = false;
                        nextStartId = output.getNext_start_id();
                        hasContinue = Boolean.TRUE.equals(output.getHas_continue());
                        if (output.getProfiles() != null) {
                            profileArray.addAll(output.getProfiles());
                        }
                        updateRows();
                    }, e -> listener.onError(new Exception(e))));
        } else if (type == postLikeAndViewType) {
            // Post likes are requested with the owner profile id taken from the post object
            // together with the post id.
            requestId = getRubinoCore().getPostLikes(postObject.getProfileIDFromPost(), postId, nextStartId, listener, compositeDisposable);
        } else if (type == commentLikeType) {
            requestId = getRubinoCore().getPostCommentLikes(postId, commentObject.getId(), nextStartId, listener, compositeDisposable);
        } else if (type == suggestedType) {
            // no request is sent for this type
        } else if (type == blockedType) {
            requestId = getRubinoCore().getBlockedProfiles(nextStartId, compositeDisposable, listener);
        } else if (type == relatedType) {
            // Related profiles arrive as suggestion objects and are appended to
            // suggestedProfileArray; failures reuse the shared handler.
            LoadListener<GetSuggestedProfilesOutput> listener2 = new LoadListener<GetSuggestedProfilesOutput>() {
                @Override
                public void onDidLoad(GetSuggestedProfilesOutput output) {
                    isLoading = false;
                    if (output != null) {

                        nextStartId = output.getNext_start_id();
                        hasContinue = Boolean.TRUE.equals(output.getHas_continue());
                        if (output.getSuggested_profiles() != null) {
                            suggestedProfileArray.addAll(output.getSuggested_profiles());
                        }
                        updateRows();
                    }
                }

                @Override
                public void onError(Exception e) {
                    listener.onError(e);

                }
            };
            requestId = getRubinoCore().getRelatedProfiles(null, targetProfileId, nextStartId, compositeDisposable, listener2);
        } else if (type == adminType) {
            // Admins come back as one full list: the array is cleared and paging is switched off,
            // so no load-more request follows.
            LoadListener<GetProfileAdminsOutput> listener1 = new LoadListener<GetProfileAdminsOutput>() {
                @Override
                public void onDidLoad(GetProfileAdminsOutput output) {
                    isLoading = false;
                    needToRefreshAdmin = false;
                    profileArray.clear();
                    if (output != null) {

                        nextStartId = null;
                        hasContinue = false;
                        if (output.getAdmins() != null) {
                            profileArray.addAll(output.getProfiles());
                        }
                    }
                    updateRows();
                }

                // An admin load failure only clears isLoading; no retry row or message is shown.
                @Override
                public void onError(Exception e) {
                    isLoading = false;

                }
            };
            requestId = getRubinoCore().getProfileAdmins(true, listener1, compositeDisposable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();


    }


    @Override
    public void onResume() {
        super.onResume();

        // Blocked list is emptied and redrawn, then the cursor reset and the first page requested,
        // so blocks made on the picker screen show on return.
        if ((type == blockedType && buttonMode == RubinoProfileButtonMode.BLOCK_UNBLOCK)) {
            profileArray.clear();
            updateRows();
            hasContinue = true;
            nextStartId = null;
            getProfiles();
        } else if (type == adminType) {
            hasContinue = true;
            nextStartId = null;
            getProfiles();
        } else {
            // Other screens only rebind, which picks up cached profile changes through
            // getProfileFromMap.
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Row view types: 0 profile, 1 loading, 2 like title, 3 view count, 4 empty, 5 retry, 6 event
     * title, 7 message receiver and 8 message owner.
     */
    class ListAdapter extends RecyclerListViewEdited.SelectionAdapter {

        Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Only retry rows count as enabled in the selection adapter.
            return (holder.itemView instanceof RubinoRetryView);
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 0:
                    // Buttons appear only on screens for which needButton returns true; the last
                    // flag marks admin rows.
                    NewProfileOrHashtagCell profileCell = new NewProfileOrHashtagCell(mContext, needButton(), true, false, buttonMode, (type == adminType));
                    profileCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    view = profileCell;
                    break;
                case 2:
                    RubinoLikeTitleCell rubinoLikeTitleCell = new RubinoLikeTitleCell(mContext, true);
                    view = rubinoLikeTitleCell;
                    rubinoLikeTitleCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;
                case 3:
                    RubinoVideoViewCountCell rubinoVideoViewCountCell = new RubinoVideoViewCountCell(mContext);
                    view = rubinoVideoViewCountCell;
                    rubinoVideoViewCountCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;

                case 4:
                    RubinoEmptyView emptyView = new RubinoEmptyView(mContext, Gravity.CENTER);
                    emptyView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
                    view = emptyView;
                    break;
                case 5:
                    RubinoRetryView retryView = new RubinoRetryView(mContext);
                    retryView.setData(R.drawable.rubino_loadmore_icon_refresh);
                    retryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Rebuilding the rows brings the loading row back while hasContinue is
                            // set, and binding it calls getProfiles again.
                            needToRetry = false;
                            updateRows();
                        }
                    });
                    retryView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(80)));
                    ((LinearLayout.LayoutParams) retryView.imageView.getLayoutParams()).topMargin = AndroidUtilities.dp(4);

                    view = retryView;
                    break;

                case 6:
                    RubinoNewEventTitleCell rubinoEventOrMessageCell = new RubinoNewEventTitleCell(mContext);
                    view = rubinoEventOrMessageCell;
                    break;
                case 7:
                // Receiver and owner rows share one cell class; its listener handles opening a
                // profile, deleting the receiver and owner actions.
                case 8:
                    RubinoProfileCell rubinoProfileCell = new RubinoProfileCell(mContext, false);
                    rubinoProfileCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    view = rubinoProfileCell;
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    rubinoProfileCell.setSelectedListener(new RubinoProfileCell.SelectedListener() {
                        @Override
                        public void onItemSelected(RubinoProfileObject profileObject, boolean longClick) {
                            if (profileObject == null)
                                return;
                            MainClickHandler mainClickHandler = new MainClickHandler();
                            mainClickHandler.onRubinoProfileClick(profileObject, profileObject.getTrack_id());
                        }

                        @Override
                        public void onItemDeleted(RubinoProfileObject profileObject) {
                            {
                                getRubinoController().showRubinoCenterDialog(true, new SpannableString(LocaleController.getString(R.string.rubinoUnsetMessageReceiverQuestion)), LocaleController.getString(R.string.rubinoUnsetAdmin), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        updateProfileSetting();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onMessageOwnerActionSelected(RubinoProfileObject profileObject, MessageOwnerActionEnum action) {
                            // Accept and Deny are sent at once, while Remove is sent only after
                            // the confirmation dialog is accepted.
                            if (action == MessageOwnerActionEnum.Accept) {
                                settingMessageOwnerAction(profileObject.getId(), MessageOwnerActionEnum.Accept);
                            } else if (action == MessageOwnerActionEnum.Remove) {
                                getRubinoController().showRubinoCenterDialog(true, new SpannableString(LocaleController.getString(R.string.rubinoUnsetMessageReceiverQuestion)), LocaleController.getString(R.string.rubinoUnsetAdmin), new android.view.View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        settingMessageOwnerAction(profileObject.getId(), MessageOwnerActionEnum.Remove);
                                    }
                                });
                            } else if (action == MessageOwnerActionEnum.Deny) {
                                settingMessageOwnerAction(profileObject.getId(), MessageOwnerActionEnum.Deny);
                            }
                        }
                    });
                    break;
                case 1:
                // Unknown view types also get a loading cell.
                default:
                    view = new RubinoLoadingCell(mContext, false);
                    break;
            }
            return new RecyclerListViewEdited.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0: {
                    NewProfileOrHashtagCell cell = (NewProfileOrHashtagCell) holder.itemView;
                    // Out-of-range positions leave the cell unbound; any exception while binding
                    // is swallowed and the cell keeps its earlier content.
                    if (position >= profileArrayStartRow && position < profileArrayEndRow) {
                        try {
                            RubinoProfileObject object;
                            if (type == relatedType || type == suggestedType) {
                                object = suggestedProfileArray.get(position - profileArrayStartRow).getProfile();
                            } else {
                                object = profileArray.get(position - profileArrayStartRow);
                            }
                            // The core's cached copy is preferred, so follow-state changes made
                            // elsewhere show on rebinding; admin rows pass 5 instead of 0.
                            RubinoProfileObject cached = ServiceLocator.getInstance(currentAccount).getRubinoCore().getProfileFromMap(object.getId());

                            if (cached != null) {
                                cell.setProfile(cached, (type != adminType ? 0 : 5), false);
                            } else {
                                cell.setProfile(object, (type != adminType ? 0 : 5), false);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                    break;
                }
                case 3: {
                    RubinoVideoViewCountCell cell = (RubinoVideoViewCountCell) holder.itemView;
                    if (postObject != null && postObject.getPost() != null) {

                        // The core's stored copy of the post is preferred over the object passed
                        // in, so the count shown matches the latest known state.
                        RubinoNewPostObject obj = ServiceLocator.getInstance(currentAccount).getRubinoCore().getPostIfExists(postObject.getPost().getId());
                        if (obj != null)
                            cell.setData(obj.getViewCountSpannableString());
                        else
                            cell.setData(postObject.getViewCountSpannableString());
                    }
                    break;
                }
                case 2: {
                    RubinoLikeTitleCell cell = (RubinoLikeTitleCell) holder.itemView;

                    SpannableString spLike = null;

                    // Without a post object the title is set with a null count.
                    if (postObject != null && postObject.getPost() != null) {
                        RubinoNewPostObject obj = getRubinoCore().getPostIfExists(postObject.getPost().getId());
                        if (obj != null)
                            spLike = obj.getLikeCountSpannableString();
                        else
                            spLike = postObject.getLikeCountSpannableString();
                    }

                    cell.setText(LocaleController.getString(R.string.rubinoLikeCountTitle), spLike);
                    break;
                }
                case 4: {
                    RubinoEmptyView emptyView = (RubinoEmptyView) holder.itemView;
                    // Defaults mean no image and empty texts; the comment-like screen keeps all
                    // three.
                    int resId = 0;
                    String text = "";
                    String quote = "";
                    if (type == suggestedType || type == relatedType) {
                        text = LocaleController.getString(R.string.rubinoNoSuggestedProfile);
                        resId = R.drawable.rubino_empty_state_follow;
                    } else if (type == blockedType) {
                        quote = LocaleController.getString(R.string.rubinoNoBlockedProfiles);
                    } else if (type == adminType) {
                        quote = LocaleController.getString(R.string.rubinoNoAdmin);
                        resId = R.drawable.rubino_empty_state_follow;
                    } else if (type == commentLikeType) {
                        // comment likes show an empty view without image
                    } else {
                        resId = R.drawable.rubino_empty_state_follow;
                    }

                    emptyView.setData(resId, text, quote);
                    break;
                }
                case 7:
                    RubinoProfileCell messageReceiver = (RubinoProfileCell) holder.itemView;
                    try {
                        // The stored settings are read at bind time, so updateRows after a
                        // settings change is enough to show the new receiver.
                        if (getRubinoCore().getProfileSettingsSharedPref() != null) {
                            messageReceiver.setMessageProfile(getRubinoCore().getProfileSettingsSharedPref().getMessage_receiver_profile(), 31);
                        }
                    } catch (Exception ignore) {

                    }
                    break;
                case 8:
                    RubinoProfileCell messageOwner = (RubinoProfileCell) holder.itemView;
                    try {
                        if (getRubinoCore().getProfileSettingsSharedPref() != null) {
                            messageOwner.setMessageProfile(getRubinoCore().getProfileSettingsSharedPref().getMessage_owner_profile(), 291);
                        }
                    } catch (Exception ignore) {
                    }
                    break;
            }
            // Runs after every bind. With 20 profiles loaded, binding row 15 starts page two
            // before the loading row at 20 appears; isLoading stops the later binds from repeating
            // the request.
            if (hasContinue && (position == loadMorePosition || position == loadingRow)) {
                getProfiles();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The profile range is checked first; positions that match no row fall back to type 0
            // and bind nothing.
            if (position >= profileArrayStartRow && position < profileArrayEndRow) {
                return 0;

            } else if (position == loadingRow) {
                return 1;
            } else if (position == emptyViewRow) {
                return 4;
            } else if (position == retryRow) {
                return 5;
            } else if (position == viewCountRow) {
                return 3;

            } else if (position == likeCountTitleRow) {
                return 2;

            } else if (position == messageReceiverRow) {
                return 7;

            } else if (position == messageOwnerRow) {
                return 8;

            }
            return 0;
        }
    }

    /**
     * True for follower, following, suggested, blocked, related and comment-like screens; false
     * for post likes, admins and both message screens.
     */
    private boolean needButton() {
        return (type == followerType || type == followingType || type == suggestedType || type == blockedType || type == relatedType || type == commentLikeType);
    }


    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Admin changes only set a flag; the admin list itself is refetched in onResume.
        if (id == NotificationCenter.rubinoAdminChanged) {
            if (type == adminType) {
                needToRefreshAdmin = true;

            }
        } else if (id == NotificationCenter.rubinoRelationStatusChanged) {
            if (type == blockedType) {
                // The first argument must be the changed profile's id as a String.
                String profileID = (String) args[0];
                int index = -1;
                // Finds the first profile with that id and removes it; an id that is not listed
                // leaves the array unchanged.
                for (RubinoProfileObject profileObject : profileArray) {
                    if (profileObject.getId().equals(profileID)) {
                        index = profileArray.indexOf(profileObject);
                        break;
                    }
                }

                if (index >= 0) {
                    profileArray.remove(index);
                }

                updateRows();
                listAdapter.notifyDataSetChanged();

            } else if (needButton()) {
                // Only cells currently attached are updated; cells scrolled off screen get fresh
                // state when rebound through getProfileFromMap.
                int count = listView.getChildCount();

                String profileId = (String) args[0];
                for (int a = 0; a < count; a++) {
                    View child = listView.getChildAt(a);
                    if (child instanceof NewProfileOrHashtagCell) {
                        NewProfileOrHashtagCell cell = ((NewProfileOrHashtagCell) child);
                        if (cell.currentProfile != null && cell.currentProfile.getId().equals(profileId)) {
                            cell.setButtons();
                        }
                    }
                }
            }
        }
    }



    /**
     * Sends message_receiver_profile_id with an empty value, listing it as the only updated
     * parameter, and rebuilds the rows on a non-null result.
     */
    private void updateProfileSetting(){
        SetProfileSettingInput setProfileSettingInput = new SetProfileSettingInput();

        Map<ProfileSettingKeysEnum, String> settings = new HashMap<>();
        ProfileSettingKeysEnum key = ProfileSettingKeysEnum.message_receiver_profile_id;
        String value = "";
        settings.put(key, value);
        setProfileSettingInput.setSettings(settings);

        Set<ProfileSettingKeysEnum> updatedParameters = new HashSet<>();
        updatedParameters.add(key);
        setProfileSettingInput.setUpdated_parameters(updatedParameters);

        getRubinoCore().setProfileSetting(setProfileSettingInput, new LoadListener<GetProfileSettingOutput>() {
                @Override
                public void onDidLoad(GetProfileSettingOutput output) {
                    if(output != null){
                        updateRows();
                    }

                }

                @Override
                public void onError(Exception e) {
                    // Failure only shows a toast; the row still shows the stored receiver profile.
                    ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.error_on_save_profile_setting));

                }
            });
    }



    /**
     * Fetches the profile settings for the two message screens; each emitted result triggers
     * updateRows, which reads the stored settings, not the emitted object. Errors are ignored, so
     * a failed fetch leaves those screens with no rows.
     */
    private void getProfileSettings() {
        DisposableObserver<GetProfileSettingOutput> disposableObserver = new DisposableObserver<GetProfileSettingOutput>() {
            @Override
            public void onNext(GetProfileSettingOutput getProfileSettingOutput) {
                updateRows();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };

        compositeDisposable.add(getRubinoCore().getProfileSetting().subscribeWith(disposableObserver));
    }

    /**
     * Sends an owner action and stores the returned message profile as the new owner profile.
     * Errors are ignored and change nothing.
     */
    private void settingMessageOwnerAction(String profile_id, MessageOwnerActionEnum action) {
        LoadListener<SettingMessageOwnerActionOutput> loadListener = new LoadListener<SettingMessageOwnerActionOutput>() {
            @Override
            public void onDidLoad(SettingMessageOwnerActionOutput output) {
                if (output != null) {
                    getRubinoCore().getProfileSettingsSharedPref().setMessage_owner_profile(output.getMessage_profile());
                    if (action == MessageOwnerActionEnum.Accept) {
                        // The owner screen has at most one row, so the first child is the owner
                        // cell; it is updated in place, then rebound.
                        RubinoProfileCell child = (RubinoProfileCell) listView.getChildAt(0);
                        child.setMessageProfile(output.getMessage_profile(), 291);
                        listAdapter.notifyItemChanged(0);
                    } else if (action == MessageOwnerActionEnum.Deny) {
                        // Deny and Remove rebuild the rows, so the owner row disappears when the
                        // stored owner profile comes back null.
                        updateRows();
                    } else if (action == MessageOwnerActionEnum.Remove) {
                        updateRows();
                    }

                }
            }

            @Override
            public void onError(Exception e) {

            }
        };

        getRubinoCore().settingMessageOwnerAction(profile_id, action, loadListener);
    }
}
