/*
 * Loads a post's comments page by page and lets the user add, reply to, hide, pin, delete or
 * report them. While the server reports more, the adapter ends the list with a loading row whose
 * binding calls getComments, which does nothing until stopLoading is cleared after opening. Each
 * comment object keeps its replies and row numbers, which the adapter walks to turn a list
 * position into a comment, a reply or a show or hide row. Callbacks change the local lists and
 * redraw the whole list, as do pin and like notifications.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Random;

import app.rbmain.a.R;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.RubinoPostCommentObject;
import ir.jallavan.rubinonew.model.api.AddPostCommentInput;
import ir.jallavan.rubinonew.model.api.AddPostCommentOutput;
import ir.jallavan.rubinonew.model.api.CommentAction;
import ir.jallavan.rubinonew.model.api.CommentType;
import ir.jallavan.rubinonew.model.api.GetPostCommentsOutput;
import ir.jallavan.rubinonew.model.api.PostCommentActionOutput;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * The comments of a post, paged from the server, each with its replies, and a field to add a
 * comment or a reply. The post owner can hide and unhide others' comments. A long press on a
 * comment shows it alone over the screen with its actions: pin (the post owner), delete (the post
 * owner or the author) and report (others). It runs as a screen or inside the comments sheet.
 */
public class NewRubinoCommentListActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Told when the long-press preview of a comment opens and when it is dismissed.
     */
    public interface CommentDialogDelegate {
        void onShowPreview();

        void onHidePreview();
    }

    /**
     * Source of the random number sent with each new comment.
     */
    private static final Random RANDOM = new Random();

    public RecyclerListViewEdited listView;
    public ListAdapter listAdapter;
    /**
     * While set, getComments sends nothing. It starts set so that the first page loads once the
     * screen (or the sheet) has finished opening.
     */
    public boolean stopLoading = true;

    private final RubinoNewPostObject post;
    private final String postId;
    private final String postProfileId;
    private final String trackId;
    private final boolean openKeyboard;
    /**
     * Main comments only, in server order with those sent from here put first; replies live in
     * each comment's own reply array.
     */
    private final ArrayList<RubinoPostCommentObject> comments = new ArrayList<>();
    /**
     * Start id for the next page, taken from each answer; null asks for the first page.
     */
    private String nextStartId;
    /**
     * Starts true so the loading row shows and triggers the first page; an error or a null answer
     * sets it false, which removes that row and ends paging.
     */
    private boolean hasContinue = true;
    /**
     * Set while a page is on its way, so repeated binding of the loading row sends one request.
     */
    private boolean loading;
    /**
     * Kept from createView for getContext when the fragment has no parent context of its own.
     */
    private Context context;
    private Theme.ResourcesProvider resourcesProvider;
    private CommentDialogDelegate commentDialogDelegate;
    private EditText editText;
    /**
     * The main comment a reply is attached to; null sends a main comment.
     */
    private RubinoPostCommentObject replyParent;

    /**
     * postProfileId is the id of the post's page; null takes it from the post. openKeyboard puts
     * the cursor in the comment field when the view is built.
     */
    public NewRubinoCommentListActivity(String postProfileId, RubinoNewPostObject post, boolean openKeyboard) {
        this.post = post;
        // Without an inner post there is no id, and getComments and sendComment then do nothing.
        this.postId = post.getPost() != null ? post.getPost().getId() : null;
        this.postProfileId = postProfileId != null ? postProfileId : post.getProfileIDFromPost();
        this.trackId = post.getPost() != null ? post.getPost().getTrack_id() : null;
        this.openKeyboard = openKeyboard;
        this.fragmentType = FragmentType.Rubino;
        this.fragmentName = "NewRubinoCommentListActivity";
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public void setResourceProvider(Theme.ResourcesProvider resourcesProvider) {
        this.resourcesProvider = resourcesProvider;
    }

    @Override
    public Theme.ResourcesProvider getResourceProvider() {
        return resourcesProvider;
    }

    /** The context the view was built with, also when no activity hosts this screen. */
    @Override
    public Context getContext() {
        Context parent = super.getContext();
        // Falls back to the context given to createView, which is null before the view is built.
        return parent != null ? parent : context;
    }

    public void setCommentDialogDelegate(CommentDialogDelegate delegate) {
        commentDialogDelegate = delegate;
    }

    @Override
    public boolean onFragmentCreate() {
        // The two names added here are removed in onFragmentDestroy and must be changed together.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoLikeCommentChanged);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoPinCommentChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoLikeCommentChanged);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoPinCommentChanged);
        super.onFragmentDestroy();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.rubinoLikeCommentChanged && listAdapter != null) {
            // Only redraws; the comment objects are not touched here.
            listAdapter.notifyDataSetChanged();
        } else if (id == NotificationCenter.rubinoPinCommentChanged) {
            // One comment of a post is pinned at a time.
            for (RubinoPostCommentObject comment : comments) {
                if (comment.getComment_status() != null) {
                    // args[0] is the comment id and args[1] whether it is now pinned. Pinning "b"
                    // among "a" and "b" sets a false and b true; unpinning "b" sets both false.
                    // Only the main comments in the list are checked, not replies.
                    comment.getComment_status().set_pinned(args[0].equals(comment.getId()) && Boolean.TRUE.equals(args[1]));
                }
            }
            notifyList();
        }
    }

    @Override
    public View createView(Context context) {
        this.context = context;
        // Skipped when no action bar was created for this fragment.
        if (actionBar != null) {
            actionBar.setTitle(LocaleController.getString(R.string.rubinoComments));
            actionBar.setActionBarMenuOnItemClick(new org.melriria.ui.ActionBar.ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == -1) {
                        finishFragment();
                    }
                }
            });
        }
        FrameLayout frameLayout = new FrameLayout(context);
        fragmentView = frameLayout;

        listView = new RecyclerListViewEdited(context);
        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // No item animator; every change here redraws the whole list with notifyDataSetChanged.
        listView.setItemAnimator(null);
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);

        // Without the permission there is no input row, editText stays null and the list fills the
        // whole height; with it the list leaves 52 dp at the bottom for the 52 dp input row.
        boolean canComment = getRubinoCore().hasPermissionAddComment();
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 0, 0, canComment ? 52 : 0));
        if (canComment) {
            frameLayout.addView(createInputView(context), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 52, Gravity.BOTTOM));
            if (openKeyboard) {
                editText.requestFocus();
            }
        }
        return fragmentView;
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        // The first page is asked for only once the opening animation has finished, and only the
        // first time, since stopLoading is cleared here.
        if (isOpen && stopLoading) {
            stopLoading = false;
            getComments();
        }
    }

    private View createInputView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));

        editText = new EditText(context);
        editText.setBackground(null);
        editText.setMaxLines(4);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setTypeface(Theme.getRubinoTypeFaceRegular());
        editText.setTextColor(getThemedColor(Theme.key_rubinoBlackColor));
        editText.setHintTextColor(getThemedColor(Theme.key_rubinoGrayColor));
        editText.setHint(LocaleController.getString(R.string.rubinoAddCommentHint));
        // Zero width with weight 1 lets the field take all the width the send button leaves.
        layout.addView(editText, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 12, 0, 8, 0));

        TextView sendButton = new TextView(context);
        sendButton.setText(LocaleController.getString(R.string.rubinoPostComment));
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        sendButton.setTypeface(Theme.getRubinoTypeFaceBold());
        sendButton.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlueText4));
        sendButton.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
        sendButton.setOnClickListener(v -> sendComment());
        layout.addView(sendButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        return layout;
    }

    /**
     * Loads the next page of comments, unless loading is stopped, a page is on its way or the
     * server said there are no more.
     */
    public void getComments() {
        // Besides the three flags, a post with no id never loads.
        if (stopLoading || loading || !hasContinue || postId == null) {
            return;
        }
        loading = true;
        // GetPostCommentsInput takes (post_profile_id, post_id) in that order, so the owner comes first.
        getRubinoCore().getPostComments(null, postProfileId, postId, nextStartId, null, new LoadListener<GetPostCommentsOutput>() {
            @Override
            public void onDidLoad(GetPostCommentsOutput output) {
                loading = false;
                if (output != null) {
                    if (output.getComments() != null) {
                        // Each page is appended after the comments already held.
                        comments.addAll(output.getComments());
                    }
                    nextStartId = output.getNext_start_id();
                    // Anything but an explicit true ends paging, including a missing flag.
                    hasContinue = Boolean.TRUE.equals(output.getHas_continue());
                } else {
                    hasContinue = false;
                }
                notifyList();
            }

            @Override
            public void onError(Exception e) {
                loading = false;
                // A failed page ends paging: the loading row goes away, so binding it cannot send
                // the failed request again and again.
                hasContinue = false;
                notifyList();
            }
        }, compositeDisposable);
    }

    /**
     * Loads the next replies of a comment after those it holds.
     */
    private void loadReplies(RubinoPostCommentObject comment) {
        // At most one replies request runs per comment at a time.
        if (comment.isReplyLoading()) {
            return;
        }
        comment.setReplyLoading(true);
        // RubinoCore hands its arguments on by position as post owner, post id, start id, last seen
        // id and parent id.
        getRubinoCore().getCommentReplies(null, postProfileId, postId, comment.getMaxIdReply(), null, comment.getId(), new LoadListener<GetPostCommentsOutput>() {
            @Override
            public void onDidLoad(GetPostCommentsOutput output) {
                comment.setReplyLoading(false);
                if (output != null && output.getComments() != null) {
                    for (RubinoPostCommentObject reply : output.getComments()) {
                        // A reply already held, such as one just sent from this screen and
                        // appended by sendComment, is skipped by id so it is not listed twice.
                        if (!containsComment(comment.getReplyArray(), reply.getId())) {
                            comment.getReplyArray().add(reply);
                        }
                    }
                }
                // A null answer clears the start id and ends replies for this comment.
                comment.setMaxIdReply(output != null ? output.getNext_start_id() : null);
                comment.setHasContinueReply(output != null && Boolean.TRUE.equals(output.getHas_continue()));
                // Recomputes the comment's rows so the adapter sees the new replies and the right
                // show-more row.
                comment.updateRows();
                notifyList();
            }

            @Override
            public void onError(Exception e) {
                // Only the flag is cleared, so tapping the row again retries.
                comment.setReplyLoading(false);
            }
        }, compositeDisposable);
    }

    private static boolean containsComment(ArrayList<RubinoPostCommentObject> list, String id) {
        for (RubinoPostCommentObject item : list) {
            // A null id never matches, so a reply without an id is always added.
            if (id != null && id.equals(item.getId())) {
                return true;
            }
        }
        return false;
    }

    private void sendComment() {
        String text = editText.getText().toString().trim();
        // Blank text or a post with no id sends nothing.
        if (text.isEmpty() || postId == null) {
            return;
        }
        // The reply target is copied before it is cleared below, so the answer is attached to the
        // comment chosen when sending even if another reply is started meanwhile.
        RubinoPostCommentObject parent = replyParent;
        AddPostCommentInput input = new AddPostCommentInput(null, postProfileId, postId, text,
                parent != null ? CommentType.Reply : CommentType.Main, parent != null ? parent.getId() : null, trackId, RANDOM.nextInt());
        // The field and the reply target are cleared at once, before the server answers.
        editText.setText("");
        replyParent = null;
        AndroidUtilities.hideKeyboard(editText);
        getRubinoCore().addPostComment(input, null, new LoadListener<AddPostCommentOutput>() {
            @Override
            public void onDidLoad(AddPostCommentOutput output) {
                RubinoPostCommentObject comment = output.getComment();
                if (comment == null) {
                    return;
                }
                // A reply goes under its parent and opens the parent's replies so it can be seen;
                // a main comment goes to the top of the list.
                if (parent != null) {
                    parent.getReplyArray().add(comment);
                    parent.setRepliesHidden(false);
                    parent.updateRows();
                } else {
                    comments.add(0, comment);
                }
                notifyList();
            }

            @Override
            public void onError(Exception e) {
                if (getContext() != null) {
                    ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.rubino_error));
                }
            }
        }, compositeDisposable);
    }

    private void hideOrUnhide(RubinoPostCommentObject comment) {
        // The action flips the current state: a hidden comment is unhidden, any other is hidden.
        CommentAction action = comment.isHidden() ? CommentAction.Unhide : CommentAction.Hide;
        // Arguments go by position as post id and track id.
        getRubinoCore().postCommentsAction(comment, null, postId, action, trackId, new LoadListener<PostCommentActionOutput>() {
            @Override
            public void onDidLoad(PostCommentActionOutput output) {
                if (output != null && output.getComment() != null && output.getComment().getComment_status() != null) {
                    // The state shown comes from the server's copy of the comment; if none came
                    // back, the list is only redrawn.
                    comment.setComment_status(output.getComment().getComment_status());
                }
                notifyList();
            }

            @Override
            public void onError(Exception e) {
                if (getContext() != null) {
                    ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.rubino_error));
                }
            }
        }, compositeDisposable);
    }

    /** Pins or unpins a main comment (the post's owner), or removes a comment (its owner or author). */
    private void commentAction(RubinoPostCommentObject parent, RubinoPostCommentObject comment, CommentAction action) {
        getRubinoCore().postCommentsAction(comment, null, postId, action, trackId, new LoadListener<PostCommentActionOutput>() {
            @Override
            public void onDidLoad(PostCommentActionOutput output) {
                // Only a removal changes the list here; pin and unpin leave it as it is.
                if (action == CommentAction.Remove) {
                    removeComment(parent, comment);
                }
            }

            @Override
            public void onError(Exception e) {
                if (getContext() != null) {
                    ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.rubino_error));
                }
            }
        }, compositeDisposable);
    }

    private void removeComment(RubinoPostCommentObject parent, RubinoPostCommentObject comment) {
        // A reply is dropped from its parent's array, a main comment from the list.
        if (parent != null) {
            parent.deleteReply(comment);
        } else {
            comments.remove(comment);
        }
        notifyList();
    }

    private void notifyList() {
        // Guards calls made before createView has built the adapter.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows one comment alone over the screen until it is tapped or closed.
     */
    private void showPreview(RubinoPostCommentObject parent, RubinoPostCommentObject comment) {
        // No context means no view yet and nothing to show the preview on.
        if (getContext() == null) {
            return;
        }
        if (commentDialogDelegate != null) {
            commentDialogDelegate.onShowPreview();
        }
        PreviewDialog dialog = new PreviewDialog(getContext(), parent, comment);
        dialog.setOnDismissListener(d -> {
            if (commentDialogDelegate != null) {
                commentDialogDelegate.onHidePreview();
            }
        });
        dialog.show();
    }

    private class PreviewDialog extends Dialog {

        PreviewDialog(Context context, RubinoPostCommentObject parent, RubinoPostCommentObject comment) {
            super(context);
            FrameLayout container = new FrameLayout(context);
            // Tapping the space around the comment closes the preview.
            container.setOnClickListener(v -> dismiss());
            NewCommentCell cell = new NewCommentCell(NewRubinoCommentListActivity.this, resourcesProvider);
            // The preview is a new NewCommentCell bound to the same comment and parent.
            cell.setComment(postId, trackId, postProfileId, parent, comment, false);
            cell.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), getThemedColor(Theme.key_windowBackgroundWhite)));
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(cell, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            LinearLayout actions = new LinearLayout(context);
            actions.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), getThemedColor(Theme.key_windowBackgroundWhite)));
            column.addView(actions, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0));
            String me = getRubinoCore().getMyCurrentProfileId();
            // Rights come from comparing the user's current profile id with the post's page id and
            // with the comment author's id; with no profile id the user is neither owner nor
            // author.
            boolean postOwner = me != null && me.equals(postProfileId);
            boolean author = me != null && comment.getAuthor() != null && me.equals(comment.getAuthor().getId());
            // Pinning is offered only to the post owner, and only for a main comment.
            if (postOwner && parent == null) {
                boolean pinned = comment.getComment_status() != null && Boolean.TRUE.equals(comment.getComment_status().is_pinned());
                addAction(this, actions, pinned ? R.string.rubinoUnpinComment : R.string.rubinoPinComment, () -> commentAction(null, comment, pinned ? CommentAction.Unpin : CommentAction.Pin));
            }
            // The post owner may delete any comment, an author only their own.
            if (postOwner || author) {
                addAction(this, actions, R.string.rubinoDeletePost, () -> commentAction(parent, comment, CommentAction.Remove));
            }
            // Report is offered on anyone else's comment, to the post owner too; the report alert
            // is given a callback that removes the comment from this list.
            if (!author) {
                addAction(this, actions, R.string.rubinoReport, () -> ApplicationLoader.applicationActivity.getLastFragment().showDialog(RubinoBottomUpAlert.createReportComment(comment, postProfileId, currentAccount, () -> removeComment(parent, comment))));
            }
            container.addView(column, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 16, 0, 16, 0));
            setContentView(container);
            Window window = getWindow();
            if (window != null) {
                // A clear, full-screen window lets the comment sit centred over the screen instead
                // of inside a framed dialog.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    private void addAction(Dialog dialog, LinearLayout actions, int textId, Runnable action) {
        TextView textView = new TextView(actions.getContext());
        textView.setText(LocaleController.getString(textId));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getThemedColor(Theme.key_rubinoBlackColor));
        textView.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        textView.setOnClickListener(v -> {
            // The preview closes before the action runs, so the action's own dialogs or error
            // messages show without it.
            dialog.dismiss();
            action.run();
        });
        // Zero width with weight 1 splits the row evenly: three actions each take a third.
        actions.addView(textView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
    }

    /**
     * Rows: each comment, then its replies, then a row to show or load more replies and a row to
     * hide them (as the comment's own row numbers say), and a loading row while more pages wait.
     */
    public class ListAdapter extends RecyclerListViewEdited.SelectionAdapter {

        private static final int TYPE_COMMENT = 0;
        private static final int TYPE_MORE_REPLIES = 1;
        private static final int TYPE_HIDE_REPLIES = 2;
        private static final int TYPE_LOADING = 3;

        @Override
        public int getItemCount() {
            // Example: comments with 1 and 4 rows while more pages wait give 1 + 4 + 1 = 6 rows.
            int count = 0;
            for (RubinoPostCommentObject comment : comments) {
                count += comment.getItemCount();
            }
            return count + (hasContinue ? 1 : 0);
        }

        /** The comment whose rows hold the position, and the row inside it; null past them. */
        private Object[] find(int position) {
            // Walks the comments, subtracting each one's row count until the position falls inside
            // one. With row counts 3 and 1, position 3 gives the second comment, row 0; position 4
            // is past both and returns null, the loading row.
            for (RubinoPostCommentObject comment : comments) {
                if (position < comment.getItemCount()) {
                    return new Object[]{comment, position};
                }
                position -= comment.getItemCount();
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            Object[] found = find(position);
            if (found == null) {
                return TYPE_LOADING;
            }
            RubinoPostCommentObject comment = (RubinoPostCommentObject) found[0];
            int row = (Integer) found[1];
            // The comment's own row numbers decide which of its rows are the show-more and hide
            // rows; all others show the comment or one of its replies.
            if (row == comment.getReplyLoadingRow()) {
                return TYPE_MORE_REPLIES;
            } else if (row == comment.getReplyHideRow()) {
                return TYPE_HIDE_REPLIES;
            }
            return TYPE_COMMENT;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Only the show-more and hide rows are selectable; comment cells handle their own
            // taps.
            return holder.getItemViewType() == TYPE_MORE_REPLIES || holder.getItemViewType() == TYPE_HIDE_REPLIES;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == TYPE_COMMENT) {
                view = new NewCommentCell(NewRubinoCommentListActivity.this, resourcesProvider);
            } else if (viewType == TYPE_LOADING) {
                view = new RubinoLoadingCell(getContext(), false);
            } else {
                TextView textView = new TextView(getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                textView.setTypeface(Theme.getRubinoTypeFaceBold());
                textView.setTextColor(getThemedColor(Theme.key_rubinoGrayColor));
                textView.setPadding(AndroidUtilities.dp(62), AndroidUtilities.dp(6), AndroidUtilities.dp(16), AndroidUtilities.dp(6));
                view = textView;
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListViewEdited.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object[] found = find(position);
            if (found == null) {
                // Binding the loading row is what asks for the next page; getComments ignores the
                // call while a page is loading, paging has ended or loading is stopped.
                getComments();
                return;
            }
            RubinoPostCommentObject comment = (RubinoPostCommentObject) found[0];
            int row = (Integer) found[1];
            int type = holder.getItemViewType();
            if (type == TYPE_MORE_REPLIES) {
                TextView textView = (TextView) holder.itemView;
                textView.setText(LocaleController.getString(R.string.rubinoViewReplies));
                textView.setOnClickListener(v -> {
                    // Replies already loaded but hidden come back without a request; otherwise the
                    // next replies are fetched.
                    if (comment.isRepliesHidden()) {
                        comment.setRepliesHidden(false);
                        comment.updateRows();
                        notifyList();
                    } else {
                        loadReplies(comment);
                    }
                });
            } else if (type == TYPE_HIDE_REPLIES) {
                TextView textView = (TextView) holder.itemView;
                textView.setText(LocaleController.getString(R.string.rubinoHideReplies));
                textView.setOnClickListener(v -> {
                    comment.setRepliesHidden(true);
                    comment.updateRows();
                    notifyList();
                });
            } else {
                NewCommentCell cell = (NewCommentCell) holder.itemView;
                RubinoPostCommentObject parent = null;
                RubinoPostCommentObject current = comment;
                // Rows from the reply start row up to the end row are replies, indexed from the
                // start row; any other row shows the main comment itself.
                if (row >= comment.getReplyArrayStartRow() && row < comment.getReplyArrayEndRow()) {
                    int index = row - comment.getReplyArrayStartRow();
                    // If the rows count more replies than the array holds, the row is left unbound
                    // instead of reading past the end.
                    if (index >= comment.getReplyArray().size()) {
                        return;
                    }
                    parent = comment;
                    current = comment.getReplyArray().get(index);
                }
                cell.setComment(postId, trackId, postProfileId, parent, current, parent == null);
                // Effectively final copies for the listeners below.
                RubinoPostCommentObject shown = current;
                RubinoPostCommentObject shownParent = parent;
                cell.textViewHide.setOnClickListener(v -> hideOrUnhide(shown));
                cell.setOnReplyClick((parentComment, replied, viewHeight) -> {
                    // There is no input row without comment permission.
                    if (editText == null) {
                        return;
                    }
                    // A reply to a reply is sent under the same main comment, so threads stay one
                    // level deep; the field starts with "@" and the replied author's username when
                    // there is one.
                    replyParent = parentComment != null ? parentComment : replied;
                    String username = replied.getAuthor() != null ? replied.getAuthor().getUsername() : null;
                    editText.setText(TextUtils.isEmpty(username) ? "" : "@" + username + " ");
                    editText.setSelection(editText.length());
                    editText.requestFocus();
                    AndroidUtilities.showKeyboard(editText);
                });
                cell.view.setOnLongClickListener(v -> {
                    // Returning true consumes the long press so no click follows it.
                    showPreview(shownParent, shown);
                    return true;
                });
            }
        }
    }
}
