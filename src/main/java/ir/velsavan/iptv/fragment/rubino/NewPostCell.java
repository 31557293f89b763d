/*
 * A feed cell that shows one RubinoNewPostObject in an inflated post layout and routes the user's
 * taps to RubinoCore, the delegate and dialogs. The constructor looks up and styles the views,
 * builds the photo slider and the waiting-collaborator strip, then onCreateViewHolder wires the
 * listeners. setPostObject runs on each bind and refreshes every section from postObject, with
 * showReelMode choosing between the reels header and the regular header. Comment-like and bookmark
 * changes come back through NotificationCenter, which the cell listens to only while attached. The
 * anonymous listeners read the shared postObject, items and bottomSheetAlert fields at tap time,
 * so they always act on the post bound last.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.rbmain.a.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;

import ir.aaap.messengercore.LoadListener;
import ir.aaap.messengercore.utilites.Objects;
import ir.jallavan.rghapp.rubinoPostSlider.NewRubinoPhotoViewerCell;
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject;
import ir.jallavan.rghapp.rubinoPostSlider.RGHAnimatedView;
import ir.jallavan.rghapp.rubinoPostSlider.ScrollingPagerIndicator;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.CollaboratorStatus;
import ir.jallavan.rubinonew.model.PostFeedbackButtonsEnum;
import ir.jallavan.rubinonew.model.RubinoPostCommentObject;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.CollaborationAction;
import ir.jallavan.rubinonew.model.api.CommentAction;
import ir.jallavan.rubinonew.model.api.PostActionEnum;
import ir.jallavan.rubinonew.model.api.PostIDObject;
import ir.jallavan.rubinonew.model.api.PostCollaboratorActionOutput;
import ir.jallavan.rubinonew.model.api.SetPostFeedbackInput;
import ir.jallavan.rubinonew.model.api.SetPostFeedbackOutput;
import ir.jallavan.rubinonew.model.api.SetUnsetAction;
import ir.jallavan.rubinonew.ui.RubinoCloseFriendsListActivity;
import ir.jallavan.rubinonew.ui.RubinoProfilesBottomSheet;
import ir.jallavan.rubinonew.ui.RubinoSharePreview;
import ir.jallavan.ui.ActionBar.RubinoCommentDialog;
import ir.velsavan.iptv.UIProgressBarNewStyle;
import ir.velsavan.iptv.UIView.CollaboratorAvatarView;
import ir.velsavan.iptv.UIView.InsStoryAvatarView;
import ir.velsavan.iptv.UIView.TopLikesAvatarView;
import ir.velsavan.iptv.UIView.UILinearLayout;
import ir.velsavan.iptv.dialog.JustLinearLayoutDialog;
import ir.velsavan.iptv.fragment.StoryFragment;
import ir.velsavan.iptv.fragment.StorySeenFragment;
import ir.velsavan.iptv.helper.DimensionHelper;
import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.helper.RubinoShowMoreSpan;
import ir.velsavan.iptv.helper.SpanHelper;
import ir.velsavan.iptv.helper.StoryController;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.logger.MyLog;
import ir.velsavan.iptv.model.Link;
import ir.velsavan.iptv.model.Rubino;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.velsavan.iptv.model.StoryListOfAProfileObject;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.ShadowRoundRectDrawable;
import org.melriria.ui.LaunchActivity;

/**
 * Implements NotificationCenterDelegate so that didReceivedNotification can update comment hearts
 * in the top-comment rows and the save icon of an open options menu.
 */
public class NewPostCell extends FrameLayout implements NotificationCenter.NotificationCenterDelegate {
    public View linearLayout;
    public View linkView;
    public View boostView;
    public View boostViewLine;
    private TextView textViewLink;
    private TextView textViewBoost;
    private TextView textViewViewCount;
    public ImageView imageViewViewCount;

    public LinearLayout likeLinearlayout;
    public LinearLayout commentCountLinearLayout;
    public View shareLinearlayout;
    public FrameLayout previewContainer;
    public LinearLayout linearLayoutTopComments;
    private final LinearLayout frameLayoutBottomRow;
    public LinearLayout linearLayoutTopLikes;
    public ImageView menuImageView;
    public ImageView menuImageViewReels;
    public InsStoryAvatarView userImageView;
    public InsStoryAvatarView userImageViewReels;
    private TopLikesAvatarView topLikeAvatarView;
    public TextView userTextView;
    public TextView userTextViewReels;
    public RGHAnimatedView likeImageView;
    public TextView likeCountTextView;
    public ImageView shareImageView;
    public TextView shareCountTextView;
    public ImageView commentImageView;
    public TextView commentCountTextView;
    public RGHAnimatedView bookmarkImageView;
    public TextView captionTextView;
    public FrameLayout editCloseFriendLayoutPost;
    public FrameLayout editCloseFriendLayoutReels;
    public FrameLayout sliderFrameLayout;
    public TextView textViewTime;
    public ImageView imageViewMute;
    public TextView textViewFollow;
    public TextView textViewFollowReels;
    public TextView textViewSponsor;
    public TextView textViewSponsorReels;


    /**
     * Read once, when the cell is created; every RubinoCore, NotificationCenter and
     * StoryController lookup below uses it, so the cell stays tied to the account that was
     * selected at that time.
     */
    int currentAccount = UserConfig.selectedAccount;
    public Context mContext;
    /**
     * Bound by setPostObject and replaced by doCollabAction with a post rebuilt from the server
     * response. Most listeners return early when it is null, but the set* helpers called from
     * setPostObject dereference it directly.
     */
    public RubinoNewPostObject postObject;

    private PostCellDelegate delegate;
    private final FrameLayout headerFrame;
    private final FrameLayout headerFrameLayoutReels;
    private final FrameLayout waitingCollabsFrame;

    private CollaboratorAvatarView collaboratorAvatarView;
    private CollaboratorAvatarView reelsCollaboratorsImageView;
    private TextView textViewTopLikes;
    public FrameLayout frameLayoutProgress;
    private ImageView waitingCollabImageView;
    private TextView waitingCollabTextView;
    private TextView reviewCollabButton;
    public NewRubinoPhotoViewerCell photoViewerCell;



    /**
     * Slide position passed to setPostObject and forwarded, together with ownerClassGuid, to
     * photoViewerCell in setSlider.
     */
    public int currentIndex;
    private int ownerClassGuid;
    /**
     * When true, updateFollowView only rewrites the follow label's text instead of rebuilding the
     * username row, and setUserNameAndFollowView hides the "following" state.
     */
    public boolean justChangeToFollowingState = false;
    /**
     * Gates the follow/following button: when false, setUserNameAndFollowView always hides both
     * follow views.
     */
    public boolean hasFollowingText = false;

    /**
     * When true, showReelMode returns false even for reels, so reels use the regular post header.
     */
    private boolean forceShowReelInPostUi;
    /**
     * Preview cells hide the menu, the bottom row and the footer, use a clamped slider height, and
     * skip view reporting on detach; setPostObject can change this flag on each bind.
     */
    private boolean isPreview;

    /**
     * Subscription that loads a profile's stories after an avatar tap; each new tap disposes the
     * previous one before starting another.
     */
    private DisposableObserver disposable;

    /**
     * The three boolean flags are stored before anything is built because setPreview and the first
     * bind read them; canAutoPlayAndDownload is only passed through to the slider.
     */
    public NewPostCell(Context context, ViewGroup parent, boolean hasFollowingText, boolean justChangeToFollowingState, boolean canAutoPlayAndDownload, boolean isPreview, boolean forceShowReelInPostUi) {
        super(context);
        mContext = context;
        this.forceShowReelInPostUi = forceShowReelInPostUi;
        this.hasFollowingText = hasFollowingText;
        this.isPreview = isPreview;
        this.justChangeToFollowingState = justChangeToFollowingState;


        // Inflated without a parent, so the root's own XML layout_* attributes are dropped;
        // addView gives it this FrameLayout's default parameters instead.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.rubino_new_post_cell, null, false);
        addView(rootView);
        // Created here because onCreateViewHolder, called at the end of the constructor, adds it
        // to previewContainer and sets its delegate.
        sharePreview = new RubinoSharePreview(mContext, currentAccount);
        linearLayout = rootView.findViewById(R.id.linearLayout);
        linkView = rootView.findViewById(R.id.linkView);
        boostView = rootView.findViewById(R.id.boostView);

        boostViewLine = rootView.findViewById(R.id.boostViewLine);
        boostViewLine.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        textViewLink = rootView.findViewById(R.id.textViewLink);
        textViewBoost = rootView.findViewById(R.id.textViewBoost);
        textViewViewCount = rootView.findViewById(R.id.textViewViewCount);
        imageViewViewCount = rootView.findViewById(R.id.imageViewViewCount);
        likeLinearlayout = rootView.findViewById(R.id.likeLinearLayout);
        commentCountLinearLayout = rootView.findViewById(R.id.commentCountLinearLayout);
        shareLinearlayout = rootView.findViewById(R.id.shareLinearLayout);
        previewContainer = rootView.findViewById(R.id.previewContainer);
        linearLayoutTopComments = rootView.findViewById(R.id.linearLayoutTopComments);
        frameLayoutBottomRow = rootView.findViewById(R.id.frameLayoutButtomRows);
        linearLayoutTopLikes = rootView.findViewById(R.id.linearLayoutTopLikes);
        menuImageView = rootView.findViewById(R.id.imageViewMenu);
        menuImageViewReels = rootView.findViewById(R.id.imageViewMenuReels);
        userImageView = rootView.findViewById(R.id.imageViewUser);
        userImageViewReels = rootView.findViewById(R.id.imageViewUserReels);
        topLikeAvatarView = rootView.findViewById(R.id.topLikeAvatarView);
        userTextView = rootView.findViewById(R.id.textViewUser);
        userTextViewReels = rootView.findViewById(R.id.textViewUserReels);
        likeImageView = rootView.findViewById(R.id.imageViewLike);
        likeCountTextView = rootView.findViewById(R.id.textViewLikeCount);
        shareImageView = rootView.findViewById(R.id.imageViewShare);
        shareCountTextView = rootView.findViewById(R.id.textViewShareCount);
        commentImageView = rootView.findViewById(R.id.imageViewComment);
        commentCountTextView = rootView.findViewById(R.id.textViewCommentCount);
        bookmarkImageView = rootView.findViewById(R.id.imageViewBookmark);
        captionTextView = rootView.findViewById(R.id.textViewDescription);
        editCloseFriendLayoutPost = rootView.findViewById(R.id.editCloseFriendLayoutPost);
        editCloseFriendLayoutReels = rootView.findViewById(R.id.editCloseFriendLayoutReels);
        sliderFrameLayout = rootView.findViewById(R.id.frameLayoutSliderCell);
        sliderFrameLayout.setBackgroundColor(Theme.getColor(Theme.key_sharedMedia_photoPlaceholder));
        textViewTime = rootView.findViewById(R.id.textViewTime);
        imageViewMute = rootView.findViewById(R.id.imageViewMute);
        textViewFollow = rootView.findViewById(R.id.textViewFollow);
        textViewFollowReels = rootView.findViewById(R.id.textViewFollowReels);
        textViewSponsor = rootView.findViewById(R.id.textViewSponsor);
        textViewSponsorReels = rootView.findViewById(R.id.textViewSponsorReels);

        headerFrame = rootView.findViewById(R.id.headerFrameLayout);
        headerFrameLayoutReels = rootView.findViewById(R.id.headerFrameLayoutReels);

        waitingCollabsFrame = rootView.findViewById(R.id.frameLayoutWaitingCollaborators);
        collaboratorAvatarView = rootView.findViewById(R.id.collaboratorsImageView);
        reelsCollaboratorsImageView = rootView.findViewById(R.id.reelsCollaboratorsImageView);
        textViewTopLikes = rootView.findViewById(R.id.textViewTopLikes);


        View deviderPost = rootView.findViewById(R.id.deviderPost);
        deviderPost.setBackgroundColor(Theme.getColor(Theme.key_rubinoGrayColor));
        deviderPost.setAlpha(0.5f);
        captionTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        captionTextView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        captionTextView.setLinkTextColor(Theme.getColor(Theme.key_rubinoMentionColor));

        likeCountTextView.setTypeface(Theme.getRubinoTypeFaceBold());
        commentCountTextView.setTypeface(Theme.getRubinoTypeFaceBold());
        shareCountTextView.setTypeface(Theme.getRubinoTypeFaceBold());
        textViewTime.setTypeface(Theme.getRubinoTypeFaceRegular());
        textViewFollow.setTypeface(Theme.getRubinoTypeFaceBold());
        textViewFollowReels.setTypeface(Theme.getRubinoTypeFaceBold());

        userTextView.setTypeface(Theme.getRubinoTypeFaceMedium());
        userTextViewReels.setTypeface(Theme.getRubinoTypeFaceMedium());
        textViewTopLikes.setTypeface(Theme.getRubinoTypeFaceMedium());
        textViewLink.setTypeface(Theme.getRubinoTypeFaceRegular());
        textViewBoost.setTypeface(Theme.getRubinoTypeFaceBold());
        textViewBoost.setTextColor(Color.WHITE);
        textViewBoost.setBackground(Theme.createRubinoButtonBackgroudDrawable(context));
        textViewBoost.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(6), AndroidUtilities.dp(8), AndroidUtilities.dp(6));
        textViewViewCount.setTypeface(Theme.getRubinoTypeFaceBold());
        textViewViewCount.setTextColor(Theme.getColor(Theme.key_rubinoBlueBackground));
        imageViewViewCount.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlueBackground), PorterDuff.Mode.MULTIPLY));

        // Forwards to the delegate only when the post is flagged as having a link and both the
        // link wrapper and its Link are present; otherwise the tap does nothing. The delegate is
        // not null-checked here, so it must be set before posts with links are shown.
        linkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postObject == null) {
                    return;
                }
                if (postObject.getPost().getHas_post_link() && postObject.getPost().getPost_link() != null && postObject.getPost().getPost_link().getLink()!=null) {
                    delegate.onLinkClick(postObject, postObject.getPost().getPost_link().getLink());

                }

            }
        });

        textViewBoost.setText(LocaleController.getString("rubinoBoostPost", R.string.rubinoBoostPost));

        // The boost button has the same effect as the "boost" entry in the options menu: both pass
        // the bound post to delegate.onBoostPostClick.
        textViewBoost.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postObject == null)
                    return;
                if (delegate != null)
                    delegate.onBoostPostClick(postObject);
            }
        });


        textViewSponsor.setTypeface(Theme.getRubinoTypeFaceRegular());
        textViewSponsorReels.setTypeface(Theme.getRubinoTypeFaceRegular());
        menuImageView.setColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_ATOP);
        menuImageView.setImageResource(R.drawable.ic_rubino_option);
        menuImageViewReels.setImageResource(R.drawable.ic_rubino_option);

        // The like heart uses a fixed fill color and a theme outline color; the bookmark uses the
        // theme black color for both states.
        likeImageView.setFilledAndrOutlineColor(Color.parseColor("#FE3140"), Theme.getColor(Theme.key_rubinoBlackColor));
        bookmarkImageView.setFilledAndrOutlineColor(Theme.getColor(Theme.key_rubinoBlackColor), Theme.getColor(Theme.key_rubinoBlackColor));
        commentImageView.setColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_ATOP);
        shareImageView.setColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_ATOP);
        likeCountTextView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        commentCountTextView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        shareCountTextView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        userTextView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        textViewTopLikes.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        textViewSponsor.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        textViewFollow.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        textViewFollow.setBackground(Theme.createRubinoFollowBackground());
        textViewFollow.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(6), AndroidUtilities.dp(8), AndroidUtilities.dp(6));


        // The reels header is white text with a shadow, set below, while the regular header uses
        // theme black.
        userTextViewReels.setTextColor(Theme.getColor(Theme.key_rubinoWhiteText));
        textViewSponsorReels.setTextColor(Theme.getColor(Theme.key_rubinoWhiteText));
        textViewFollowReels.setTextColor(Theme.getColor(Theme.key_rubinoWhiteText));
        ShadowRoundRectDrawable drawable = new ShadowRoundRectDrawable(16, -1, 4);
        textViewFollowReels.setBackground(drawable);
        textViewFollowReels.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(6), AndroidUtilities.dp(8), AndroidUtilities.dp(6));
        // Each reels header text gets a 2dp blur shadow offset 1dp right and 1dp down.
        setShadowLayer(userTextViewReels);
        setShadowLayer(textViewSponsorReels);
        setShadowLayer(textViewFollowReels);

        textViewTime.setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));

        frameLayoutProgress = rootView.findViewById(R.id.progressBarFrame);
        // The progress bar can only be built when a launch activity exists; otherwise
        // frameLayoutProgress stays empty, and setPostObject sets it INVISIBLE on each bind.
        if (ApplicationLoader.applicationActivity != null) {
            UIProgressBarNewStyle.addToFrame(ApplicationLoader.applicationActivity, frameLayoutProgress, 18);
        }




        // The pager dots are owned by the slider, which drives them, but they are placed at index
        // 0 of the bottom row, centered with a 4dp top margin, so they sit in the action row
        // rather than over the media.
        ScrollingPagerIndicator scrollingPagerIndicator = new ScrollingPagerIndicator(context);
        photoViewerCell = new NewRubinoPhotoViewerCell(mContext, scrollingPagerIndicator, canAutoPlayAndDownload);
        // Raises the whole cell to translationZ 5 when the slider reports true and sets it back to
        // 0 otherwise. translationZ exists only from Lollipop on, so older devices skip it.
        photoViewerCell.setPhotoViewerCellDelegate(new NewRubinoPhotoViewerCell.PhotoViewerCellDelegate() {
            @Override
            public void onUpdateTransitionZ(boolean value) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (value) {
                        NewPostCell.this.setTranslationZ(5.0f);
                    } else {
                        NewPostCell.this.setTranslationZ(0.0f);
                    }
                }

            }
        });
        sliderFrameLayout.addView(photoViewerCell, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clipping is turned off on the slider, the root and the cell itself, so slider content
        // drawn outside its bounds, for example while the cell is raised, is not cut off at any of
        // these three levels.
        sliderFrameLayout.setClipChildren(false);
        sliderFrameLayout.setClipToPadding(false);


        scrollingPagerIndicator.setSelectedDotColor(Theme.getColor(Theme.key_chats_actionBackground));
        frameLayoutBottomRow.addView(scrollingPagerIndicator, 0, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 4, 0, 0));
        createCollabLayout();


        rootView.setClipChildren(false);
        rootView.setClipToPadding(false);
        setClipToPadding(false);
        setClipChildren(false);

        // Listener wiring must run after sharePreview exists and all views are found; setPreview
        // runs last so the initial chrome matches the isPreview flag.
        onCreateViewHolder(parent);
        setPreview(rootView);
    }


    /**
     * The delegate may remain null; the boost and comment callbacks check for that, the link click
     * does not.
     */
    public void setDelegate(PostCellDelegate postCellDelegate) {
        delegate = postCellDelegate;
    }

    public void setPlayerDelegate(NewRubinoPhotoViewerCell.PlayerDelegate delegate) {
        photoViewerCell.setPlayerDelegate(delegate);
    }

    /**
     * Unregisters exactly the two notifications that onAttachedToWindow registers, so a cell that
     * is detached or waiting for reuse gets no updates.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoLikeCommentChanged);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoBookmarkPostChanged);
        // A shown post that leaves the screen counts as viewed; a followed profile's post is sent at once.
        if (postObject != null && postObject.getPost() != null && !isPreview)
            getRubinoCore().viewFeedPosts(null, new PostIDObject(postObject.getPost().getId(), postObject.getProfileIDFromPost()), postObject.getProfileTryFromMap() != null && postObject.getProfileTryFromMap().isFollowed());
    }

    /**
     * Observers are added on every attach and removed on every detach, so a reused cell that is
     * attached again starts listening again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoLikeCommentChanged);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoBookmarkPostChanged);
    }

    /**
     * Called from the constructor and again on each bind, so a reused cell can switch between
     * preview chrome (no padding, no menu, no bottom row, no footer) and feed chrome (6dp bottom
     * padding, all visible).
     */
    private void setPreview(ViewGroup rootView) {
        if (isPreview) {
            rootView.setPadding(0, 0, 0, 0);
            menuImageView.setVisibility(GONE);
            menuImageViewReels.setVisibility(GONE);
            frameLayoutBottomRow.setVisibility(GONE);
            rootView.findViewById(R.id.linearLayoutFooter).setVisibility(GONE);
        } else {
            rootView.setPadding(0, 0, 0, AndroidUtilities.dp(6));
            menuImageView.setVisibility(VISIBLE);
            menuImageViewReels.setVisibility(VISIBLE);
            frameLayoutBottomRow.setVisibility(VISIBLE);
            rootView.findViewById(R.id.linearLayoutFooter).setVisibility(VISIBLE);

        }
    }

    /**
     * Applies the same shadow to every reels header text: 2dp blur radius with a 1dp offset on
     * both axes.
     */
    private void setShadowLayer(TextView textView) {
        textView.setShadowLayer(AndroidUtilities.dpf2(2), AndroidUtilities.dpf2(1), AndroidUtilities.dpf2(1), Color.parseColor("#80000000"));
    }

    /**
     * Guarded because it could run before the slider exists; after the constructor photoViewerCell
     * is always set.
     */
    public void setPageDelegate(NewRubinoPhotoViewerCell.PhotoViewerDelegate photoViewerDelegate) {
        if (photoViewerCell != null)
            photoViewerCell.setPhotoViewerDelegate(photoViewerDelegate);
    }


    /**
     * Builds the waiting-collaborator strip: a 24dp lock icon, a text with width 0 and weight 1
     * that takes the remaining width, and a blue "Review" button, plus a 1dp line at the bottom at
     * 10% opacity. All three row items start visible here; setCollabs decides which ones show for
     * each post.
     */
    private void createCollabLayout() {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(
                AndroidUtilities.dp(16),
                AndroidUtilities.dp(0),
                AndroidUtilities.dp(16),
                AndroidUtilities.dp(16)
        );

        waitingCollabImageView = new ImageView(mContext);
        waitingCollabImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_lock_outline));
        waitingCollabImageView.setColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.MULTIPLY);

        linearLayout.addView(waitingCollabImageView, LayoutHelper.createLinear(24, 24, Gravity.CENTER_VERTICAL));

        waitingCollabTextView = new TextView(mContext);
        waitingCollabTextView.setGravity(Gravity.LEFT);
        waitingCollabTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        waitingCollabTextView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));

        linearLayout.addView(waitingCollabTextView, LayoutHelper.createLinear(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f, Gravity.CENTER_VERTICAL, 0, 0, 0, 0));
        reviewCollabButton = new TextView(mContext);
        reviewCollabButton.setTypeface(Theme.getRubinoTypeFaceRegular());
        reviewCollabButton.setTextColor(Color.WHITE);
        reviewCollabButton.setGravity(Gravity.CENTER);
        reviewCollabButton.setPadding(
                AndroidUtilities.dp(16),
                AndroidUtilities.dp(6),
                AndroidUtilities.dp(16),
                AndroidUtilities.dp(6)
        );
        reviewCollabButton.setText(LocaleController.getString("Review", R.string.Review));
        Drawable drawable = Theme.createRoundRectDrawable(
                AndroidUtilities.dp(8),
                Theme.getColor(Theme.key_rubinoBlueBackground)
        );
        reviewCollabButton.setBackground(drawable);
        reviewCollabButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCollabInviteDialog();
            }
        });
        linearLayout.addView(reviewCollabButton, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 0, 0, 0, 0));

        View line = new View(mContext);
        line.setBackgroundColor(Theme.getColor(Theme.key_rubinoGrayColor));
        line.setAlpha(0.1f);

        waitingCollabsFrame.addView(linearLayout, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        waitingCollabsFrame.addView(line, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM, 0, 0, 0, 0));
    }

    /**
     * The one-element array lets the button listeners and doCollabAction reach the alert, which is
     * assigned only after the item list exists, and lets doCollabAction clear it to null after
     * dismissing.
     */
    private void showCollabInviteDialog() {
        final RubinoBottomUpAlert[] alert = new RubinoBottomUpAlert[1];

        ArrayList<Rubino.AlertItem> items = new ArrayList<>();
        // The header reuses whatever text setCollabs last put in waitingCollabTextView, so this
        // dialog depends on setCollabs having run for the current post.
        items.add(new Rubino.AlertBoldItem(waitingCollabTextView.getText().toString()));

        Drawable personDrawable1 = ContextCompat.getDrawable(mContext, R.drawable.ic_collab);
        Drawable personDrawable2 = ContextCompat.getDrawable(mContext, R.drawable.ic_rubino_post_audeince);
        Drawable personDrawable3 = ContextCompat.getDrawable(mContext, R.drawable.ic_everybody);

        // Each icon is tinted only if it loaded; a null drawable is passed on as is.
        if (personDrawable1 != null) {
            personDrawable1.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_ATOP));
        }
        if (personDrawable2 != null) {
            personDrawable2.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_ATOP));
        }
        if (personDrawable3 != null) {
            personDrawable3.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_ATOP));
        }
        items.add(new Rubino.AlertTextValueIconItem(LocaleController.getString("dialogCollabTitle1", R.string.dialogCollabTitle1), LocaleController.getString("dialogCollabDescription1", R.string.dialogCollabDescription1), personDrawable1, false));
        items.add(new Rubino.AlertTextValueIconItem(LocaleController.getString("dialogCollabTitle2", R.string.dialogCollabTitle2), LocaleController.getString(R.string.dialogCollabDescription2), personDrawable2, false));
        items.add(new Rubino.AlertTextValueIconItem(LocaleController.getString("dialogCollabTitle3", R.string.dialogCollabTitle3), LocaleController.getString("dialogCollabDescription3", R.string.dialogCollabDescription3), personDrawable3, true));

        // Accept and reject both require permission to add posts; without it, a toast is shown and
        // the dialog stays open.
        Rubino.AlertItem button = new Rubino.ButtonItem(LocaleController.getString("rubinoActionAccept", R.string.rubinoActionAccept), false);
        items.add(button);

        Rubino.AlertItem declineButton = new Rubino.ButtonItem(LocaleController.getString("rubinoActionReject", R.string.rubinoActionReject), Theme.getColor(Theme.key_windowBackgroundGray), false);
        items.add(declineButton);

        items.add(new Rubino.AlertTextViewItem("", false));


        // The listeners are attached after the dialog is created, but to the same ButtonItem
        // objects held in the list, so they are in place before the user can tap. This and the
        // showDialog call below assume the launch activity exists.
        alert[0] = RubinoBottomUpAlert.createRubinoDialogItems(ApplicationLoader.applicationActivity.getLastFragment(),
                LocaleController.getString("accept_collab_invite", R.string.accept_collab_invite), items);

        // Accept sends CollaborationAction.Accept through doCollabAction, which dismisses the
        // dialog on both success and error.
        button.onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getRubinoCore().hasPermissionAddPost())
                    doCollabAction(CollaborationAction.Accept, alert);
                else {
                    ToastiLikeSnack.showL(getContext(), LocaleController.getString("RubinoNoAccess", R.string.RubinoNoAccess));
                }
            }
        };

        declineButton.onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getRubinoCore().hasPermissionAddPost())
                    doCollabAction(CollaborationAction.Deny, alert);
                else {
                    ToastiLikeSnack.showL(getContext(), LocaleController.getString("RubinoNoAccess", R.string.RubinoNoAccess));
                }
            }
        };
        ApplicationLoader.applicationActivity.getLastFragment().showDialog(alert[0]);
    }

    /**
     * A postId that does not match the bound post is ignored, so a call that arrives after the
     * cell was rebound to a different post opens nothing. A post that disallows comments gets a
     * toast instead of the dialog.
     */
    public void showCommentDialog(String postId, String profileTryId) {
        if (postObject == null || postId == null || !postId.equals(postObject.getPost().getId()))
            return;
        if (!postObject.canShowComments()) {
            ToastiLikeSnack.showL(getContext(), LocaleController.getString("rubinoNoCommentAccess", R.string.rubinoNoCommentAccess));
            return;
        }

        // The dialog uses the account selected at call time, not the cell's captured
        // currentAccount.
        RubinoCommentDialog commentsAlertDialog = new RubinoCommentDialog(UserConfig.selectedAccount, getContext(), postObject, profileTryId);
        ApplicationLoader.applicationActivity.getLastFragment().showDialog(commentsAlertDialog);

        // The delegate hears about both ends of the dialog's life: onCommentDialogShow right after
        // showing, with the post and its profile id, and onCommentDismiss from the dismiss
        // listener.
        if (delegate != null) {
            delegate.onCommentDialogShow(postId, postObject.getProfileIDFromPost());
        }

        commentsAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (delegate != null) {
                    delegate.onCommentDismiss();
                }
            }
        });

    }



    /**
     * On success, the response post becomes the new bound postObject, the waiting strip is hidden
     * and only the collaborator header for the current mode is redrawn; likes, caption and other
     * sections keep their earlier values. Both success and error dismiss the alert and clear the
     * array slot.
     */
    public void doCollabAction(CollaborationAction action, RubinoBottomUpAlert[] alert) {
        LoadListener<PostCollaboratorActionOutput> listener = new LoadListener<PostCollaboratorActionOutput>() {
            @Override
            public void onDidLoad(PostCollaboratorActionOutput response) {
                waitingCollabsFrame.setVisibility(View.GONE);
                RubinoNewPostObject newPostObject = new RubinoNewPostObject();
                newPostObject.setPost(response.getPost(), currentAccount);
                postObject = newPostObject;
                if (showReelMode()) {
                    setCollabs(userImageViewReels, reelsCollaboratorsImageView, userTextViewReels);
                } else {
                    setCollabs(userImageView, collaboratorAvatarView, userTextView);
                }
                alert[0].dismiss();
                alert[0] = null;

            }

            @Override
            public void onError(Exception e) {
                alert[0].dismiss();
                alert[0] = null;

            }
        };
        // The action targets the bound post's id and the profile id stored on it; in
        // doCollabAction the alert is the only UI that reacts to an error.
        getRubinoCore().postCollaboratorAction(postObject.getProfileIDFromPost(), postObject.getPost().getId(), action, listener);
    }

    /**
     * The media column width comes from DimensionHelper's maximum post width, so the cell width
     * does not follow the RecyclerView parent.
     */
    public int getViewPagerWidth() {
        return DimensionHelper.getInstaPostMaxWidth(mContext);
    }

    /**
     * Sets the content width, and starts the slider as a square of that width; setPostObject later
     * replaces the height with the post's own pager height or the preview height.
     */
    public void onCreateViewHolder(ViewGroup parent) {
        int viewPagerWidth = getViewPagerWidth();
        linearLayout.getLayoutParams().width = viewPagerWidth;
        sliderFrameLayout.getLayoutParams().height = viewPagerWidth;

        commentCountLinearLayout.setOnClickListener(onCommentClick);
        userTextView.setOnClickListener(onUserClicked);
        userTextViewReels.setOnClickListener(onUserClicked);
        likeImageView.setOnClickListener(onLikeClickListener);
        bookmarkImageView.setOnClickListener(onBookmarkClickListener);
        userImageView.setOnClickListener(onUserClicked);
        userImageViewReels.setOnClickListener(onUserClicked);
        menuImageView.setOnClickListener(onMenuClickListener);
        menuImageViewReels.setOnClickListener(onMenuClickListener);
        captionTextView.setOnTouchListener(onBodyTouch);
        likeCountTextView.setOnClickListener(onLikeCountClicked);
        textViewFollow.setOnClickListener(onFollowUnfollowClick);
        textViewFollowReels.setOnClickListener(onFollowUnfollowClick);
        // The share preview is 34 by 34 inside previewContainer. A short tap and a held gesture
        // both start from the touch listener set below.
        previewContainer.addView(sharePreview, LayoutHelper.createFrame(34, 34));
        previewContainer.setOnClickListener(onDirectClicked);
        // Press and hold on the share button shows the recent chats; releasing over one sends
        // the post there, a short tap opens the share sheet.
        sharePreview.setDelegate(new RubinoSharePreview.Delegate() {
            // A plain tap from the preview does the same as tapping the container: it opens the
            // direct-share flow through onDirectClicked.
            @Override
            public void onClick() {
                onDirectClicked.onClick(previewContainer);
            }

            // Releasing over a chat in the preview sends the bound post to that dialog id
            // directly; nothing is sent if no post is bound.
            @Override
            public void onDialogSelected(long did) {
                if (postObject != null) {
                    getRubinoCore().sendPostMessage(did, postObject);
                }
            }
        });
        // Every touch on the container is passed to the preview with raw screen coordinates, and
        // processTouch's return value decides whether the container consumes the event.
        previewContainer.setOnTouchListener((view, event) -> sharePreview.processTouch((int) event.getRawX(), (int) event.getRawY(), event.getAction()));
        editCloseFriendLayoutPost.setOnClickListener(onEditCloseFriendClicked);
        editCloseFriendLayoutReels.setOnClickListener(onEditCloseFriendClicked);
    }


    /**
     * Rebuilt each time the menu opens. didReceivedNotification indexes this list by adapter
     * position, so it must stay in the same order as the rows of bottomSheetAlert.
     */
    ArrayList<Rubino.AlertItem> items = new ArrayList<>();
    /**
     * Non-null only while the options menu is showing: the dismiss listener sets it back to null,
     * and bookmark notifications are ignored while it is null.
     */
    private RubinoBottomUpAlert bottomSheetAlert = null;
    /**
     * Builds the options menu from the post's state and the account's permissions. Example:
     * someone else's post, with post-action permission, where the current profile is not a
     * collaborator, gives seven rows: the save/QR icon row, a divider, report, interested, not
     * interested, copy and share.
     */
    View.OnClickListener onMenuClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (postObject == null || postObject.getPost() == null)
                return;


            items.clear();

            // The icon and the action both follow the heart widget's current filled state: filled
            // means the tap unbookmarks, outline means it bookmarks. The menu stays open so the
            // bookmark notification can swap this icon.
            Rubino.AlertIconButtonItem saveQrItem = new Rubino.AlertIconButtonItem(LocaleController.getString("save", R.string.save), bookmarkImageView.isShowingFilledState ? R.drawable.rubino_save_filled_24 : R.drawable.rubino_save_outline_24, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (postObject == null || postObject.getPost() == null)
                        return;
                    getRubinoCore().onBookmarkPostClick(null, postObject, null, bookmarkImageView.isShowingFilledState ? PostActionEnum.Unbookmark : PostActionEnum.Bookmark);

                }
            });

            // shareOrCopyPost takes three flags: copy sets the first, the direct button sets the
            // second, this QR item sets the third, and plain share sets none.
            Rubino.AlertIconButtonItem qrItem = new Rubino.AlertIconButtonItem(LocaleController.getString("QrCode", R.string.QrCode), R.drawable.msg_qrcode, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (postObject == null || postObject.getPost() == null)
                        return;
                    if (bottomSheetAlert != null)
                        bottomSheetAlert.dismiss();
                    getRubinoCore().shareOrCopyPost(postObject, false, false, true);
                }
            });

            ArrayList<Rubino.AlertIconButtonItem> iconButtons = new ArrayList<>();
            iconButtons.add(saveQrItem);
            iconButtons.add(qrItem);
            items.add(new Rubino.AlertIconButtonsList(iconButtons));
            items.add(new Rubino.DividerItem());


            // Boosting needs both the post's can-boost flag and permission to add posts.
            if (postObject.getPost().getCan_boost() && getRubinoCore().hasPermissionAddPost()) {
                items.add(new Rubino.AlertTextIconItem(LocaleController.getString("rubinoBoostPost", R.string.rubinoBoostPost), R.drawable.ic_rubino_boost_post, Theme.getColor(Theme.key_rubinoBlueBackground), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bottomSheetAlert != null)
                            bottomSheetAlert.dismiss();
                        if (postObject == null)
                            return;
                        if (delegate != null)
                            delegate.onBoostPostClick(postObject);
                    }
                }));
            }

            // Own posts with edit/delete permission get delete and edit; posts by others with
            // post-action permission get report instead. Own posts without that permission get
            // neither.
            if (postObject.isMyPost() && getRubinoCore().hasPermissionEditOrDeletePost()) {
                items.add(new Rubino.AlertTextIconItem(LocaleController.getString("rubinoDeletePost", R.string.rubinoDeletePost), R.drawable.ic_rubino_trash_bin, Theme.getColor(Theme.key_color_red), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The confirmation is shown before the menu is dismissed; both are
                        // separate dialogs on the last fragment.
                        showDeletePostDialog();
                        if (bottomSheetAlert != null)
                            bottomSheetAlert.dismiss();
                    }
                }));
                items.add(new Rubino.AlertTextIconItem(LocaleController.getString("rubinoEditPost", R.string.rubinoEditPost), R.drawable.ic_rubino_edit_post, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getRubinoCore().onEditPostClick(ApplicationLoader.applicationActivity.getLastFragment(), NewPostCell.this.postObject);
                        if (bottomSheetAlert != null)
                            bottomSheetAlert.dismiss();
                    }
                }));


            } else if (!postObject.isMyPost() && getRubinoCore().hasPermissionPostAction()) {

                items.add(new Rubino.AlertTextIconItem(LocaleController.getString("rubinoReport", R.string.rubinoReport), R.drawable.rubino_report, Theme.getColor(Theme.key_color_red), new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Report opens its own sheet on top and leaves the options menu open.
                        RubinoBottomUpAlert rubinoBottomUpAlert = RubinoBottomUpAlert.createReportPost(postObject, currentAccount);
                        ApplicationLoader.applicationActivity.getLastFragment().showDialog(rubinoBottomUpAlert);
                    }
                }));
            }

            // Leaving a collaboration is offered only on another profile's post whose collaborator
            // id list contains the current profile id.
            if (!postObject.isMyPost() && postObject.getCollaboratorProfileIds() != null && postObject.getCollaboratorProfileIds().contains(getRubinoCore().getMyCurrentProfileId())) {
                items.add(new Rubino.AlertTextIconItem(LocaleController.getString("rubinoRemoveCollab", R.string.rubinoRemoveCollab), R.drawable.ic_collab, Theme.getColor(Theme.key_color_red), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRemoveFromCollabsDialog();
                        if (bottomSheetAlert != null)
                            bottomSheetAlert.dismiss();
                    }
                }));
            }

            // Interested and not interested send feedback with the post's track id, and the result
            // is shown as a toast by setPostFeedBack.
            if (!postObject.isMyPost() && getRubinoCore().hasPermissionPostAction()) {
                items.add(new Rubino.AlertTextIconItem(LocaleController.getString("rubino_interested", R.string.rubino_interested), R.drawable.ic_eye, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bottomSheetAlert != null)
                            bottomSheetAlert.dismiss();
                        setPostFeedBack(new SetPostFeedbackInput(postObject.getPost().getId(), postObject.getProfileIDFromPost(), PostFeedbackButtonsEnum.Interested, postObject.getPost().getTrack_id()));

                    }
                }));
                items.add(new Rubino.AlertTextIconItem(LocaleController.getString("rubino_not_interested", R.string.rubino_not_interested), R.drawable.ic_rubino_settings_hide_post_statistics, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bottomSheetAlert != null)
                            bottomSheetAlert.dismiss();
                        setPostFeedBack(new SetPostFeedbackInput(postObject.getPost().getId(), postObject.getProfileIDFromPost(), PostFeedbackButtonsEnum.NotInterested, postObject.getPost().getTrack_id()));

                    }
                }));
            }


            items.add(new Rubino.AlertTextIconItem(LocaleController.getString("rubinoCopyPost", R.string.rubinoCopyPost), R.drawable.rubino_link_copy, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getRubinoCore().shareOrCopyPost(postObject, true, false, false);
                }
            }));

            items.add(new Rubino.AlertTextIconItem(LocaleController.getString("rubinoShare", R.string.rubinoShare), R.drawable.rubino_share, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getRubinoCore().shareOrCopyPost(postObject, false, false, false);
                }
            }));

            // Without a launch activity the list is built but no menu is shown, and
            // bottomSheetAlert stays null.
            if (ApplicationLoader.applicationActivity != null) {
                bottomSheetAlert = RubinoBottomUpAlert.createRubinoDialogItems(ApplicationLoader.applicationActivity.getLastFragment(), null, items);
                bottomSheetAlert.setOnDismissListener((dialog) -> {
                    bottomSheetAlert = null;
                });
                ApplicationLoader.applicationActivity.getLastFragment().showDialog(bottomSheetAlert);
            }
        }
    };
    /**
     * Opens the creator's profile only when neither collaborator avatar is showing. With accepted
     * collaborators, the username text carries clickable spans handled by LinkMovementMethod, and
     * a tap on the avatar or name container does nothing here.
     */
    View.OnClickListener onUserClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (postObject == null)
                return;
            if (collaboratorAvatarView.getVisibility() != View.VISIBLE && reelsCollaboratorsImageView.getVisibility() != View.VISIBLE) {
                MainClickHandler rubinoHandler = new MainClickHandler();
                rubinoHandler.onRubinoProfileClick(postObject.getProfileTryFromMap(), postObject.getPost().getCreator().getTrack_id());
            }
        }
    };
    /**
     * Chooses Unlike or Like from the heart's current filled state and hands the request to
     * RubinoCore; this listener does not change the icon itself.
     */
    View.OnClickListener onLikeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (postObject == null || postObject.getPost() == null)
                return;
            getRubinoCore().onLikePostClick(null, postObject, likeImageView.isShowingFilledState ? PostActionEnum.Unlike : PostActionEnum.Like);

        }
    };
    View.OnClickListener onBookmarkClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (postObject == null || postObject.getPost() == null)
                return;
            getRubinoCore().onBookmarkPostClick(null, postObject, null, bookmarkImageView.isShowingFilledState ? PostActionEnum.Unbookmark : PostActionEnum.Bookmark);

        }
    };
    /**
     * Opens stories only when the creator has unseen stories. If the story ids are already cached,
     * it opens at once; otherwise the avatar shows a loading ring, the stories are fetched, the
     * ring is refreshed on each result, and after a 10 ms delay the story is opened. On error the
     * ring is refreshed and the story is opened only if a cache entry exists by then.
     */
    private final View.OnClickListener onStoryClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (postObject == null || postObject.getProfileTryFromMap() == null || StoryController.getInstance(currentAccount).getProfileStoriesStatus(postObject.getPost().getCreator().getId()) != StoryController.ProfileStoryStatusEnum.NotSeenStory) {
                return;
            }
            if (ApplicationLoader.applicationActivity == null)
                return;
            // Disposing the previous subscription keeps two quick taps from opening the story
            // twice.
            if (disposable != null) {
                disposable.dispose();
            }
            if (StoryController.getInstance(currentAccount).getInstantProfileStoryIdsWithLocal(postObject.getProfileTryFromMap().createOldProfile(), null, false) != null) {
                openStoryIfExist();
            } else {
                if (showReelMode()) {
                    userImageViewReels.setStatus(InsStoryAvatarView.Status.LOADING);
                } else {
                    userImageView.setStatus(InsStoryAvatarView.Status.LOADING);
                }
                // doOnNext runs on the main thread to update the ring; delay moves emission to a
                // computation thread, so the second observeOn brings onNext back to the main
                // thread before any fragment is presented.
                disposable = StoryController.getInstance(currentAccount).getProfileStoriesObservable(postObject.getProfileTryFromMap().createOldProfile())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(new Consumer<StoryController.ProfileStoryInfo>() {
                            @Override
                            public void accept(StoryController.ProfileStoryInfo profileStoryInfo) throws Exception {
                                setStoryStatus(showReelMode());
                            }
                        })
                        .delay(10, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<StoryController.ProfileStoryInfo>() {
                            @Override
                            public void onNext(StoryController.ProfileStoryInfo profileStoryInfo) {
                                openStoryIfExist();

                            }

                            @Override
                            public void onError(Throwable e) {
                                setStoryStatus(showReelMode());
                                openStoryIfExist();
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                // Adding it to the activity's composite ties its lifetime to the activity as well
                // as to the cell's own field.
                ApplicationLoader.applicationActivity.mainCompositeDisposable.add(disposable);


            }
        }
    };


    /**
     * Opens the likers sheet only when the statistics report at least one like; a null or zero
     * count makes the tap do nothing.
     */
    View.OnClickListener onLikeCountClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (postObject == null || postObject.getPost() == null )
                return;
            if (postObject.getPost().getPost_statistics() == null
                    || postObject.getPost().getPost_statistics().getLike_count() == null
                    || postObject.getPost().getPost_statistics().getLike_count() <= 0)
                return;

            RubinoProfilesBottomSheet profilesBottomSheet = new RubinoProfilesBottomSheet(getContext(), false, 0, postObject);
            if (ApplicationLoader.applicationActivity != null)
                ApplicationLoader.applicationActivity.getLastFragment().showDialog(profilesBottomSheet);
        }
    };
    /**
     * Delegates to showCommentDialog with the bound post's own id, so the post-id match there
     * always succeeds for taps on this cell.
     */
    final OnClickListener onCommentClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ApplicationLoader.applicationActivity == null)
                return;
            if (postObject == null || postObject.getPost() == null)
                return;
            showCommentDialog(postObject.getPost().getId(), postObject.getProfileIDFromPost());

        }
    };
    /**
     * Toggles following for the post's profile, passing both the post's and the profile's track
     * ids; the label is refreshed later through updateFollowView.
     */
    OnClickListener onFollowUnfollowClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (postObject == null || postObject.getPost() == null || postObject.getProfileTryFromMap() == null) {
                return;
            }
            getRubinoCore().doFollowUnfollowAction(postObject.getProfileTryFromMap(), postObject.getPost().getTrack_id(), postObject.getProfileTryFromMap().getTrack_id());
        }
    };

    /**
     * An inner class, so each row can read the cell's postObject and share onBodyTouch with the
     * caption. Text is 13sp and forced left-to-right on API 17 and above; the 24dp heart is laid
     * out with gravity 5, the value of Gravity.RIGHT.
     */
    public class CommentRowView extends LinearLayout {
        TextView textView;
        RGHAnimatedView commentLikeImageView;
        RubinoPostCommentObject commentObject;

        public CommentRowView(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            textView = new TextView(context);
            textView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setPadding(0, 0, 0, AndroidUtilities.dp(4));
            textView.setTypeface(Theme.getRubinoTypeFaceRegular());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setLinkTextColor(Theme.getColor(Theme.key_rubinoMentionColor));
            textView.setGravity(Gravity.LEFT);
            if (Build.VERSION.SDK_INT >= 17) {
                textView.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            textView.setOnTouchListener(onBodyTouch);
            addView(textView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 1f, Gravity.LEFT, 0, 0, 0, 0));

            commentLikeImageView = new RGHAnimatedView(context, R.drawable.new_rubino_tiny_heart_fill, R.drawable.new_rubino_tiny_heart_stroke, Color.parseColor("#FE3140"), Color.parseColor("#707477"));
            commentLikeImageView.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
            addView(commentLikeImageView, LayoutHelper.createLinear(24, 24, 5));
        }

        /**
         * The click listener reads CommentRowView.this.commentObject when tapped, so it acts on
         * the comment held by the row at that moment, together with the cell's current post id and
         * track id.
         */
        public void setComment(RubinoPostCommentObject commentObject) {
            this.commentObject = commentObject;
            textView.setText(commentObject.getNameAndTextWithHashtagSpan(commentObject.getContent()));
            setLikeIcon(false);

            commentLikeImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The like request runs on the launch activity's composite disposable, so this
                    // tap needs the activity to exist.
                    getRubinoCore().postCommentsAction(CommentRowView.this.commentObject, null, postObject.getPost().getId(), commentLikeImageView.isShowingFilledState ? CommentAction.Unlike : CommentAction.Like, postObject.getPost().getTrack_id(), null, ApplicationLoader.applicationActivity.mainCompositeDisposable);
                }
            });
        }

        /**
         * When the comment's status or liked flag is null, the icon keeps its previous state
         * instead of being reset.
         */
        public void setLikeIcon(boolean useAnimation) {
            if (commentObject.getComment_status() != null && commentObject.getComment_status().is_liked() != null) {
                commentLikeImageView.updateIcon(Boolean.TRUE.equals(commentObject.getComment_status().is_liked()), useAnimation);
            }
        }
    }


    /**
     * Changes only the label's text, never its visibility; with no profile in the map the label is
     * left untouched.
     */
    public void updateFollowTextView(TextView textView) {
        RubinoProfileObject profileTryFromMap = postObject.getProfileTryFromMap();
        if (profileTryFromMap != null) {
            if (profileTryFromMap.isFollowed()) {
                textView.setText(LocaleController.getString("following", R.string.following));
            } else {
                textView.setText(LocaleController.getString("follow", R.string.follow));
            }
        }
    }

    /**
     * In follow-only mode, the label is rewritten only for posts by others when follow text is
     * enabled, and only on textViewFollow if it is visible, else on the reels label. Otherwise the
     * whole username and follow row is rebuilt.
     */
    public void updateFollowView() {
        if (justChangeToFollowingState) {
            if (hasFollowingText && !postObject.isMyPost()) {
                if (textViewFollow.getVisibility() == View.VISIBLE) {
                    updateFollowTextView(textViewFollow);
                } else {
                    updateFollowTextView(textViewFollowReels);
                }
            }
        } else {
            setUserNameAndFollowView();
        }
    }

    /**
     * The top-likes row shows only when the post lists at least one top liker: avatars at size 26
     * with overlap 10, and a spannable label with clickable names.
     */
    private void setTopLikes() {
        if (postObject.getPost() == null)
            linearLayoutTopLikes.setVisibility(View.GONE);
        else {
            if (postObject.getPost().getTop_likes() != null && !postObject.getPost().getTop_likes().isEmpty()) {
                linearLayoutTopLikes.setVisibility(View.VISIBLE);
                topLikeAvatarView.setAvatars(postObject.getPost().getTop_likes(), 26, 10, 1.5f, R.drawable.rubino_profile_placeholder);
                textViewTopLikes.setText(postObject.getPostTopLikesSpannableString());
                textViewTopLikes.setMovementMethod(LinkMovementMethod.getInstance());

            } else {
                linearLayoutTopLikes.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Old rows are removed first so that rebinding a reused cell does not stack comments. If the
     * post is null, the container keeps its previous visibility but has no rows.
     */
    private void setTopComments() {
        linearLayoutTopComments.removeAllViews();
        if (postObject.getPost() != null) {
            if (postObject.getPost().getTop_comments() != null && !postObject.getPost().getTop_comments().isEmpty()) {
                linearLayoutTopComments.setVisibility(View.VISIBLE);
                for (int i = 0; i < postObject.getPost().getTop_comments().size(); i++) {
                    CommentRowView commentRowView = new CommentRowView(getContext());
                    commentRowView.setComment(postObject.getPost().getTop_comments().get(i));
                    linearLayoutTopComments.addView(commentRowView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                }

            } else {
                linearLayoutTopComments.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Preview chrome is applied before anything else so that showReelMode and the slider height
     * see the new isPreview. getPost() and getProfileTryFromMap() must be non-null here: the link
     * check and the avatar load read them without a guard.
     */
    public void setPostObject(RubinoNewPostObject postObject, int index, int classGuid, boolean isPreview) {
        this.isPreview = isPreview;
        setPreview((ViewGroup) getChildAt(0));
        this.postObject = postObject;
        ownerClassGuid = classGuid;
        currentIndex = index;
        sharePreview.reset();
        linkView.setVisibility(View.GONE);
        textViewLink.setText("");
        boostView.setVisibility(View.GONE);
        // Link and boost views are hidden above and shown again only when the post qualifies, so a
        // reused cell never keeps the previous post's link or boost bar.
        if (Boolean.TRUE.equals(postObject.getPost().getHas_post_link()) && postObject.getPost().getPost_link() != null) {
            linkView.setVisibility(View.VISIBLE);
            if (postObject.getPost().getPost_link().getTitle() != null)
                textViewLink.setText(postObject.getPost().getPost_link().getTitle());
        }
        if (Boolean.TRUE.equals(postObject.getPost().getCan_boost())) {
            boostView.setVisibility(View.VISIBLE);
            // The view count appears only inside the boost bar, and only when the post can build
            // its view-count text.
            if (postObject.getViewCountSpannableString() != null) {
                textViewViewCount.setVisibility(View.VISIBLE);
                imageViewViewCount.setVisibility(View.VISIBLE);
                textViewViewCount.setText(postObject.getViewCountSpannableString());
            } else {
                textViewViewCount.setVisibility(View.GONE);
                imageViewViewCount.setVisibility(View.GONE);
            }
        }
        // Exactly one header is visible: the reels header when showReelMode is true, the regular
        // header otherwise.
        headerFrame.setVisibility(showReelMode() ? View.GONE : View.VISIBLE);
        headerFrameLayoutReels.setVisibility(showReelMode() ? View.VISIBLE : View.GONE);
        editCloseFriendLayoutPost.setVisibility(View.GONE);
        editCloseFriendLayoutReels.setVisibility(View.GONE);

        if (postObject.getPost() != null) {
            if (showReelMode()) {
                // Only the badge in the active header can show, and only for posts limited to
                // close friends; getSettings() is assumed non-null.
                editCloseFriendLayoutReels.setVisibility(postObject.getPost().getSettings().getShow_only_close_friend() ? View.VISIBLE : View.GONE);
            } else {
                editCloseFriendLayoutPost.setVisibility(postObject.getPost().getSettings().getShow_only_close_friend() ? View.VISIBLE : View.GONE);
            }
        }
        setUserNameAndFollowView();
        frameLayoutProgress.setVisibility(View.INVISIBLE);
        setCaption();
        setCommentCount();
        // Preview cells cap the slider height with getPreviewPostHeight; feed cells use the post's
        // full pager height.
        sliderFrameLayout.getLayoutParams().height = isPreview ? getPreviewPostHeight(postObject) : postObject.getViewPagerHeight();

        if (showReelMode()) {
            // Loads a circular avatar into the active header, using the thumbnail URL when present
            // and the main avatar URL otherwise.
            GlideHelper.loadCircle(ApplicationLoader.applicationContext, userImageViewReels, postObject.getProfileTryFromMap().getThumbnail_avatar_url() != null ? postObject.getProfileTryFromMap().getThumbnail_avatar_url() : postObject.getProfileTryFromMap().getMain_avatar_url(), R.drawable.rubino_profile_placeholder);
        } else {
            GlideHelper.loadCircle(ApplicationLoader.applicationContext, userImageView, postObject.getProfileTryFromMap().getThumbnail_avatar_url() != null ? postObject.getProfileTryFromMap().getThumbnail_avatar_url() : postObject.getProfileTryFromMap().getMain_avatar_url(), R.drawable.rubino_profile_placeholder);
        }

        setLikeCount();
        setShareCount();
        setLikeIcon(false);
        setBookmarkIcon(false);
        setTime();
        setSlider();
        // The story ring is set before setCollabs because setCollabs may hide this same avatar in
        // favour of the collaborator pair.
        setStoryStatus(showReelMode());
        if (showReelMode()) {
            setCollabs(userImageViewReels, reelsCollaboratorsImageView, userTextViewReels);
        } else {
            setCollabs(userImageView, collaboratorAvatarView, userTextView);
        }
        setLocationOrSponsor();
        setTopLikes();
        setTopComments();

    }

    /**
     * Caps the preview height at the screen's longer side minus 300dp. Example: a 2400px longer
     * side at density 3 gives a cap of 2400 - 900 = 1500, so an 1800px pager becomes 1500 and a
     * 1200px pager stays 1200; a null post gives 0.
     */
    public static int getPreviewPostHeight(RubinoNewPostObject postObject) {
        if (postObject == null)
            return 0;
        return Math.min(postObject.getViewPagerHeight(), DimensionHelper.getScreenMaxDimension(ApplicationLoader.applicationActivity) - AndroidUtilities.dp(300));
    }

    /**
     * A linear scan of the top-comment rows; it returns null when the comment is not one of the
     * rows shown, and the notification for it is then ignored.
     */
    private CommentRowView findVisibleViewForCommentId(String commentId) {
        for (int i = 0; i < linearLayoutTopComments.getChildCount(); i++) {
            View view = linearLayoutTopComments.getChildAt(i);
            if (view instanceof CommentRowView) {
                CommentRowView commentCell = (CommentRowView) view;
                if (commentCell.commentObject!=null && commentCell.commentObject.getId()!=null && commentCell.commentObject.getId().equals(commentId)) {
                    return commentCell;
                }
            }
        }
        return null;
    }

    /**
     * True only for a bound reels post in a feed cell that is not forced into post layout: a
     * preview or forceShowReelInPostUi always gives the regular header.
     */
    public boolean showReelMode() {
        return postObject != null && postObject.isReels() && !isPreview && !forceShowReelInPostUi;
    }

    /**
     * For a comment-like change, args[0] is the comment id and args[1] the new liked state. The
     * model is updated first, so setLikeIcon reads the new value, and it animates only when the
     * shown heart differs.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.rubinoLikeCommentChanged) {
            String postCommentId = (String) args[0];
            boolean isLiked = (boolean) args[1];
            final CommentRowView visibleCommentCell = findVisibleViewForCommentId(postCommentId);
            if (visibleCommentCell != null) {
                if (visibleCommentCell.commentObject.getComment_status() != null) {
                    visibleCommentCell.commentObject.getComment_status().set_liked(isLiked);
                }
                if (isLiked != visibleCommentCell.commentLikeImageView.isShowingFilledState) {
                    visibleCommentCell.setLikeIcon(true);
                }
            }
        } else if (id == NotificationCenter.rubinoBookmarkPostChanged) {
            // Bookmark changes matter here only while the options menu is open; args[1] is the new
            // state and args[0] is not read.
            if (bottomSheetAlert == null)
                return;
            boolean bookmarked = (boolean) args[1];
            // Walks the adapter's rows and uses the same index in items, then swaps the save icon,
            // the first button of the icon row, and redraws only that row.
            for (int i = 0; i < bottomSheetAlert.listAdapter.getItemCount(); i++) {
                if (items.get(i) instanceof Rubino.AlertIconButtonsList) {
                    ((Rubino.AlertIconButtonsList) items.get(i)).buttonItems.get(0).iconId = bookmarked ? R.drawable.rubino_save_filled_24 : R.drawable.rubino_save_outline_24;
                    bottomSheetAlert.listAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Resets the strip's three views, then handles waiting and accepted collaborators separately.
     * Names of waiting collaborators are collected until the current profile is found: for [a, me,
     * b] the names are [a] and containMyProfile is true. The current profile gets the Review
     * button, the post owner sees the lock and the text, and anyone else sees an empty strip.
     */
    private void setCollabs(InsStoryAvatarView imageView, CollaboratorAvatarView collaboratorAvatarView, TextView userName) {
        reviewCollabButton.setVisibility(View.GONE);
        waitingCollabImageView.setVisibility(View.GONE);
        waitingCollabTextView.setVisibility(View.GONE);

        List<RubinoProfileObject> waitingCollaborators = postObject.getCollaborators(CollaboratorStatus.Waiting);
        if (waitingCollaborators != null && !waitingCollaborators.isEmpty()) {
            waitingCollabsFrame.setVisibility(View.VISIBLE);
            ArrayList<String> otherUserNames = new ArrayList<>();
            String currentProfileId = getRubinoCore().getMyCurrentProfileId();
            boolean containMyProfile = false;
            for (RubinoProfileObject profileObject : waitingCollaborators) {
                if (profileObject != null) {
                    if (!containMyProfile) {
                        containMyProfile = Objects.equals(profileObject.getId(), currentProfileId);
                    }
                    if (!containMyProfile) {
                        otherUserNames.add(profileObject.getUsernameLowerCase());
                    }
                }
            }
            // The waiting text starts with LocaleController's non-breaking space constant, and the
            // collaborator dialog later reuses it as its header.
            waitingCollabTextView.setText(LocaleController.persianNoneBreakSpace + postObject.createWaitingCollabText(otherUserNames, containMyProfile));
            if (containMyProfile) {
                reviewCollabButton.setVisibility(View.VISIBLE);
                waitingCollabTextView.setVisibility(View.VISIBLE);
                waitingCollabImageView.setVisibility(View.GONE);
            } else {
                if (postObject.isOwnerOfCollaborator()) {
                    reviewCollabButton.setVisibility(View.GONE);
                    waitingCollabTextView.setVisibility(View.VISIBLE);
                    waitingCollabImageView.setVisibility(View.VISIBLE);
                } else {
                    reviewCollabButton.setVisibility(View.GONE);
                    waitingCollabTextView.setVisibility(View.GONE);
                    waitingCollabImageView.setVisibility(View.GONE);
                }
            }
        } else {
            waitingCollabsFrame.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            collaboratorAvatarView.setVisibility(View.GONE);
        }

        // Any accepted collaborator replaces the single avatar with the paired avatar (creator
        // thumbnail, or none if empty, plus the first accepted collaborator's thumbnail) and
        // replaces the username with the collaborator spannable, whose spans take clicks through
        // LinkMovementMethod.
        List<RubinoProfileObject> acceptCollaborators = postObject.getCollaborators(CollaboratorStatus.Accepted);
        if (acceptCollaborators != null && !acceptCollaborators.isEmpty()) {
            List<String> otherUserNames = new ArrayList<>();
            for (RubinoProfileObject profileObject : acceptCollaborators) {
                if (profileObject != null) {
                    otherUserNames.add(profileObject.getUsernameLowerCase());
                }
            }

            if (acceptCollaborators.size() > 0) {
                imageView.setVisibility(View.GONE);
                collaboratorAvatarView.setVisibility(View.VISIBLE);
                if (postObject.getPost() != null && postObject.getPost().getCreator() != null && !TextUtils.isEmpty(postObject.getPost().getCreator().getThumbnail_avatar_url())) {
                    collaboratorAvatarView.setAvatars(postObject.getPost().getCreator().getThumbnail_avatar_url(), acceptCollaborators.get(0).getThumbnail_avatar_url());
                } else {
                    collaboratorAvatarView.setAvatars(null, acceptCollaborators.get(0).getThumbnail_avatar_url());
                }

                userName.setText(postObject.getCollabAcceptingSpannableString());
                userName.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                imageView.setVisibility(View.VISIBLE);
                collaboratorAvatarView.setVisibility(View.GONE);
            }
        } else {
            imageView.setVisibility(View.VISIBLE);
            collaboratorAvatarView.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the slides to the viewer together with the post, its index and the owner guid that the
     * viewer works with.
     */
    private void setSlider() {
        photoViewerCell.setPhotoSlideObject(postObject.getPhotoSlideObject(), postObject, currentIndex, ownerClassGuid);
    }

    /**
     * An empty string is shown when the post has no formatted date, so a reused cell never keeps
     * the previous post's time.
     */
    private void setTime() {
        textViewTime.setText(postObject.getPersianCreateDateString() != null ? postObject.getPersianCreateDateString() : "");
    }


    /**
     * Both icon setters read postObject, so they must run after it is bound; useAnimation false
     * snaps the icon without the transition.
     */
    public void setBookmarkIcon(boolean useAnimation) {
        bookmarkImageView.updateIcon(postObject.isBookmarked(), useAnimation);
    }

    public void setLikeIcon(boolean useAnimation) {
        likeImageView.updateIcon(postObject.isLiked(), useAnimation);
    }

    /**
     * Sets both the regular and the reels username, since only one header is visible. The follow
     * buttons follow three cases: for posts by others with follow text enabled, an unfollowed
     * profile shows "follow", a followed one shows "following" unless in follow-only mode; every
     * other case hides them. Example: follow-only mode with a followed profile hides the button.
     */
    public void setUserNameAndFollowView() {

        RubinoProfileObject profileTryFromMap = postObject.getProfileTryFromMap();
        if (profileTryFromMap != null) {
            boolean isFollowed = profileTryFromMap.isFollowed();

            // Builds the username spannable on demand before it is read below.
            profileTryFromMap.createUsernameSpanIfNeeded();

            if (hasFollowingText && !postObject.isMyPost() && !isFollowed) {
                textViewFollow.setText(LocaleController.getString("follow", R.string.follow));
                textViewFollow.setVisibility(VISIBLE);
                textViewFollowReels.setText(LocaleController.getString("follow", R.string.follow));
                textViewFollowReels.setVisibility(VISIBLE);
            } else if (hasFollowingText && !justChangeToFollowingState && !postObject.isMyPost() && isFollowed) {
                textViewFollow.setText(LocaleController.getString("following", R.string.following));
                textViewFollow.setVisibility(VISIBLE);
                textViewFollowReels.setText(LocaleController.getString("following", R.string.following));
                textViewFollowReels.setVisibility(VISIBLE);
            } else {
                textViewFollow.setVisibility(GONE);
                textViewFollowReels.setVisibility(GONE);
            }
            userTextViewReels.setText(profileTryFromMap.getUsernameSpannableString());
            userTextView.setText(profileTryFromMap.getUsernameSpannableString());
        } else {
            userTextViewReels.setText("");
            userTextView.setText("");
            textViewFollow.setText("");
            textViewFollowReels.setText("");
        }
    }


    /**
     * Hidden first, so a null post or an empty caption leaves it gone. The full caption is shown
     * when there is no short version or the user already expanded it; otherwise the short version
     * is shown.
     */
    private void setCaption() {
        captionTextView.setVisibility(View.GONE);
        if (postObject == null || postObject.getPost() == null)
            return;

        if (postObject.getPost().getCaption() != null && !postObject.getPost().getCaption().equals("")) {
            captionTextView.setVisibility(View.VISIBLE);
            captionTextView.setMovementMethod(LinkMovementMethod.getInstance());

            if (postObject.getShortCaption().isEmpty() || postObject.isMoreCaptionClicked()) {
                captionTextView.setText(postObject.getCaptionSpannableString() != null ? postObject.getCaptionSpannableString() : "");
            } else {
                captionTextView.setText(postObject.getShortCaptionSpannableString() != null ? postObject.getShortCaptionSpannableString() : "");
            }
        } else {
            captionTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The whole comment block hides when comments are not allowed. When they are allowed, the icon
     * always shows but the number only shows for a positive count.
     */
    public void setCommentCount() {
        if (!postObject.canShowComments()) {
            commentCountLinearLayout.setVisibility(View.GONE);
        } else {
            commentCountLinearLayout.setVisibility(View.VISIBLE);
            commentCountTextView.setVisibility(View.VISIBLE);
            commentImageView.setVisibility(View.VISIBLE);
            if (postObject.getPost() == null || postObject.getPost().getPost_statistics() == null || postObject.getPost().getPost_statistics().getComment_count() == null || postObject.getPost().getPost_statistics().getComment_count() <= 0)
                commentCountTextView.setVisibility(View.GONE);
            else
                commentCountTextView.setText(postObject.getCommentCountSpannableString() != null ? postObject.getCommentCountSpannableString() : "");
        }
    }

    /**
     * Own posts always may show the like count; other posts need canShowLikeCount. Either way the
     * count must be non-null and positive.
     */
    public void setLikeCount() {
        if (!postObject.isMyPost() && !postObject.canShowLikeCount()) {
            likeCountTextView.setVisibility(View.GONE);
        } else {
            Long likeCount = null;
            if (postObject.getPost() != null && postObject.getPost().getPost_statistics() != null) {
                likeCount = postObject.getPost().getPost_statistics().getLike_count();
            }
            if (likeCount != null && likeCount > 0) {
                likeCountTextView.setVisibility(View.VISIBLE);
                likeCountTextView.setText(postObject.getLikeCountSpannableString() != null ? postObject.getLikeCountSpannableString() : "");
            } else {
                likeCountTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The source text takes priority over the location title; only the active header's label is
     * shown, and a post with neither leaves both hidden.
     */
    public void setLocationOrSponsor() {
        textViewSponsorReels.setVisibility(View.GONE);
        textViewSponsor.setVisibility(GONE);
        if (postObject.getPost() != null && postObject.getPost().getSource_text() != null && !postObject.getPost().getSource_text().isEmpty()) {
            if (showReelMode()) {
                textViewSponsorReels.setVisibility(VISIBLE);
                textViewSponsorReels.setText(postObject.getPost().getSource_text());
            } else {
                textViewSponsor.setVisibility(VISIBLE);
                textViewSponsor.setText(postObject.getPost().getSource_text());
            }
        } else if (postObject.getPost() != null && postObject.getPost().getLocation() != null) {
            if (showReelMode()) {
                textViewSponsorReels.setVisibility(VISIBLE);
                textViewSponsorReels.setText(postObject.getPost().getLocation().getTitle());
            } else {
                textViewSponsor.setVisibility(VISIBLE);
                textViewSponsor.setText(postObject.getPost().getLocation().getTitle());
            }
        }
    }

    /**
     * The share icon is visible in every case; only the number depends on permission (or being the
     * owner) and a positive count.
     */
    public void setShareCount() {
        if (!postObject.canShowShareCountPost() && !postObject.isMyPost()) {
            shareImageView.setVisibility(VISIBLE);
            shareCountTextView.setVisibility(View.GONE);
        } else {
            shareImageView.setVisibility(VISIBLE);
            Integer shareCount = null;
            if (postObject.getPost() != null && postObject.getPost().getPost_statistics() != null) {
                shareCount = postObject.getPost().getPost_statistics().getShare_count();
            }
            if (shareCount != null && shareCount > 0) {
                shareCountTextView.setVisibility(View.VISIBLE);
                shareCountTextView.setText(postObject.getShareCountSpannableString() != null ? postObject.getShareCountSpannableString() : "");
            } else {
                shareCountTextView.setVisibility(View.GONE);
            }
        }
    }






    /**
     * One listener instance is shared by the caption and by every comment row, so startX and
     * startY hold the last press from any of them. The press handler returns true so that the
     * release arrives here. A release that moved less than the threshold on both axes is treated
     * as a tap and can expand or collapse the caption.
     */
    public View.OnTouchListener onBodyTouch = new View.OnTouchListener() {
        long startTime;
        float startX;
        float startY;


        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int action = event.getAction();
            MyLog.e("onTouch", "" + action);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        startTime = System.currentTimeMillis();
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (isAClick(startX, event.getX(), startY, event.getY())) {

                            // The cast assumes the view's text is a SpannableString, which holds
                            // for the caption and comment spannables set in this class.
                            SpannableString spannable = (SpannableString) textView.getText();

                            RubinoShowMoreSpan[] links = spannable.getSpans(0, spannable.length(), RubinoShowMoreSpan.class);

                            boolean showMoreClicked = false;

                            // A tap inside a "show more" span expands the caption
                            if (postObject.isMoreCaptionClicked() && postObject.getShortCaptionSpannableString() != null && !postObject.getShortCaptionSpannableString().toString().isEmpty()) {
                                for (RubinoShowMoreSpan span : links) {
                                    int start = spannable.getSpanStart(span);
                                    int end = spannable.getSpanEnd(span);

                                    Path path = new Path();
                                    textView.getLayout().getSelectionPath(start, end, path);

                                    RectF rect = new RectF();
                                    path.computeBounds(rect, false);

                                    if (rect.contains(event.getX(), event.getY())) {
                                        textView.setText(postObject.getCaptionSpannableString() != null ? postObject.getCaptionSpannableString() : "");
                                        showMoreClicked = true;
                                        postObject.setMoreCaptionClicked(showMoreClicked);
                                        break;
                                    }
                                }
                            }

                            // If no show-more span was hit and no username or hashtag span took
                            // the tap, the tap toggles the text. Example: a collapsed caption has
                            // show-more spans, so it expands; an expanded one has none, so it
                            // returns to the short form. Posts without a short caption break out
                            // and return false.
                            if (!showMoreClicked) {
                                boolean usernameOrHashtagClicked = Rubino.checkUserNameOrHashtagClick(textView, event.getX(), event.getY(), null);
                                if (!usernameOrHashtagClicked) {
                                    if (postObject.getShortCaptionSpannableString() == null || postObject.getShortCaptionSpannableString().toString().isEmpty()) {
                                        break;
                                    }
                                    if (links.length > 0) {
                                        textView.setText(postObject.getCaptionSpannableString() != null ? postObject.getCaptionSpannableString() : "");
                                        postObject.setMoreCaptionClicked(true);
                                        if (postObject != null)
                                            postObject.setMoreCaptionClicked(true);
                                    } else {
                                        textView.setText(postObject.getShortCaptionSpannableString());
                                        postObject.setMoreCaptionClicked(false);
                                        if (postObject != null)
                                            postObject.setMoreCaptionClicked(false);
                                    }

                                    // Returns false after toggling, so the tap is not consumed and
                                    // still reaches the view's own handling.
                                    return false;
                                }
                            }
                        }
                        break;
                }
            }
            return false;
        }

    };

    /**
     * True only when the slider has a player, a current slide, that slide is a video, and the
     * player reports playing; an image slide is never "playing".
     */
    public boolean isPlaying() {
        if (photoViewerCell == null)
            return false;
        if (photoViewerCell.getVideoPlayer() == null)
            return false;

        PhotoViewerObject currentObject = photoViewerCell.currentObject;
        if (currentObject == null)
            return false;

        if (!currentObject.isVideo)
            return false;

        return photoViewerCell.getVideoPlayer().isPlaying();
    }

    /**
     * Example: at density 2 the threshold is 4px, so a release moved by (3, 1) px counts as a tap
     * and one moved by (4, 0) does not.
     */
    private boolean isAClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);
        return differenceX < CLICK_ACTION_THRESHOLD && differenceY < CLICK_ACTION_THRESHOLD;
    }

    /**
     * 2dp, converted to pixels when the cell is created.
     */
    int CLICK_ACTION_THRESHOLD = AndroidUtilities.dp(2);


    /**
     * Asks for confirmation, then sends the delete request for the bound post. Both result
     * callbacks are empty, so this cell shows nothing for success or failure.
     */
    private void showDeletePostDialog() {
        RubinoController.showRubinoCenterDialog(true, SpanHelper.makeWithColorAndRelativeSize(LocaleController.getString("rubinoDeletePostQuestion", R.string.rubinoDeletePostQuestion), Theme.getColor(Theme.key_rubinoBlackColor), 1.5f), LocaleController.getString("rubinoDeletePost", R.string.rubinoDeletePost), new OnClickListener() {
            @Override
            public void onClick(View v) {
                getRubinoCore().deletePost(null, postObject.getPost().getId(), new LoadListener<Integer>() {
                    @Override
                    public void onDidLoad(Integer response) {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

            }
        });
    }

    /**
     * After confirmation, it removes the current profile from the post's collaborators. On success
     * it posts rubinoPostDeleted with the post id and its profile id (empty string when null), so
     * observers of that notification treat it like a deleted post.
     */
    private void showRemoveFromCollabsDialog() {
        RubinoController.showRubinoCenterDialog(true, SpanHelper.makeWithColorAndRelativeSize(LocaleController.getString("rubinoRemoveCollab", R.string.rubinoRemoveCollab), Theme.getColor(Theme.key_rubinoBlackColor), 1.5f), LocaleController.getString("confirm", R.string.confirm), new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadListener<PostCollaboratorActionOutput> listener = new LoadListener<PostCollaboratorActionOutput>() {
                    @Override
                    public void onDidLoad(PostCollaboratorActionOutput response) {
                        NotificationCenter.getInstance(currentAccount).postNotificationNameOnUIThread(NotificationCenter.rubinoPostDeleted, postObject.getPost().getId(), postObject.getProfileIDFromPost() != null ? postObject.getProfileIDFromPost() : "");
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                };
                getRubinoCore().postCollaboratorAction(postObject.getProfileIDFromPost(), postObject.getPost().getId(), CollaborationAction.Remove, listener);
            }
        });
    }


    /**
     * Does nothing unless story info for the profile is cached. The animation origin is the center
     * of the active avatar, offset by the cell's position and the action bar height. The current
     * user's own profile opens the seen-list screen; any other profile opens a story viewer with a
     * single-profile list starting at index 0.
     */
    private void openStoryIfExist() {
        StoryController.ProfileStoryInfo profileStoryInfo = StoryController.getInstance(currentAccount).getInstantProfileStoryIdsWithLocal(postObject.getProfileTryFromMap().createOldProfile(), null, false);
        if (profileStoryInfo == null)
            return;

        View selectedView = showReelMode() ? userImageViewReels : userImageView;
        float fragmentPresentOriginX = selectedView.getX() + selectedView.getMeasuredWidth() / 2f + NewPostCell.this.getX();
        float fragmentPresentOriginY = selectedView.getY() + selectedView.getMeasuredHeight() / 2f + NewPostCell.this.getY() + ActionBar.getCurrentActionBarHeight();
        if (postObject.getProfileTryFromMap().getId().equals(getRubinoCore().getMyCurrentProfileId())) {
            StorySeenFragment storySeenFragment = new StorySeenFragment(true);
            storySeenFragment.fragmentPresentOriginX = fragmentPresentOriginX;
            storySeenFragment.fragmentPresentOriginY = fragmentPresentOriginY;
            ApplicationLoader.applicationActivity.presentFragment(storySeenFragment);
        } else {
            ArrayList<StoryListOfAProfileObject> storyListOfAProfileObjectArrayList = new ArrayList<>();
            StoryListOfAProfileObject storyListOfAProfileObject = new StoryListOfAProfileObject(currentAccount);
            storyListOfAProfileObject.profileObject = postObject.getProfileTryFromMap().createOldProfile();
            storyListOfAProfileObject.info = profileStoryInfo;
            storyListOfAProfileObjectArrayList.add(storyListOfAProfileObject);

            StoryFragment storyFragment = new StoryFragment(storyListOfAProfileObjectArrayList, 0);
            storyFragment.fragmentPresentOriginX = fragmentPresentOriginX;
            storyFragment.fragmentPresentOriginY = fragmentPresentOriginY;
            ApplicationLoader.applicationActivity.presentFragment(storyFragment);
        }

    }


    /**
     * Besides drawing the ring, this swaps the avatar's click handler: unseen stories open the
     * story viewer, while seen, none, unknown or a missing status open the profile. A status
     * outside these cases leaves the avatar unchanged.
     */
    public void setStoryStatus(boolean showReelMode) {
        InsStoryAvatarView imageView = showReelMode ? userImageViewReels : userImageView;
        if (postObject == null || postObject.getProfileTryFromMap() == null) {
            imageView.setStatus(InsStoryAvatarView.Status.NONE);
            imageView.setOnClickListener(onUserClicked);
            return;
        }
        StoryController.ProfileStoryStatusEnum profileStoriesStatus = StoryController.getInstance(currentAccount).getProfileStoriesStatus(postObject.getProfileTryFromMap().getId());
        if (profileStoriesStatus == null || profileStoriesStatus == StoryController.ProfileStoryStatusEnum.NoStory || profileStoriesStatus == StoryController.ProfileStoryStatusEnum.Unknown || profileStoriesStatus == StoryController.ProfileStoryStatusEnum.SeenStory) {
            imageView.setStatus(InsStoryAvatarView.Status.NONE);
            imageView.setOnClickListener(onUserClicked);
        } else if (profileStoriesStatus == StoryController.ProfileStoryStatusEnum.NotSeenStory) {
            imageView.setStatus(InsStoryAvatarView.Status.UNCLICKED);
            imageView.setOnClickListener(onStoryClicked);
        }
    }


    /**
     * Builds a centered dialog: avatars, title and divider, then for posts by others a row with
     * middleText in topTextColor that calls updateListener, then updateText calling
     * removeListener, then removeText calling cancelListener. Every row dismisses the dialog
     * before calling its listener. The width is min(300dp, 73.3% of screen width); at 1080px and
     * density 3 that is min(900, 792) = 792.
     */
    public void showCloseFriendCenterDialog(RubinoNewPostObject postObject, SpannableString title, String middleText, String updateText, String removeText, @ColorInt int topTextColor, @ColorInt int middleTextColor, @ColorInt int bottomTextColor, @Nullable View.OnClickListener updateListener, @Nullable View.OnClickListener removeListener, @Nullable View.OnClickListener cancelListener) {

        final LaunchActivity activity = ApplicationLoader.applicationActivity;
        if (activity == null)
            return;
        final UILinearLayout uiLinearLayout = new UILinearLayout();
        uiLinearLayout.createView(activity);

        View linearLayout = uiLinearLayout.view;

        final JustLinearLayoutDialog closeFriendDialog = new JustLinearLayoutDialog(activity, linearLayout);

        uiLinearLayout.linearLayout.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
        uiLinearLayout.linearLayout.removeAllViews();
        uiLinearLayout.linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        uiLinearLayout.linearLayout.getLayoutParams().width = (int) Math.min(AndroidUtilities.dp(300), DimensionHelper.getScreenWidth(activity) * 0.73333335f);

        ArrayList<RubinoProfileObject> profiles = new ArrayList<>();
        TopLikesAvatarView topLikesAvatarView = new TopLikesAvatarView(getContext());
        // The parameter's isMyPost picks the avatars, but the creator is read from the bound
        // field. Own posts show an empty profile plus the creator; others show one empty profile.
        // The icon resource given to setAvatars is used as the placeholder.
        if (postObject.isMyPost()) {
            profiles.add(new RubinoProfileObject());
            profiles.add(NewPostCell.this.postObject.getPost().getCreator());
        } else {
            profiles.add(new RubinoProfileObject());
        }
        topLikesAvatarView.setAvatars(profiles, 60, 26, 5f, R.drawable.ic_close_friend);
        uiLinearLayout.linearLayout.addView(topLikesAvatarView, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 32, 0, 0));

        TextView topTextView = new TextView(activity);
        topTextView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        topTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        topTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        topTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        topTextView.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16));
        topTextView.setText(title);
        uiLinearLayout.linearLayout.addView(topTextView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 24, 0, 0));


        uiLinearLayout.linearLayout.addView(createDivider(), LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0, 24, 0, 0));

        // This extra first row appears only for posts by other profiles; own posts get just the
        // two lower rows.
        if (!postObject.isMyPost()) {
            TextView bottomTextView = new TextView(activity);

            bottomTextView.setTextColor(topTextColor);
            bottomTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
            bottomTextView.setGravity(Gravity.CENTER);
            bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            bottomTextView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));

            bottomTextView.setText(LocaleController.persianNoneBreakSpace + middleText);

            bottomTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (closeFriendDialog != null)
                        closeFriendDialog.dismiss();
                    if (updateListener != null)
                        updateListener.onClick(view);
                }
            });

            uiLinearLayout.linearLayout.addView(bottomTextView);

            uiLinearLayout.linearLayout.addView(createDivider(), LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        // The local names do not match the order of the arguments: this row shows updateText and
        // runs removeListener.
        TextView middleTextView = new TextView(activity);
        middleTextView.setTextColor(middleTextColor);
        middleTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        middleTextView.setGravity(Gravity.CENTER);
        middleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        middleTextView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));

        middleTextView.setText(updateText);

        middleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeFriendDialog != null)
                    closeFriendDialog.dismiss();
                if (removeListener != null)
                    removeListener.onClick(view);
            }
        });


        uiLinearLayout.linearLayout.addView(middleTextView);

        uiLinearLayout.linearLayout.addView(createDivider(), LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // The last row shows removeText and runs cancelListener, which may be null; the dialog
        // still closes.
        TextView bottomTextView = new TextView(activity);
        bottomTextView.setTextColor(bottomTextColor);
        bottomTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        bottomTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bottomTextView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));

        bottomTextView.setText(removeText);

        bottomTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeFriendDialog != null)
                    closeFriendDialog.dismiss();
                if (cancelListener != null)
                    cancelListener.onClick(view);
            }
        });


        uiLinearLayout.linearLayout.addView(bottomTextView);

        closeFriendDialog.show();
    }

    /**
     * Opens the direct-share flow for the bound post through shareOrCopyPost with only the second
     * flag set.
     */
    View.OnClickListener onDirectClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (postObject == null)
                return;
            getRubinoCore().shareOrCopyPost(postObject, false, true, false);
        }
    };
    /**
     * Built in the constructor and reset on every bind, so a gesture left over from the previous
     * post cannot carry into the new one.
     */
    RubinoSharePreview sharePreview;

    /**
     * The thin 10%-opacity separator used between the rows of the close-friends dialog.
     */
    private View createDivider() {
        View divider = new View(mContext);
        divider.setBackgroundColor(Theme.getColor(Theme.key_dialogTextGray2));
        divider.setAlpha(0.1f);
        return divider;
    }


    /**
     * Explains that the post or reel is limited to close friends. Own posts get the first
     * description; others get the second, which includes the creator's username (empty when
     * missing). The dialog rows then either add the creator to close friends, open the
     * close-friends list, or just close with Done.
     */
    View.OnClickListener onEditCloseFriendClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String creatorUserName = "";
            if (postObject.getPost() != null && postObject.getPost().getCreator() != null) {
                creatorUserName = postObject.getPost().getCreator().getUsernameLowerCase();
            }

            // The word inserted into both descriptions follows showReelMode: the reels label in
            // the reels header, the post label otherwise.
            String message = postObject.isMyPost() ? LocaleController.formatString("close_friend_description1", R.string.close_friend_description1, showReelMode() ? LocaleController.getString("reels", R.string.reels) : LocaleController.getString("rubino_type_post", R.string.rubino_type_post)) :
                    LocaleController.formatString("close_friend_description2", R.string.close_friend_description2, creatorUserName, showReelMode() ? LocaleController.getString("reels", R.string.reels) : LocaleController.getString("rubino_type_post", R.string.rubino_type_post));


            String title = LocaleController.getString("close_friends_only", R.string.close_friends_only) + "\n\n" + message;

            SpannableString spannableString = new SpannableString(title);
            // The heading's own length marks where the bold span ends, so only the first line is
            // styled, at 1.3 times its size, and the blank line and message stay plain.
            int closeFriendsEndIndex = LocaleController.getString("close_friends_only", R.string.close_friends_only).length();
            spannableString = SpanHelper.makeBoldWithColorAndRelativeSize(spannableString, 0, closeFriendsEndIndex, Theme.getColor(Theme.key_rubinoBlackColor), 1.3f);


            // Argument mapping: middleText (others only) sets the creator as a close friend, the
            // edit label opens the list screen, and Done has no listener.
            showCloseFriendCenterDialog(postObject, spannableString, LocaleController.formatString(R.string.close_friend_description3, creatorUserName), LocaleController.getString("edit_close_friend_list", R.string.edit_close_friend_list), LocaleController.getString("Done", R.string.Done), Theme.getColor(Theme.key_dialogTextGray), Theme.getColor(Theme.key_rubinoBlackColor), Theme.getColor(Theme.key_rubinoBlackColor), view -> getRubinoCore().closeFriendAction(null, postObject.getPost().getCreator().getId(), SetUnsetAction.Set), view -> ApplicationLoader.applicationActivity.presentFragment(new RubinoCloseFriendsListActivity()), null);

        }
    };

    /**
     * Adds the post's pager height to the header's measured height; this measures the regular
     * header only, even for reels.
     */
    public int getEstimatedPreviewSize() {
        headerFrame.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return postObject.getViewPagerHeight() + headerFrame.getMeasuredHeight();
    }

    /**
     * Looked up on each call for the cell's captured account rather than stored.
     */
    private RubinoCore getRubinoCore() {
        return AccountInstance.getInstance(currentAccount).getRubinoCore();
    }

    /**
     * Feedback gets no retry: the outcome is shown once as a short toast, success or error.
     */
    private void setPostFeedBack(SetPostFeedbackInput setPostFeedbackInput) {
        getRubinoCore().setPostFeedback(setPostFeedbackInput, new LoadListener<SetPostFeedbackOutput>() {
            @Override
            public void onDidLoad(SetPostFeedbackOutput response) {
                ToastiLikeSnack.showS(getContext(), LocaleController.getString("rubinoFeedBackSent", R.string.rubinoFeedBackSent));
            }

            @Override
            public void onError(Exception e) {
                ToastiLikeSnack.showS(getContext(), LocaleController.getString("error_on_applying_changes", R.string.error_on_applying_changes));
            }
        });
    }

    /**
     * The callbacks this cell needs from its host: link taps, boost requests, and the opening and
     * closing of the comment dialog.
     */
    interface PostCellDelegate {
        void onLinkClick(RubinoNewPostObject postObject, Link link);

        void onBoostPostClick(RubinoNewPostObject postObject);

        void onCommentDialogShow(String postId, String profileTryId);

        void onCommentDismiss();
    }
}
