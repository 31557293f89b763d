/*
 * Shows one comment of a post as a list row and routes its taps. The constructor inflates the row
 * layout, styles its text views from the theme and attaches the reply, like, like-count and
 * body-touch handlers. setComment then binds a comment and its parent, and decides which pin,
 * hide, reply, like and top-liker views show, based on the signed-in profile and the post owner.
 * setComment must run before setLikeIcon or any handler acts, because they read the
 * currentComment, postId and trackId it stores. The click listeners set isClickConsumed; the body
 * touch listener clears it on each press and checks for a mention or hashtag tap only while it is
 * still clear.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import syviRel.ServiceLocator;

import androidx.appcompat.widget.AppCompatImageView;

import app.rbmain.a.R;

import ir.aaap.messengercore.utilites.Objects;
import ir.jallavan.rghapp.rubinoPostSlider.RGHAnimatedView;
import ir.jallavan.rubinonew.model.RubinoPostCommentObject;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.CommentAction;
import ir.velsavan.iptv.UIView.InsStoryAvatarView;
import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.helper.StoryController;
import ir.velsavan.iptv.model.Rubino;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.Theme;

public class NewCommentCell extends FrameLayout {
    public FrameLayout commentContainer;
    private Theme.ResourcesProvider resourcesProvider;
    public NewRubinoCommentListActivity mContext;
    /**
     * The account index is read once, when the cell is built, so every core, story and service
     * lookup in this cell uses that account even if the selected account changes later.
     */
    int currentAccount = UserConfig.selectedAccount;

    public RGHAnimatedView imageViewLike;
    public ImageView tinyAvatarImageView;
    public RGHAnimatedView tinyLikeImageView;
    public AppCompatImageView pinImageView;
    public InsStoryAvatarView commentAvatarImageView;
    public TextView userNameTextView, contentTextview, textViewTime, textViewLikeCount, textViewReply, textViewHide, textViewDot;
    /**
     * Avatar edge in pixels for top-level comments; replies use SMALL_SIZE_IMAGE, and both are
     * converted from dp once per cell.
     */
    private final int BIG_SIZE_IMAGE = AndroidUtilities.dp(38);
    private final int SMALL_SIZE_IMAGE = AndroidUtilities.dp(32);
    public FrameLayout internalCommentContainer;
    public boolean needDivider;
    public RubinoPostCommentObject currentComment;
    public RubinoPostCommentObject parentComment;
    public int type;
    /**
     * Shared by every cell; setComment copies its value into type, so a change here affects only
     * cells bound afterwards.
     */
    public static int commentType;
    public String postId;
    public String trackId;
    public View view;
    /**
     * While this is null, tapping reply does nothing.
     */
    public OnReplyClickListener onReplyClick;

    public NewCommentCell(NewRubinoCommentListActivity context, Theme.ResourcesProvider resourcesProvider) {
        super(context.getContext());
        this.resourcesProvider = resourcesProvider;
        this.mContext = context;
        // Without this, FrameLayout skips onDraw and the divider would never be painted.
        setWillNotDraw(false);
        // Inflating with a null root drops the layout root's own layout_ attributes, so addView
        // gives the row the FrameLayout's default params.
        view = LayoutInflater.from(getContext()).inflate(R.layout.rubino_new_comment_cell, null, false);
        addView(view);
        commentContainer = view.findViewById(R.id.commentContainer);
        internalCommentContainer = view.findViewById(R.id.internalCommentContainer);
        tinyAvatarImageView = view.findViewById(R.id.tinyAvatarImageView);
        tinyLikeImageView = view.findViewById(R.id.tinyLikeImageView);
        imageViewLike = view.findViewById(R.id.imageViewLike);
        pinImageView = view.findViewById(R.id.pinImageView);
        imageViewLike.setFilledAndrOutlineColor(Color.parseColor("#FE3140"), Color.parseColor("#707477"));
        commentAvatarImageView = view.findViewById(R.id.commentAvatarImageView);
        userNameTextView = view.findViewById(R.id.usernameTextView);
        contentTextview = view.findViewById(R.id.contentTextView);
        textViewTime = view.findViewById(R.id.textViewTime);
        textViewLikeCount = view.findViewById(R.id.textViewLike);
        textViewReply = view.findViewById(R.id.buttonReply);
        textViewHide = view.findViewById(R.id.buttonHide);
        textViewDot = view.findViewById(R.id.textViewDot);

        textViewReply.setText(LocaleController.getString(R.string.rubinoReply));
        textViewHide.setText(LocaleController.getString(R.string.rubinoHide));

        userNameTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        userNameTextView.setLinkTextColor(getThemedColor(Theme.key_rubinoMentionColor));
        userNameTextView.setTextColor(getThemedColor(Theme.key_rubinoBlackColor));


        contentTextview.setTypeface(Theme.getRubinoTypeFaceRegular());
        contentTextview.setLinkTextColor(getThemedColor(Theme.key_rubinoMentionColor));
        contentTextview.setTextColor(getThemedColor(Theme.key_rubinoBlackColor));


        textViewTime.setTypeface(Theme.getRubinoTypeFaceRegular());
        textViewTime.setTextColor(getThemedColor(Theme.key_rubinoGrayColor));

        textViewLikeCount.setTypeface(Theme.getRubinoTypeFaceBold());
        textViewLikeCount.setTextColor(getThemedColor(Theme.key_rubinoGrayColor));

        textViewReply.setTypeface(Theme.getRubinoTypeFaceBold());
        textViewReply.setTextColor(getThemedColor(Theme.key_rubinoGrayColor));
        // Instance field initializers run before the constructor body, so onReplyClickListener,
        // onBodyTouch and onLikeClickListener are already built when attached here.
        textViewReply.setOnClickListener(onReplyClickListener);

        textViewHide.setTypeface(Theme.getRubinoTypeFaceBold());
        textViewHide.setTextColor(getThemedColor(Theme.key_rubinoGrayColor));

        // The movement method makes spans in the content clickable; onBodyTouch runs before the
        // TextView's own touch handling, so a true return from it keeps the release away from the
        // movement method.
        contentTextview.setMovementMethod(LinkMovementMethod.getInstance());
        contentTextview.setOnTouchListener(onBodyTouch);
        imageViewLike.setOnClickListener(onLikeClickListener);
        // The comment's likers, in place of the comments sheet.
        textViewLikeCount.setOnClickListener(v -> {
            // postId and currentComment are read at tap time, so the likers list is for whichever
            // comment was bound last.
            ApplicationLoader.applicationActivity.getLastFragment().dismissCurrentDialog();
            ApplicationLoader.applicationActivity.presentFragment(new NewRubinoProfileListActivity(postId, currentComment));
        });

        // Every interactive child points back to this cell, so code holding one of these views can
        // reach the cell and its bound comment through getTag.
        view.setTag(this);
        commentContainer.setTag(this);
        contentTextview.setTag(this);
        commentAvatarImageView.setTag(this);
        userNameTextView.setTag(this);
        textViewHide.setTag(this);
        imageViewLike.setTag(this);
    }

    public void setOnReplyClick(OnReplyClickListener onReplyClick) {
        this.onReplyClick = onReplyClick;
    }

    public interface OnReplyClickListener {
        void onReplyClick(RubinoPostCommentObject parentComment, RubinoPostCommentObject comment, int viewHeight);
    }

    public InsStoryAvatarView getAvatarImageView() {
        return commentAvatarImageView;
    }

    /**
     * parentComment is used only by the reply handler, and needDivider only by onDraw; postOwnerId
     * decides the owner-only hide button and the author label.
     */
    public void setComment(String postId, String trackId, String postOwnerId, RubinoPostCommentObject parentComment, RubinoPostCommentObject currentComment, boolean needDivider) {
        this.needDivider = needDivider;
        this.type = NewCommentCell.commentType;
        this.postId = postId;
        this.trackId = trackId;
        this.currentComment = currentComment;
        this.parentComment = parentComment;
        // Both tiny views start hidden because a reused cell may still show them from its previous
        // comment; local comments never show them again.
        tinyAvatarImageView.setVisibility(GONE);
        tinyLikeImageView.setVisibility(GONE);
        String currentProfileId = AccountInstance.getInstance(currentAccount).getRubinoCore().getMyCurrentProfileId();
        // If either id is null the viewer is not treated as the owner, so the hide button stays
        // hidden.
        boolean isPostOwner = (currentProfileId != null && postOwnerId != null && Objects.equals(currentProfileId, postOwnerId));
        boolean isMyComment = (currentComment.getAuthor() != null && currentProfileId != null && currentProfileId.equals(currentComment.getAuthor().getId()));
        // Binding never animates the heart; if the comment's is_liked is null, the icon keeps
        // whatever state the cell had before.
        setLikeIcon(false);
        setLikeCountView();

        // With no comment_status at all, both the pin and the hide button are hidden.
        if (currentComment.getComment_status() != null) {
            if (Boolean.TRUE.equals(currentComment.getComment_status().is_pinned())) {
                pinImageView.setVisibility(VISIBLE);
            } else {
                pinImageView.setVisibility(GONE);
            }
            // Only the post owner may hide other users' comments
            if (isPostOwner) {
                // The owner's own comments never get the hide button.
                if (isMyComment) {
                    textViewHide.setVisibility(GONE);
                } else {
                    textViewHide.setVisibility(VISIBLE);
                }
            } else {
                textViewHide.setVisibility(GONE);
            }
            // The label switches to unhide for hidden comments even when the button itself is
            // gone, so a later visibility change shows the right word.
            if (Boolean.TRUE.equals(currentComment.getComment_status().is_hidden())) {
                textViewHide.setText(LocaleController.getString(R.string.rubinoUnhide));
            } else {
                textViewHide.setText(LocaleController.getString(R.string.rubinoHide));
            }
        } else {
            pinImageView.setVisibility(GONE);
            textViewHide.setVisibility(GONE);
        }

        // Replies are indented 50dp with the 32dp avatar; top-level comments sit 12dp in with the
        // 38dp avatar. The existing params objects are changed in place.
        if (currentComment.isReply()) {
            convertImageViewSizeTo(SMALL_SIZE_IMAGE);
            ((LayoutParams) internalCommentContainer.getLayoutParams()).leftMargin = AndroidUtilities.dp(50);
        } else {
            convertImageViewSizeTo(BIG_SIZE_IMAGE);
            ((LayoutParams) internalCommentContainer.getLayoutParams()).leftMargin = AndroidUtilities.dp(12);
        }

        if (currentComment.getAuthor() != null && currentComment.getAuthor().getThumbnail_avatar_url() != null) {
            // A deleted author shows the placeholder even when a thumbnail URL is present.
            if (currentComment.getAuthor().is_deleted() != null && Boolean.TRUE.equals(currentComment.getAuthor().is_deleted())) {
                commentAvatarImageView.setImageResource(R.drawable.rubino_profile_placeholder);
            } else {
                GlideHelper.loadCircle(getContext(), commentAvatarImageView, currentComment.getAuthor().getThumbnail_avatar_url(), R.drawable.rubino_profile_placeholder);
            }
        } else {
            // With no author or no thumbnail, a null URL is passed along with the placeholder.
            GlideHelper.loadCircle(getContext(), commentAvatarImageView, null, R.drawable.rubino_profile_placeholder);
        }

        if (currentComment.getContentSpannableString() != null) {
            contentTextview.setText(currentComment.getContentSpannableString());
        } else {
            // Cleared explicitly so a reused cell does not keep the previous comment's text.
            contentTextview.setText("");
        }

        if (currentComment.getAuthor() != null) {
            if (currentComment.getAuthor().is_deleted() != null && Boolean.TRUE.equals(currentComment.getAuthor().is_deleted())) {
                userNameTextView.setText(LocaleController.getString(R.string.HiddenName));
            } else {
                currentComment.getAuthor().createUsernameSpanIfNeeded();
                userNameTextView.setText(currentComment.getAuthor().getUsernameSpannableString());
            }
        } else
            userNameTextView.setText("");

        // A comment that has not been sent yet shows only the sending label in the time slot;
        // setLikeCountView has already hidden its count.
        if (this.currentComment.isLocal()) {
            textViewReply.setVisibility(GONE);
            imageViewLike.setVisibility(GONE);
            textViewDot.setVisibility(GONE);
            textViewTime.setVisibility(VISIBLE);
            textViewTime.setText(LocaleController.getString(R.string.rubinoSendingComment));
        } else {
            // Reply is offered only when the account may add comments and this comment is not
            // hidden.
            if (AccountInstance.getInstance(currentAccount).getRubinoCore().hasPermissionAddComment() && !this.currentComment.isHidden())
                textViewReply.setVisibility(VISIBLE);
            else
                textViewReply.setVisibility(GONE);
            imageViewLike.setVisibility(VISIBLE);
            setLikeIcon(false);
            textViewTime.setVisibility(VISIBLE);
            // For example, a comment by the post owner reads as its date, then " ∙ ", then the
            // author label; with no date only the separator and label remain.
            StringBuilder timeText = new StringBuilder(currentComment.getPersianDate() != null ? currentComment.getPersianDate() : "");
            if (postOwnerId != null && currentComment.getAuthor() != null && postOwnerId.equals(currentComment.getAuthor().getId())) {
                timeText.append(" ∙ ");
                timeText.append(LocaleController.getString(R.string.rubino_author));
            }
            // Show the post owner's avatar when they are the top liker of this comment
            if (this.currentComment.getTop_likes() != null && !this.currentComment.getTop_likes().isEmpty() && currentComment.getAuthor() != null && postOwnerId != null && this.currentComment.getTop_likes().get(0).getId().equals(postOwnerId)) {
                textViewDot.setVisibility(VISIBLE);
                tinyLikeImageView.setVisibility(VISIBLE);
                GlideHelper.loadCircle(getContext(), tinyAvatarImageView, this.currentComment.getTop_likes().get(0).getThumbnail_avatar_url(), R.drawable.rubino_profile_placeholder);
                tinyAvatarImageView.setVisibility(VISIBLE);
            } else {
                textViewDot.setVisibility(GONE);
                tinyLikeImageView.setVisibility(GONE);
                tinyAvatarImageView.setVisibility(GONE);
            }
            textViewTime.setText(timeText.toString());
        }

        setStoryStatus(currentComment.getAuthor(), commentAvatarImageView);
    }

    /**
     * A live profile always gets LIVE, whatever its story status. Otherwise a seen story, NoStory
     * and Unknown map to NONE and an unseen story maps to UNCLICKED. Any other status, or a null
     * profile, leaves the ring as it was, so a reused cell can keep its previous state.
     */
    public void setStoryStatus(RubinoProfileObject profile, InsStoryAvatarView storyAvatarImageView) {
        if (profile == null)
            return;
        StoryController.ProfileStoryStatusEnum profileStoriesStatus = StoryController.getInstance(currentAccount).getProfileStoriesStatus(profile.getId());
        boolean profileIsLive = StoryController.getInstance(currentAccount).profileHasLive(profile.getId());
        if (profileIsLive || (profileStoriesStatus == StoryController.ProfileStoryStatusEnum.SeenStory || profileStoriesStatus == StoryController.ProfileStoryStatusEnum.NotSeenStory)) {
            if (profileIsLive)
                storyAvatarImageView.setStatus(InsStoryAvatarView.Status.LIVE);
            else if (profileStoriesStatus == StoryController.ProfileStoryStatusEnum.SeenStory)
                storyAvatarImageView.setStatus(InsStoryAvatarView.Status.NONE);
            else
                storyAvatarImageView.setStatus(InsStoryAvatarView.Status.UNCLICKED);
        } else if (profileStoriesStatus == StoryController.ProfileStoryStatusEnum.NoStory || profileStoriesStatus == StoryController.ProfileStoryStatusEnum.Unknown) {
            storyAvatarImageView.setStatus(InsStoryAvatarView.Status.NONE);
        }
    }

    /**
     * Takes a size in pixels and sets width and height on the avatar's current params.
     */
    private void convertImageViewSizeTo(int sizeInt) {
        commentAvatarImageView.getLayoutParams().width = sizeInt;
        commentAvatarImageView.getLayoutParams().height = sizeInt;
    }

    /**
     * The count shows only for a sent comment whose like_count is above zero; a count of 0 or
     * null, a local comment or no bound comment hides it.
     */
    public void setLikeCountView() {
        if (currentComment == null) {
            textViewLikeCount.setVisibility(GONE);
        } else if (this.currentComment.isLocal())
            textViewLikeCount.setVisibility(GONE);
        else {
            if (this.currentComment.getComment_statistics() != null && this.currentComment.getComment_statistics().getLike_count() != null && this.currentComment.getComment_statistics().getLike_count() > 0) {
                textViewLikeCount.setVisibility(VISIBLE);
                textViewLikeCount.setText(this.currentComment.getComment_statistics().getLike_count().toString());
            } else
                textViewLikeCount.setVisibility(GONE);
        }
    }

    /**
     * A reply with a known parent passes that parent, so the reply targets the top-level thread;
     * otherwise the parent argument is null. The row height is passed as well.
     */
    View.OnClickListener onReplyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onReplyClick != null && currentComment != null) {
                isClickConsumed = true;
                if (currentComment.isReply() && parentComment != null) {
                    onReplyClick.onReplyClick(parentComment, currentComment, getHeight());
                } else {
                    onReplyClick.onReplyClick(null, currentComment, getHeight());
                }
            }
        }
    };
    boolean isClickConsumed = false;
    boolean isLongClick = false;
    /**
     * Records where the press began. On release, if the finger moved less than the threshold in
     * both axes, it asks Rubino.checkUserNameOrHashtagClick whether a mention or hashtag was hit,
     * and closes the comments screen if so.
     */
    View.OnTouchListener onBodyTouch = new View.OnTouchListener() {
        long startTime;
        float startX;
        float startY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v instanceof TextView) {
                TextView textView = (TextView) v;
                switch (event.getAction()) {
                    // A second finger going down also restarts the tracking, so the start point is
                    // the latest press.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        isClickConsumed = false;
                        isLongClick = false;
                        startX = event.getX();
                        startY = event.getY();
                        startTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // With dp(2) equal to 4 pixels, a drift of 3 pixels still counts as a tap,
                        // but 4 pixels does not, because the test is strictly less than.
                        if (isAClick(startX, event.getX(), startY, event.getY())) {
                            if (!isClickConsumed && !isLongClick) {
                                isClickConsumed = Rubino.checkUserNameOrHashtagClick(textView, event.getX(), event.getY(), null);
                            }
                            if (isClickConsumed) {
                                mContext.finishFragment();
                            }
                            // A tap that hits no mention or hashtag returns false, and the
                            // TextView's own handling, including the movement method, receives the
                            // release; drags fall through to the same false.
                            return isClickConsumed;
                        }
                }
            }
            return false;
        }
    };
    /**
     * Measured in pixels and applied separately to each axis by isAClick.
     */
    int CLICK_ACTION_THRESHOLD = AndroidUtilities.dp(2);

    private boolean isAClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);
        if (differenceX < CLICK_ACTION_THRESHOLD && differenceY < CLICK_ACTION_THRESHOLD) {
            return true;
        }
        return false;
    }

    /**
     * Sends Unlike when the heart currently shows filled and Like otherwise. The icon and count
     * are not changed here; they change only when setLikeIcon and setLikeCountView run again.
     */
    View.OnClickListener onLikeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentComment == null) return;
            isClickConsumed = true;
            ServiceLocator.getInstance(currentAccount).getRubinoCore().postCommentsAction(
                    currentComment,
                    null,
                    postId,
                    imageViewLike.isShowingFilledState ? CommentAction.Unlike : CommentAction.Like,
                    trackId,
                    null,
                    ApplicationLoader.applicationActivity.mainCompositeDisposable);

        }
    };

    /**
     * Requires a bound comment; when is_liked is null the icon is left untouched.
     */
    public void setLikeIcon(boolean animate) {
        if (currentComment.getComment_status() != null && currentComment.getComment_status().is_liked() != null)
            imageViewLike.updateIcon(Boolean.TRUE.equals(currentComment.getComment_status().is_liked()), animate);
    }

    /**
     * Toggles only the pin marker, without rebinding the whole row.
     */
    public void setPinIcon(boolean pinned) {
        if (pinned) {
            pinImageView.setVisibility(VISIBLE);
        } else {
            pinImageView.setVisibility(GONE);
        }
    }

    /**
     * Changes only the button label; whether the button is visible is still decided by setComment.
     */
    public void setHideUnhideText(boolean unhide) {
        if (unhide) {
            textViewHide.setText(LocaleController.getString(R.string.rubinoUnhide));
        } else {
            textViewHide.setText(LocaleController.getString(R.string.rubinoHide));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The line is drawn one pixel above the bottom edge, inset by the left and right padding.
        if (needDivider)
            canvas.drawLine(getPaddingLeft(), getHeight() - 1, getWidth() - getPaddingRight(), getHeight() - 1, Theme.getDividerPaint());
    }

    /**
     * Uses the supplied provider's palette when there is one, and the global theme color
     * otherwise.
     */
    public int getThemedColor(int key) {
        return resourcesProvider != null ? resourcesProvider.getColor(key) : Theme.getColor(key);
    }

}
