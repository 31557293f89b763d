/*
 * Runs the screen where people are tagged on the media of a Rubino post and collaborators are
 * invited, for either a post being sent or a published post being edited. Each media item keeps
 * working copies of its tag maps from PostTagObject to point. A map entry keyed by null marks a
 * spot the user tapped that still waits for a profile. Tapping a spot or the collaborator button
 * opens an action bar search; choosing a result turns the null entry into a real tag, and two
 * lists feed the mentioned people list below. Done copies the working maps into the post; back
 * discards them.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.common.utils.LayoutHelper;
import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rghapp.rubinoPostSlider.PostTagObject;
import ir.jallavan.rghapp.rubinoPostSlider.PostTagType;
import ir.jallavan.rubinonew.model.PostFileObject;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.SearchProfileOutput;
import ir.velsavan.iptv.helper.SpanHelper;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import java.util.ArrayList;
import java.util.HashMap;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.Utilities;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarMenuItem;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.Point;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.ViewHelper;

public class RubinoTagPostActivity extends BaseFragment {

    /**
     * Profiles shown in the search list, filled from loadData results on the UI thread and cleared
     * whenever a new search starts or search mode opens.
     */
    private final ArrayList<RubinoProfileObject> searchProfiles = new ArrayList<>();
    /**
     * Tags shown in the mentioned people list. The list only covers the media item at currentIndex
     * and is rebuilt from that item's working map whenever the user scrolls to another item.
     */
    private final ArrayList<PostTagObject> taggedProfiles = new ArrayList<>();
    /**
     * Collaborators shown in the mentioned people list. It is rebuilt together with
     * taggedProfiles, and MentionedPeopleAdapter.updateRows lays out rows from both lists.
     */
    private final ArrayList<PostTagObject> collaboratorProfiles = new ArrayList<>();
    private RubinoDraftManager.RubinoSendingPost sendingPost;
    private RGHMediaHelper.PhotoEntry currentPhotoEntry;
    private RubinoNewPostObject editingPost;
    private ActionBarMenuItem doneItem;

    private String lastSearchedText;
    private RubinoTagsSearchView actionBarSearchView;
    private String maxId;
    /**
     * Id of the running profile search, or -1 when none is running; loadData cancels it before
     * sending a new request.
     */
    private int requestId = -1;

    private PostInTagPeopleView postInTagView;
    TextView collaboratorView;
    private LinearLayout mainContainerLayout;
    private RecyclerListView listView;
    private LinearLayout emptyCollaboratorsLayout;
    private SearchListAdapter searchAdapter;
    private MentionedPeopleAdapter mentionedPeopleAdapter;
    private boolean isCollaborator;
    /**
     * Index of the media item being tagged, or -1 when there is none. The getCurrentTemp methods
     * read it in edit mode to choose a per-index map.
     */
    private int currentIndex = -1;
    private boolean isEditPost;
    /**
     * Working tag maps for edit mode, keyed by media index. They are filled from the post's files
     * in initTaggedProfiles, handed to editingPost on Done and cleared on back.
     */
    private SparseArray<HashMap<PostTagObject, Point>> tempTaggedProfilesPerIndex = new SparseArray<>();
    /**
     * Working collaborator maps for edit mode. initTaggedProfiles only fills index 0, while other
     * indices get an empty map the first time they are read.
     */
    private SparseArray<HashMap<PostTagObject, Point>> tempCollaboratorPerIndex = new SparseArray<>();

    /**
     * Last result-processing runnable posted to the stage queue. It also serves as a token, so
     * that results from an older search are not added after a newer search has cleared the list.
     */
    private Runnable lastRunnable;
    private int rowCount = 0;
    private boolean endReached;
    private boolean searching;
    private int noResultRow;
    private boolean searchesInProgress;
    private boolean showSearch;
    /**
     * Menu item id of the done button, matched in the action bar click handler.
     */
    private final int doneButton = 1;

    /**
     * Opens the screen for a post that has not been sent. If the post has at least one media
     * entry, the lists start from the first entry's saved tags and collaborators and that entry
     * becomes current at index 0. With no entries, currentIndex stays -1 and currentPhotoEntry
     * stays null.
     */
    public RubinoTagPostActivity(RubinoDraftManager.RubinoSendingPost post) {
        swipeBackEnabled = false;
        this.fragmentType = FragmentType.Rubino;
        this.fragmentName = "RubinoTagPostActivity";
        sendingPost = post;
        if (post != null && post.entryList != null && !post.entryList.isEmpty()) {
            taggedProfiles.addAll(post.entryList.get(0).taggedProfiles.keySet());
            collaboratorProfiles.addAll(post.entryList.get(0).collabProfiles.keySet());
        }
        if (post != null && post.entryList != null && !post.entryList.isEmpty()) {
            currentPhotoEntry = post.entryList.get(0);
            currentIndex = 0;
        }
    }

    /**
     * Opens the screen to edit a published post; isEditPost switches every later lookup to the
     * per-index SparseArrays instead of PhotoEntry maps. The lists start from the first file's
     * tags and the post's collaborators, and index 0 becomes current only when a first file
     * exists.
     */
    public RubinoTagPostActivity(RubinoNewPostObject post) {
        swipeBackEnabled = false;
        this.fragmentType = FragmentType.Rubino;
        this.fragmentName = "RubinoTagPostActivity";
        isEditPost = true;
        this.editingPost = post;
        if (post != null && post.getFirstFile() != null) {
            taggedProfiles.addAll(post.getFirstFile().getTagObjectList());
            collaboratorProfiles.addAll(post.getCollaboratorTagList());
        }
        if (post != null && post.getFirstFile() != null) {
            currentIndex = 0;
        }

    }

    /**
     * Builds the screen. The action bar comes first because toggleSearchingMode later uses the
     * search view and done item it creates. The search list is added after the main container, so
     * it sits above it in the FrameLayout. initTaggedProfiles runs last because it needs
     * mentionedPeopleAdapter and collaboratorView.
     */
    @Override
    public View createView(Context context) {
        setupActionbar(context);
        fragmentView = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        createMainContainerLayout(context, frameLayout);
        createSearchLayout(context, frameLayout);
        updateTagInPostView();
        initTaggedProfiles();
        return fragmentView;
    }

    /**
     * Builds the search result list, which starts hidden, and the invite-collaborators placeholder
     * used as the list's empty view in collaborator mode.
     */
    private void createSearchLayout(Context context, FrameLayout contentView) {
        listView = new RecyclerListView(context);
        listView.setOverScrollMode(RecyclerListView.OVER_SCROLL_NEVER);
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        listView.setVerticalScrollBarEnabled(false);
        searchAdapter = new SearchListAdapter();
        listView.setAdapter(searchAdapter);
        // A tap on a result only acts when the activity is attached, the list is showing search
        // results and the tapped view is a profile cell.
        listView.setOnItemClickListener((view, position) -> {
            if (getParentActivity() == null || listView.getAdapter() != searchAdapter || !(view instanceof ProfileInTagPeopleCell)) {
                return;
            }
            ProfileInTagPeopleCell profileInTagPeopleCell = (ProfileInTagPeopleCell) view;
            // A profile that can't be tagged gets a dialog with a bold heading line built from two
            // formatted strings. The username is used, or a generic "this user" text when the
            // profile or its username is missing.
            if (!profileInTagPeopleCell.isEnable()) {
                RubinoProfileObject rubinoProfileObject = profileInTagPeopleCell.getCurrentRubinoProfileObject();
                String userName = rubinoProfileObject == null || rubinoProfileObject.getUsername().isEmpty() ? LocaleController.getString(R.string.this_user) : rubinoProfileObject.getUsername();
                String text = String.valueOf(LocaleController.formatString(R.string.rubinoTagNotEnable, userName));
                String subText = String.valueOf(LocaleController.formatString(R.string.rubinoTagNotEnableText, userName));
                SpannableString messageForSemiTransparent = new SpannableString(text + "\n" + subText);
                RubinoController.showRubinoCenterDialog(false, false, null, SpanHelper.makeBoldWithColorAndRelativeSize(messageForSemiTransparent, 0, text.length(), Theme.getColor(Theme.key_rubinoBlackColor), 1.4f), LocaleController.getString("Discard", R.string.OK), null, 0xff0494f5, Theme.getColor(Theme.key_rubinoBlackColor), null, null);
            } else {
                // Builds the new tag from the chosen profile. In both branches the point stored
                // under the null key, set when the spot was tapped or the collaborator button
                // pressed, is moved to the new tag and the null entry is removed, so the
                // placeholder becomes a real tag.
                PostTagObject postTagObject = new PostTagObject();
                postTagObject.profileObject = profileInTagPeopleCell.getCurrentRubinoProfileObject();
                postTagObject.profileId = postTagObject.profileObject.getId();
                postTagObject.tagType = PostTagType.USER;

                if (isCollaborator) {
                    collaboratorProfiles.add(postTagObject);
                    HashMap<PostTagObject, Point> tempProfilePerPost = getCurrentTempCollabProfiles();
                    if (tempProfilePerPost != null) {
                        tempProfilePerPost.put(postTagObject, tempProfilePerPost.get(null));
                        tempProfilePerPost.remove(null);
                    }
                } else {
                    taggedProfiles.add(postTagObject);
                    HashMap<PostTagObject, Point> tempTaggedProfile = getCurrentTempTaggedProfile();
                    tempTaggedProfile.put(postTagObject, tempTaggedProfile.get(null));
                    tempTaggedProfile.remove(null);
                }
                // After adding, the mentioned list, the tags on the media and the collaborator
                // button are refreshed, and search mode is closed.
                mentionedPeopleAdapter.updateRows();
                updateTagViews();
                updateCollaboratorView();
                toggleSearchingMode(false, false);
            }
        });
        contentView.addView(listView, LayoutHelper.createFrame(-1, -2, Gravity.TOP));
        this.listView.setVisibility(View.GONE);

        emptyCollaboratorsLayout = new LinearLayout(context);
        emptyCollaboratorsLayout.setVisibility(View.GONE);
        emptyCollaboratorsLayout.setOrientation(LinearLayout.VERTICAL);
        ImageView collaboratorLimitImageView = new ImageView(context);
        collaboratorLimitImageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_IN));
        collaboratorLimitImageView.setImageResource(R.drawable.ic_collab);
        collaboratorLimitImageView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
        emptyCollaboratorsLayout.addView(collaboratorLimitImageView, LayoutHelper.createLinear(80, 80, Gravity.CENTER));
        TextView titleTextView = ViewHelper.createTextViewBlackRubino(context, 22, true);
        titleTextView.setText(LocaleController.getString("InviteCollaborators", R.string.InviteCollaborators));
        titleTextView.setGravity(Gravity.CENTER);
        emptyCollaboratorsLayout.addView(titleTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 8, 0, 0));
        TextView collaboratorLimitHeader = ViewHelper.createTextViewGrayRubino(context, 16, false);
        collaboratorLimitHeader.setText(LocaleController.getString("CollaboratorsInfoShort", R.string.CollaboratorsInfoShort));
        collaboratorLimitHeader.setGravity(Gravity.CENTER);
        emptyCollaboratorsLayout.addView(collaboratorLimitHeader, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 60, 8, 60, 0));
        contentView.addView(emptyCollaboratorsLayout, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 0, 32, 0, 0));
    }

    /**
     * Builds the upper half with the media view and the collaborator button, and the lower half
     * with the mentioned people list. Both halves have height 0 and weight 0.5, so they share the
     * height equally.
     */
    private void createMainContainerLayout(Context context, FrameLayout frameLayout) {
        mainContainerLayout = new LinearLayout(context);
        mainContainerLayout.setOrientation(LinearLayout.VERTICAL);

        postInTagView = new PostInTagPeopleView(context, new TagPeopleViewItem.ActionOnTagItemView() {
            @Override
            public void onScroll(int index) {
                if (isEditPost) {
                    if (editingPost != null) {
                        clearEmptyTaggedProfileFromSendingPost();
                        toggleSearchingMode(false, false);
                        currentIndex = index;
                        collaboratorProfiles.clear();
                        taggedProfiles.clear();
                        taggedProfiles.addAll(getCurrentTempTaggedProfile().keySet());
                        collaboratorProfiles.addAll(getCurrentTempCollabProfiles().keySet());
                        mentionedPeopleAdapter.updateRows();
                    } else {
                        currentIndex = -1;
                    }
                } else {
                    if (sendingPost != null) {
                        clearEmptyTaggedProfileFromSendingPost();
                        toggleSearchingMode(false, false);
                        currentPhotoEntry = sendingPost.entryList.get(index);
                        currentIndex = index;
                        collaboratorProfiles.clear();
                        taggedProfiles.clear();
                        taggedProfiles.addAll(getCurrentTempTaggedProfile().keySet());
                        collaboratorProfiles.addAll(getCurrentTempCollabProfiles().keySet());
                        mentionedPeopleAdapter.updateRows();
                    } else {
                        currentPhotoEntry = null;
                    }
                }
                updateTagViews();
            }

            @Override
            public void onClickOnView(Point point, int index) {
                HashMap<PostTagObject, Point> tempProfilePerPost = getCurrentTempTaggedProfile();
                tempProfilePerPost.put(null, point);
                updateTagViews();
                toggleSearchingMode(true, false);
            }

            @Override
            public void onRemoveSearchMode() {
                toggleSearchingMode(false, false);
            }
        });
        mainContainerLayout.addView(postInTagView, LayoutHelper.createLinear(-1, 0, 0.5f, Gravity.CENTER));

        collaboratorView = new TextView(context);
        collaboratorView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        collaboratorView.setTextSize(14);
        collaboratorView.setTypeface(Theme.getRubinoTypeFaceBold());
        collaboratorView.setText(LocaleController.getString("InviteCollaborators", R.string.InviteCollaborators));
        collaboratorView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), getThemedColor(Theme.key_graySection)));
        collaboratorView.setGravity(Gravity.CENTER);
        collaboratorView.setPadding(0, AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6));

        // The text for close-friends-only posts is built once. It names reels or post from the
        // edited post's isReels flag or from the sending post's show type.
        String error = LocaleController.getString(R.string.cant_invite_collaborator);
        String message = isEditPost ? LocaleController.formatString(R.string.cant_invite_collaborator_description, editingPost.isReels() ? LocaleController.getString(R.string.reels) : LocaleController.getString(R.string.rubinoPost)) : LocaleController.formatString(R.string.cant_invite_collaborator_description, sendingPost.show_type == PostTypeEnum.Reels ? LocaleController.getString(R.string.reels) : LocaleController.getString(R.string.rubinoPost));
        collaboratorView.setOnClickListener(v -> {
            // Collaborators can't be invited to a post shown only to close friends, so a dialog
            // explains this and nothing else happens.
            if (isEditPost) {
                if (editingPost.getPost().getSettings() != null && editingPost.getPost().getSettings().getShow_only_close_friend()) {
                    SpannableString spannableString = new SpannableString(error + "\n\n" + message);
                    RubinoController.showRubinoCenterDialog(false, false, null, SpanHelper.makeBoldWithColorAndRelativeSize(spannableString, 0, error.length(), Theme.getColor(Theme.key_rubinoBlackColor), 1.3f), LocaleController.getString(R.string.OK), null, Theme.getColor(Theme.key_dialogTextGray), Theme.getColor(Theme.key_rubinoBlackColor), null, null);
                    return;
                }
            } else {
                if (sendingPost.post_settings.getShow_only_close_friend()) {
                    SpannableString spannableString = new SpannableString(error + "\n\n" + message);
                    RubinoController.showRubinoCenterDialog(false, false, null, SpanHelper.makeBoldWithColorAndRelativeSize(spannableString, 0, error.length(), Theme.getColor(Theme.key_rubinoBlackColor), 1.3f), LocaleController.getString(R.string.OK), null, Theme.getColor(Theme.key_dialogTextGray), Theme.getColor(Theme.key_rubinoBlackColor), null, null);
                    return;
                }
            }
            // At most three collaborators are allowed, counted over all media items by
            // getCollaboratorCount. At three or more, a short message is shown and no placeholder
            // is added.
            if (getCollaboratorCount() >= 3) {
                ToastiLikeSnack.showL(context, LocaleController.getString(R.string.rubinoCollaboratorMaxCountError));
                return;
            }
            // Collaborators have no spot on the media, so the placeholder point is the centre of
            // the media view. For example, a 1080 by 800 view gives the point (540, 400). The
            // search then opens in collaborator mode.
            Point point = new Point(postInTagView.getMeasuredWidth() * 0.5f, postInTagView.getMeasuredHeight() * 0.5f);
            HashMap<PostTagObject, Point> tempProfilePerPost = getCurrentTempCollabProfiles();
            tempProfilePerPost.put(null, point);
            updateTagViews();
            updateCollaboratorView();
            toggleSearchingMode(true, true);
        });
        mainContainerLayout.addView(collaboratorView, LayoutHelper.createLinear(-1, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 16, 16, 16, 0));

        FrameLayout frameLayout2 = new FrameLayout(context);
        RecyclerListView recyclerListView = new RecyclerListView(context);
        mentionedPeopleAdapter = new MentionedPeopleAdapter();
        recyclerListView.setAdapter(mentionedPeopleAdapter);
        recyclerListView.setLayoutManager(new LinearLayoutManager(context));
        recyclerListView.setOverScrollMode(RecyclerListView.OVER_SCROLL_NEVER);
        TextView emptyView = new TextView(context);
        int padding = AndroidUtilities.dp(16);
        emptyView.setPadding(padding, padding, padding, padding);
        emptyView.setGravity(Gravity.CENTER);
        // Centered text alignment needs API 17, so older versions rely on gravity alone.
        if (Build.VERSION.SDK_INT >= 17) {
            emptyView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        emptyView.setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));
        emptyView.setTypeface(Theme.getRubinoTypeFaceRegular());
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        emptyView.setLineSpacing(AndroidUtilities.dp(8), 1f);
        frameLayout2.addView(emptyView, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
        // The empty view shows a hint while neither list has entries, because updateRows then
        // leaves rowCount at 0.
        recyclerListView.setEmptyView(emptyView);
        frameLayout2.addView(recyclerListView, LayoutHelper.createFrame(-1, -1, Gravity.TOP, 0, 16, 0, 0));
        mainContainerLayout.addView(frameLayout2, LayoutHelper.createLinear(-1, 0, 0.5f));

        frameLayout.addView(mainContainerLayout, LayoutHelper.createFrame(-1, -1));

        // The hint has a second line only when the post has more than one media item, in either
        // the sending entries or the edited post's file list.
        boolean showMulti = (sendingPost != null && sendingPost.entryList.size() > 1) || (editingPost != null && editingPost.getPost().getFile_list() != null && editingPost.getPost().getFile_list().size() > 1);
        if (showMulti) {
            emptyView.setText(String.format("%s\n%s", LocaleController.getString(R.string.rubino_tag_people_single), LocaleController.getString(R.string.rubino_tag_people_multi)));
        } else {
            emptyView.setText(LocaleController.getString(R.string.rubino_tag_people_single));
        }
    }

    /**
     * Returns the working tag map of the current media item. In edit mode a missing per-index map
     * is created and stored, so later reads return the same map. When currentIndex is negative, or
     * in send mode with no current entry, it returns a new map that nothing keeps, and writes to
     * it are lost.
     */
    private HashMap<PostTagObject, Point> getCurrentTempTaggedProfile() {
        if (isEditPost) {
            if (currentIndex >= 0) {
                HashMap<PostTagObject, Point> map = tempTaggedProfilesPerIndex.get(currentIndex);
                if (map == null) {
                    map = new HashMap<>();
                    tempTaggedProfilesPerIndex.put(currentIndex, map);
                }
                return map;
            } else {
                return new HashMap<>();
            }
        } else {
            return currentPhotoEntry != null ? currentPhotoEntry.tempTaggedProfiles : new HashMap<>();
        }
    }

    /**
     * Returns the working collaborator map of the current media item. It follows the same rules as
     * getCurrentTempTaggedProfile, including the throwaway map when no item is current.
     */
    private HashMap<PostTagObject, Point> getCurrentTempCollabProfiles() {
        if (isEditPost) {
            if (currentIndex >= 0) {
                HashMap<PostTagObject, Point> map = tempCollaboratorPerIndex.get(currentIndex);
                if (map == null) {
                    map = new HashMap<>();
                    tempCollaboratorPerIndex.put(currentIndex, map);
                }
                return map;
            } else {
                return new HashMap<>();
            }
        } else {
            return currentPhotoEntry != null ? currentPhotoEntry.tempCollabProfiles : new HashMap<>();
        }
    }

    /**
     * Gives the media view the post and current index from whichever mode is active, then redraws
     * its tags.
     */
    private void updateTagInPostView() {
        if (postInTagView != null) {
            if (isEditPost) {
                postInTagView.setPost(editingPost, currentIndex);
            } else {
                postInTagView.setPost(sendingPost, currentIndex);
            }
        }
        updateTagViews();
    }

    /**
     * Dims the collaborator button to half opacity once three collaborators exist. The count
     * changes only through the button, the search result click and the remove delegate, and all
     * three call this method.
     */
    private void updateCollaboratorView() {
        if (getCollaboratorCount() < 3) {
            collaboratorView.setAlpha(1f);
        } else {
            collaboratorView.setAlpha(.5f);

        }

    }

    /**
     * Counts collaborators over every media item, not only the current one, and skips the null
     * placeholder key. A pending placeholder therefore never counts toward the limit of three. For
     * example, maps holding {A, null} and {B} give 2.
     */
    private int getCollaboratorCount() {
        if (isEditPost) {
            int collaboratorCount = 0;
            for (int i = 0; i < tempCollaboratorPerIndex.size(); i++) {
                int key = tempCollaboratorPerIndex.keyAt(i);
                HashMap<PostTagObject, Point> tempCollabPerIndex = tempCollaboratorPerIndex.get(key);
                if (tempCollabPerIndex != null) {
                    for (PostTagObject item : tempCollabPerIndex.keySet()) {
                        if (item != null) {
                            collaboratorCount++;
                        }
                    }
                }
            }
            return collaboratorCount;
        } else {
            int collaboratorCount = 0;
            for (RGHMediaHelper.PhotoEntry photoEntry : sendingPost.entryList) {
                for (PostTagObject item : photoEntry.tempCollabProfiles.keySet()) {
                    if (item != null) {
                        collaboratorCount++;
                    }
                }
            }
            return collaboratorCount;
        }
    }

    private void updateTagViews() {
        if (postInTagView != null) postInTagView.updateTags();
    }

    /**
     * Showing the search recomputes its rows first. The main container is hidden only in
     * collaborator mode, because in tag mode the tapped media stays visible below the list.
     */
    private void showSearchView(boolean show) {
        if (show) {
            updateSearchingRows();
            listView.setVisibility(View.VISIBLE);
            if (isCollaborator) {
                mainContainerLayout.setVisibility(View.GONE);
            }
        } else {
            listView.setVisibility(View.GONE);
            mainContainerLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the action bar with a close button, a title, the done item and a search field. The
     * search field stays hidden until toggleSearchingMode opens it.
     */
    private void setupActionbar(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_close_white);
        actionBar.getBackButton().setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.MULTIPLY));
        ViewGroup.LayoutParams backButtonLayoutParams = actionBar.getBackButton().getLayoutParams();
        if (backButtonLayoutParams != null) {
            int backButtonSize = AndroidUtilities.dp(64);
            backButtonLayoutParams.width = backButtonSize;
            backButtonLayoutParams.height = backButtonSize;
        }
        actionBar.setAllowOverlayTitle(true);
        actionBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        actionBar.setTitle(LocaleController.getString(R.string.rubinoTagPeople));
        actionBar.setTitleTypeFace(Theme.getRubinoTypeFaceBold());
        actionBar.getTitleTextView().setTextSize(15);
        actionBar.getTitleTextView().setTextColor(getThemedColor(Theme.key_rubinoBlackColor));
        actionBar.getTitleTextView().setPadding(0, 0, 0, 0);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back button and goes through the activity's back handling, so
                // onBackPressed decides whether to leave search or discard changes. Done drops
                // pending placeholders before it commits the working maps, so no null key reaches
                // the post.
                if (id == -1) {
                    ApplicationLoader.applicationActivity.onBackPressed();
                } else if (id == doneButton) {
                    clearEmptyTaggedProfileFromSendingPost();
                    addFinalTaggedProfiles();
                    finishFragment();
                }
            }
        });
        doneItem = actionBar.createMenu().addItemWithWidth(doneButton, R.drawable.ic_done_blue, AndroidUtilities.dp(56));
        doneItem.getImageView().setVisibility(View.VISIBLE);
        // Runs each query typed in the search field. The main container is shown again only when
        // the field is empty in tag mode. In collaborator mode it stays hidden whatever the text.
        actionBarSearchView = new RubinoTagsSearchView(context, compositeDisposable, RubinoTagsSearchView.type_in_actionbar, userName -> {
            searching = !userName.isEmpty();
            searchText(userName);
            if (TextUtils.isEmpty(userName) && !isCollaborator) {
                mainContainerLayout.setVisibility(View.VISIBLE);
            } else {
                mainContainerLayout.setVisibility(View.GONE);
            }
        });
        actionBar.addView(actionBarSearchView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 16, 0, 16, 0));
        ((ViewGroup.MarginLayoutParams) actionBarSearchView.getLayoutParams()).topMargin = AndroidUtilities.statusBarHeight / 2;
        actionBarSearchView.setVisibility(View.GONE);
    }

    /**
     * Commits the working maps. In edit mode the SparseArrays themselves are handed to the edited
     * post. In send mode each entry's saved maps are replaced by the contents of its working maps.
     */
    private void addFinalTaggedProfiles() {
        if (isEditPost) {
            if (editingPost != null) {
                editingPost.setTempTaggedProfilesPerIndex(tempTaggedProfilesPerIndex);
                editingPost.setTempCollaboratorPerIndex(tempCollaboratorPerIndex);
            }
        } else {
            for (RGHMediaHelper.PhotoEntry photoEntry : sendingPost.entryList) {
                photoEntry.taggedProfiles.clear();
                photoEntry.taggedProfiles.putAll(photoEntry.tempTaggedProfiles);
                photoEntry.collabProfiles.clear();
                photoEntry.collabProfiles.putAll(photoEntry.tempCollabProfiles);
            }
        }
    }

    /**
     * Rebuilds the working state from the saved post. In edit mode each file's tag map is built
     * from the post's width and height and stored under the file's index, collaborators go under
     * index 0, and the lists gather tags from every file. In send mode each entry's working maps
     * become copies of its saved maps.
     */
    private void initTaggedProfiles() {
        taggedProfiles.clear();
        collaboratorProfiles.clear();
        if (isEditPost) {
            if (editingPost != null && editingPost.getPost().getFile_list() != null) {
                for (PostFileObject fileObject : editingPost.getPost().getFile_list()) {
                    taggedProfiles.addAll(fileObject.getTagObjectList());
                    // indexOf finds the first equal element, so the index matches the loop
                    // position only while the file list holds no repeated elements.
                    int index = editingPost.getPost().getFile_list().indexOf(fileObject);
                    HashMap<PostTagObject, Point> map = fileObject.getTagObjectMap(editingPost.getPost().getWidth().intValue(), editingPost.getPost().getHeight().intValue());
                    tempTaggedProfilesPerIndex.put(index, map);
                }
                tempCollaboratorPerIndex.put(0, editingPost.getCollaboratorTagObjectMap(editingPost.getPost().getWidth().intValue(), editingPost.getPost().getHeight().intValue()));
                collaboratorProfiles.addAll(editingPost.getCollaboratorTagList());
            }
        } else {
            for (RGHMediaHelper.PhotoEntry photoEntry : sendingPost.entryList) {
                photoEntry.tempTaggedProfiles.clear();
                photoEntry.tempTaggedProfiles.putAll(photoEntry.taggedProfiles);
                taggedProfiles.addAll(photoEntry.taggedProfiles.keySet());
                photoEntry.tempCollabProfiles.clear();
                photoEntry.tempCollabProfiles.putAll(photoEntry.collabProfiles);
                collaboratorProfiles.addAll(photoEntry.collabProfiles.keySet());
            }
        }
        if (mentionedPeopleAdapter != null) {
            mentionedPeopleAdapter.updateRows();
        }
        updateCollaboratorView();
    }

    /**
     * Skips the search when the text equals the last searched text. toggleSearchingMode sets the
     * last text to an empty string, so an empty query right after opening search does not reload.
     */
    public void searchText(String text) {
        if (lastSearchedText != null && lastSearchedText.equals(text)) {
            return;
        }
        lastSearchedText = text;
        searchesInProgress = true;
        loadData(text, true);
    }

    /**
     * While searching, back only leaves search and clears empty tags from the media view. It
     * returns false, so the screen stays open. Otherwise every working map is discarded before the
     * screen closes, and the saved tags stay as they were.
     */
    @Override
    public boolean onBackPressed() {
        if (showSearch) {
            toggleSearchingMode(false, false);
            if (postInTagView != null) {
                postInTagView.clearEmptyTags();
            }
            return false;
        }
        clearTaggedProfilesFromSendingPost();
        return super.onBackPressed();
    }

    /**
     * Empties the working maps of every media item. The saved maps in send mode and the edited
     * post are left untouched, which is what discarding means on back.
     */
    private void clearTaggedProfilesFromSendingPost() {
        if (isEditPost) {
            tempTaggedProfilesPerIndex.clear();
            tempCollaboratorPerIndex.clear();
        } else {
            for (RGHMediaHelper.PhotoEntry photoEntry : sendingPost.entryList) {
                photoEntry.tempTaggedProfiles.clear();
                photoEntry.tempCollabProfiles.clear();
            }
        }
    }

    /**
     * Removes only the null placeholder keys from every media item, in both modes. This keeps real
     * tags while dropping a tapped spot or collaborator slot that never got a profile.
     */
    private void clearEmptyTaggedProfileFromSendingPost() {
        if (isEditPost) {
            for (int i = 0; i < tempCollaboratorPerIndex.size(); i++) {
                int key = tempCollaboratorPerIndex.keyAt(i);
                HashMap<PostTagObject, Point> tempCollabPerIndex = tempCollaboratorPerIndex.get(key);
                tempCollabPerIndex.remove(null);
            }
            for (int i = 0; i < tempTaggedProfilesPerIndex.size(); i++) {
                int key = tempTaggedProfilesPerIndex.keyAt(i);
                HashMap<PostTagObject, Point> tempTaggedPerIndex = tempTaggedProfilesPerIndex.get(key);
                tempTaggedPerIndex.remove(null);
            }
        } else {
            for (RGHMediaHelper.PhotoEntry photoEntry : sendingPost.entryList) {
                photoEntry.tempTaggedProfiles.remove(null);
                photoEntry.tempCollabProfiles.remove(null);
            }
        }
    }

    /**
     * Opens or closes the action bar search, and does nothing when the state already matches.
     * Opening resets the query, clears old results, focuses the field with the keyboard and hides
     * the title, back and done buttons. Closing restores them. isCollaborator is set only when
     * both flags are true, and showSearchView runs last so it sees the new flag.
     */
    private void toggleSearchingMode(boolean search, boolean collaborator) {
        if (showSearch == search) {
            return;
        }
        showSearch = search;
        if (search) {
            lastSearchedText = "";
            actionBarSearchView.editText.setText("");
            actionBarSearchView.editText.requestFocus();
            searchProfiles.clear();
            updateSearchingRows();
            AndroidUtilities.showKeyboard(actionBarSearchView.editText);
            actionBarSearchView.setVisibility(View.VISIBLE);
            actionBar.getTitleTextView().setVisibility(View.GONE);
            actionBar.getBackButton().setVisibility(View.GONE);
            doneItem.getImageView().setVisibility(View.GONE);
        } else {
            AndroidUtilities.hideKeyboard(actionBarSearchView.editText);
            actionBarSearchView.setVisibility(View.GONE);
            actionBar.getTitleTextView().setVisibility(View.VISIBLE);
            actionBar.getBackButton().setVisibility(View.VISIBLE);
            doneItem.getImageView().setVisibility(View.VISIBLE);

            if (searching) {
                searching = false;
            }
        }
        isCollaborator = false;
        if (collaborator && search) {
            isCollaborator = true;
            listView.setEmptyView(emptyCollaboratorsLayout);
        } else {
            emptyCollaboratorsLayout.setVisibility(View.GONE);
            listView.setEmptyView(null);
            mainContainerLayout.setVisibility(View.VISIBLE);
        }
        showSearchView(search);
    }

    /**
     * Cancels any running request and any posted result runnable, then clears the results before a
     * new search. An empty or null name ends the search at once and marks the end reached.
     * Otherwise up to 50 profiles are requested; a first page sends no maxId, and the last boolean
     * asks for tag mode when not searching collaborators.
     */
    void loadData(String userName, boolean fromTheBeginning) {
        if (requestId >= 0) {
            getRubinoCore().cancelRequest(requestId);
            requestId = -1;
        }
        if (lastRunnable != null) {
            Utilities.stageQueue.cancelRunnable(lastRunnable);
            lastRunnable = null;
        }
        searchProfiles.clear();
        updateSearchingRows();
        if (userName == null || userName.isEmpty()) {
            searchesInProgress = false;
            endReached = true;
            return;
        }

        requestId = getRubinoCore().searchProfilesForTagOrCollaborator(userName, (fromTheBeginning ? null : maxId), 50, !isCollaborator, compositeDisposable, new LoadListener<SearchProfileOutput>() {
            @Override
            public void onDidLoad(SearchProfileOutput output) {
                // Results are processed on the stage queue. The runnable is stored in
                // lastRunnable, so a later loadData can cancel it or tell it apart.
                Utilities.stageQueue.postRunnable(lastRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (output != null) {
                            ArrayList<RubinoProfileObject> profiles = new ArrayList<>();
                            // Profiles whose id already matches a tag in the current media item's
                            // working map are dropped, so the same person can't be chosen twice on
                            // one item. Null placeholder keys and tags without a profile id are
                            // skipped in the check. For example, results A, B, C with B already
                            // tagged leave A and C.
                            if (isCollaborator) {
                                if (getCurrentTempCollabProfiles().size() > 0) {
                                    HashMap<PostTagObject, Point> tempProfilePerPost = getCurrentTempCollabProfiles();
                                    for (RubinoProfileObject profile : output.getProfiles()) {
                                        boolean contain = false;
                                        for (PostTagObject postTagObject : tempProfilePerPost.keySet()) {
                                            if (postTagObject != null) {
                                                if (postTagObject.profileId != null && postTagObject.profileId.equals(profile.getId())) {
                                                    contain = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!contain) {
                                            profiles.add(profile);
                                        }
                                    }
                                } else {
                                    profiles.addAll(output.getProfiles());
                                }
                            } else {
                                if (getCurrentTempTaggedProfile().size() > 0) {
                                    HashMap<PostTagObject, Point> tempProfilePerPost = getCurrentTempTaggedProfile();
                                    for (RubinoProfileObject profile : output.getProfiles()) {
                                        boolean contain = false;
                                        for (PostTagObject postTagObject : tempProfilePerPost.keySet()) {
                                            if (postTagObject != null) {
                                                if (postTagObject.profileId != null && postTagObject.profileId.equals(profile.getId())) {
                                                    contain = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!contain) {
                                            profiles.add(profile);
                                        }
                                    }
                                } else {
                                    profiles.addAll(output.getProfiles());
                                }
                            }

                            int count = profiles.size();
                            if (count > 0) {
                                for (RubinoProfileObject profile : profiles) {
                                    profile.createUsernameSpanIfNeeded();
                                }
                                // The list is changed on the UI thread, and only while no newer
                                // loadData has cleared it.
                                Runnable loadRunnable = this;
                                AndroidUtilities.runOnUIThread(() -> {
                                    if (lastRunnable == loadRunnable) {
                                        searchProfiles.addAll(profiles);
                                    }
                                });
                                // The id of the last kept profile is saved as maxId for a
                                // following page. endReached is set even when nothing was kept.
                                RubinoProfileObject lastProfile = profiles.get(count - 1);
                                maxId = lastProfile.getId();
                            }
                            endReached = true;
                        }
                        searchesInProgress = false;
                        // The row update runs on the UI thread because it notifies the adapter,
                        // and it runs after the result flag is cleared so the no-result row can
                        // appear.
                        AndroidUtilities.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSearchingRows();
                            }
                        });
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // Clearing lastSearchedText lets searchText send the same query again after a
                // failure.
                searchesInProgress = false;
                lastSearchedText = null;
                updateSearchingRows();
            }
        });

    }

    /**
     * The search list has a single no-result row only in tag mode, after the end is reached with
     * no results and no search running. Otherwise the rows are just the profiles, as getItemCount
     * shows.
     */
    private void updateSearchingRows() {
        noResultRow = -1;
        rowCount = 0;
        if ((sendingPost != null || editingPost != null) && !isCollaborator && endReached && searchProfiles.isEmpty() && !searchesInProgress) {
            noResultRow = rowCount++;
        }
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the activity not to resize while this screen is shown, so the keyboard does not
        // shrink the layout. onFragmentDestroy asks for resizing again.
        AndroidUtilities.requestAdjustNothing(getParentActivity(), classGuid);
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        AndroidUtilities.requestAdjustResize(getParentActivity(), classGuid);
    }

    /**
     * Adapter for the search results. View type 6 is the single no-result row, and every other
     * position is a profile cell filled from searchProfiles.
     */
    private class SearchListAdapter extends RecyclerListView.SelectionAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 6) {
                view = new RubinoSearchLoadingOrEmptyCell(getContext(), true);
            } else {
                view = new ProfileInTagPeopleCell(getContext());
                view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return new RecyclerListView.Holder(view);
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder.getItemViewType() == 6) { // no result
                RubinoSearchLoadingOrEmptyCell cell = (RubinoSearchLoadingOrEmptyCell) holder.itemView;
                if (actionBarSearchView != null) {
                    // The no-result text puts the trimmed query, in quotes, in place of the $arg1
                    // marker of the localized string. An empty query shows no text.
                    String search = actionBarSearchView.getText().trim();
                    if (search.isEmpty()) {
                        cell.setText("");
                    } else {
                        cell.setText(LocaleController.getString(R.string.rubinoSearchNoResult).replace("$arg1", "\"" + search + "\""));
                    }
                }

            } else {
                ProfileInTagPeopleCell cell = (ProfileInTagPeopleCell) holder.itemView;
                // The bound position is checked against searchProfiles, because that list can be
                // cleared before the adapter has been notified.
                if (position >= 0 && position < searchProfiles.size()) {
                    RubinoProfileObject profile = searchProfiles.get(position);
                    cell.setProfile(profile);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == noResultRow) {
                return 6;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            return noResultRow >= 0 ? 1 : searchProfiles.size();
        }

    }

    /**
     * Adapter for the lower list. Row indices are recomputed by updateRows from
     * collaboratorProfiles and taggedProfiles, and -1 means that a section is absent.
     */
    private class MentionedPeopleAdapter extends RecyclerListView.SelectionAdapter {
        private int rowCount = 0;
        private int collaboratorsTitleRow = -1;
        private int collaboratorsInfoRow = -1;
        private int collaboratorsStartRow = -1;
        private int collaboratorsEndRow = -1;

        private int taggedTitleRow = -1;
        private int taggedStartRow = -1;
        private int taggedEndRow = -1;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 1:
                default:
                    view = new ProfileInTagPeopleCell(getContext());
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    ((ProfileInTagPeopleCell) view).setDelegate(postTagObject -> {
                        if (taggedProfiles.contains(postTagObject)) {
                            taggedProfiles.remove(postTagObject);
                            for (PostTagObject entryPostTagObject : getCurrentTempTaggedProfile().keySet() ) {
                                if (entryPostTagObject != null) {
                                    if (entryPostTagObject.profileId.equals(postTagObject.profileId)) {
                                        getCurrentTempTaggedProfile().remove(entryPostTagObject);
                                        break;
                                    }
                                }
                            }
                        } else {
                            collaboratorProfiles.remove(postTagObject);
                            for (PostTagObject entryPostTagObject : getCurrentTempCollabProfiles().keySet() ) {
                                if (entryPostTagObject != null) {
                                    if (entryPostTagObject.profileId.equals(postTagObject.profileId)) {
                                        getCurrentTempCollabProfiles().remove(entryPostTagObject);
                                        break;
                                    }
                                }
                            }
                        }
                        updateTagViews();
                        updateCollaboratorView();
                        mentionedPeopleAdapter.updateRows();
                    });
                    break;
                case 2: {
                    TextView textView = ViewHelper.createTextViewBlackRubino(getContext(), 15, false);
                    textView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
                    textView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), 0);
                    view = textView;
                    break;
                }
                case 3: {
                    TextView textView = ViewHelper.createTextViewGrayRubino(getContext(), 14, false);
                    textView.setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
                    textView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), 0);
                    view = textView;
                    break;
                }
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Profile rows find their item by offset from the start of their section, with bounds
            // checks in case a list changed before the rows were recomputed.
            if (holder.getItemViewType() == 1) {
                if (position >= taggedStartRow && position < taggedEndRow) {
                    int itemPosition = position - taggedStartRow;
                    ProfileInTagPeopleCell cell = (ProfileInTagPeopleCell) holder.itemView;
                    if (itemPosition >= 0 && itemPosition < taggedProfiles.size()) {
                        PostTagObject profile = taggedProfiles.get(itemPosition);
                        cell.setProfile(profile);
                    }
                } else if (position >= collaboratorsStartRow && position < collaboratorsEndRow) {
                    int itemPosition = position - collaboratorsStartRow;
                    ProfileInTagPeopleCell cell = (ProfileInTagPeopleCell) holder.itemView;
                    if (itemPosition >= 0 && itemPosition < collaboratorProfiles.size()) {
                        PostTagObject profile = collaboratorProfiles.get(itemPosition);
                        cell.setProfile(profile);
                    }
                }
            } else if (holder.getItemViewType() == 2 || holder.getItemViewType() == 3) {
                TextView cell = (TextView) holder.itemView;
                if (position == collaboratorsTitleRow) {
                    cell.setText(LocaleController.getString("Collaborators", R.string.Collaborators));
                } else if (position == collaboratorsInfoRow) {
                    cell.setText(LocaleController.getString("CollaboratorsInfo", R.string.CollaboratorsInfo));
                } else if (position == taggedTitleRow) {
                    cell.setText(LocaleController.getString("tags", R.string.tags));
                }
            }
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public boolean isEnabled(@NonNull RecyclerView.ViewHolder holder) {
            return false;
        }

        /**
         * Title rows use type 2 and the collaborator info row type 3. Every other row, including
         * profile rows, falls back to type 1.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == collaboratorsTitleRow || position == taggedTitleRow) {
                return 2;
            }
            if (position == collaboratorsInfoRow) {
                return 3;
            }
            return 1; //profileCell
        }

        /**
         * Lays out collaborators first as a title, an info row and one row per collaborator, then
         * tags as a title and one row per tag. For example, 2 collaborators and 3 tags give title
         * 0, info 1, collaborators at 2 and 3, tag title 4, tags at 5 to 7, and rowCount 8.
         */
        public void updateRows() {
            rowCount = 0;

            collaboratorsTitleRow = -1;
            collaboratorsInfoRow = -1;
            collaboratorsStartRow = -1;
            collaboratorsEndRow = -1;

            taggedTitleRow = -1;
            taggedStartRow = -1;
            taggedEndRow = -1;

            if (collaboratorProfiles.size() > 0) {
                collaboratorsTitleRow = rowCount++;
                collaboratorsInfoRow = rowCount++;
                collaboratorsStartRow = rowCount;
                rowCount += collaboratorProfiles.size();
                collaboratorsEndRow = rowCount;
            }

            if (taggedProfiles.size() > 0) {
                taggedTitleRow = rowCount++;
                taggedStartRow = rowCount;
                rowCount += taggedProfiles.size();
                taggedEndRow = rowCount;
            }

            notifyDataSetChanged();
        }

    }
}
