/*
 * Builds the screen for composing a Rubino post from a RubinoSendingPost: a list with a
 * caption-and-photo row and a tag-people row, a share button pinned to the bottom, and a hashtag
 * suggestion overlay on top. Typing in the caption writes the text into sendingPost.caption and
 * asks the overlay to search at the cursor. Picking a suggestion replaces that span in the caption
 * cell. updateRowsIds runs in createView and again in onResume, so the tag summary is rebuilt
 * after returning from the tag screen. Share passes the post to SendPostHelper and switches to the
 * Rubino tab.
 */
package ir.velsavan.iptv.fragment.rubino.newRubino;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.jallavan.messenger.SendPostHelper;
import ir.jallavan.rghapp.RGHMediaHelper$PhotoEntry;
import ir.jallavan.rghapp.rubinoPostSlider.PostTagObject;
import ir.velsavan.iptv.fragment.rubino.RubinoTagPostActivity;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.velsavan.iptv.model.Rubino;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.ShadowSectionCell;
import org.melriria.ui.Cells.TextCheckCell;
import org.melriria.ui.Cells.TextInfoPrivacyCell;
import org.melriria.ui.Cells.TextSettingsCell;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.ViewHelper;

public class RubinoPostCreateActivity extends BaseFragment {

    /**
     * Each row field holds an adapter position, or -1 when the row is not shown; rowCount is the
     * adapter's item count.
     */
    private int rowCount;
    private int postAndCaptionRow;
    private int greyRow1;
    private int commentRow;
    private int commentInfoRow;
    private int tagRow;
    private int locationRow;
    private int audienceRow;
    private int productRow;
    private int boostRow;
    private int moreOptionsRow;
    private int scheduledPostRow;

    private ListAdapter adapter;
    private RecyclerListView listView;
    private HashtagContainerView hashtagContainerView;
    /**
     * This shared post gets its caption from the text watcher and supplies the tag summary. It is
     * also handed to the tag screen and to the send helper.
     */
    private final RubinoDraftManager.RubinoSendingPost sendingPost;

    public RubinoPostCreateActivity(RubinoDraftManager.RubinoSendingPost sendingPost) {
        this.rowCount = 0;
        this.sendingPost = sendingPost;
        fragmentName = "RubinoPostCreateActivity";
        needLockOrientation = true;
    }

    /**
     * Resets every row to -1 and then assigns positions in order. With a post, the caption row
     * gets position 0 and the tag row gets 1, so rowCount is 2; without a post the list is empty.
     * The null check covers calls made before createView assigns the adapter.
     */
    private void updateRowsIds() {
        greyRow1 = -1;
        postAndCaptionRow = -1;
        audienceRow = -1;
        tagRow = -1;
        productRow = -1;
        boostRow = -1;
        locationRow = -1;
        commentRow = -1;
        commentInfoRow = -1;
        scheduledPostRow = -1;
        moreOptionsRow = -1;
        rowCount = 0;

        if (sendingPost != null) {
            postAndCaptionRow = rowCount++;
            tagRow = rowCount++;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected ActionBar createActionBar(Context context) {
        ActionBar actionBar = super.createActionBar(context);

        actionBar.setCastShadows(false);
        actionBar.setAddToContainer(true);
        actionBar.isSmallActionBar = isSmallActionBar;
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString("rubinoNewPost", R.string.rubinoNewPost));
        actionBar.getTitleTextView().setPadding(0, 0, 0, 0);
        actionBar.setBackButtonImage(R.drawable.ic_close_white);

        // Only item id -1 is handled, and it closes the fragment.
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        return actionBar;
    }

    /**
     * Queues the post for the current account and then opens the Rubino tab; this fragment does
     * not finish itself here.
     */
    private void send() {
        SendPostHelper.getInstance(currentAccount).prepareSendPostRubino(sendingPost);
        new MainClickHandler().openRubinoTab();
    }

    /**
     * createView fills this with a bold audience question and a Done button item.
     */
    ArrayList<Rubino.AlertItem> alertItems = new ArrayList<>();

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View createView(Context context) {

        alertItems.add(new Rubino.AlertBoldItem(LocaleController.getString(R.string.rubinoAudienceQuestion)));

        alertItems.add(new Rubino.ButtonItem(LocaleController.getString("rubinoActionDone", R.string.rubinoActionDone), true));


        fragmentView = new FrameLayout(context);
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        FrameLayout frameLayout3 = (FrameLayout) fragmentView;

        FrameLayout containerFieldChannelLabelView = new FrameLayout(context);
        containerFieldChannelLabelView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        TextView doneButtonTextView = ViewHelper.createTextViewRubino(context, 15, Color.WHITE, false);
        doneButtonTextView.setGravity(Gravity.CENTER);
        doneButtonTextView.setText(LocaleController.getString("Rubino_share", R.string.Rubino_share));
        doneButtonTextView.setBackground(Theme.createRubinoButtonBackgroudDrawable(context));
        // The 40dp button plus 8dp above and 8dp below makes a 56dp bar, which matches the list's
        // bottom margin so the last row is not covered.
        containerFieldChannelLabelView.addView(doneButtonTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, Gravity.CENTER, 22, 8, 22, 8));
        frameLayout3.addView(containerFieldChannelLabelView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        doneButtonTextView.setOnClickListener(v -> {
            send();
        });

        listView = new RecyclerListView(context);
        // With no item animator and no predictive animations, the full refreshes from
        // updateRowsIds swap rows without animating.
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        listView.setVerticalScrollBarEnabled(false);
        frameLayout3.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 0, 0, 56));
        listView.setAdapter(adapter = new ListAdapter(context));
        // Any touch on the list hides the suggestions; returning false lets the list still scroll
        // and handle the tap.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                hashtagContainerView.setVisibility(View.GONE);
                return false;
            }
        });
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Keep the hashtag suggestions aligned with the caption cell
                RubinoCaptionAndPhotoCell addPostCaptionView = getCaptionCell();
                if (addPostCaptionView != null && addPostCaptionView.getBottom() > 0) {
                    // The suggestion overlay starts where the caption's hashtag area begins. For
                    // example, a caption bottom of 600px with a 100px option height gives a top
                    // padding of 500px. Once the caption cell has scrolled away or is not
                    // attached, the padding drops back to 0.
                    int bottomCaption = addPostCaptionView.getBottom() - addPostCaptionView.getHashtagOptionHeight();
                    hashtagContainerView.setPadding(AndroidUtilities.dp(8), bottomCaption, AndroidUtilities.dp(8), 0);
                } else {
                    hashtagContainerView.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
                }
            }
        });
        // Tapping a check cell only flips its own checkbox. The tag row opens
        // RubinoTagPostActivity on the same post object, so tags added there appear once onResume
        // rebuilds the rows.
        listView.setOnItemClickListener((view, position) -> {
            if (getParentActivity() == null) {
                return;
            }
            if (view instanceof TextCheckCell) {
                TextCheckCell cell = (TextCheckCell) view;
                cell.setChecked(!cell.isChecked());
            } else if (position == tagRow) {
                presentFragment(new RubinoTagPostActivity(sendingPost));
            }
        });
        updateRowsIds();

        // The overlay reports the start, end and replacement text of the chosen hashtag. If the
        // caption cell is not on screen, the choice is dropped.
        hashtagContainerView = new HashtagContainerView(context, currentAccount, compositeDisposable, (start, end, text) -> {
            RubinoCaptionAndPhotoCell addCaptionCell = getCaptionCell();
            if (addCaptionCell != null) {
                addCaptionCell.replaceText(start, end, text);
            }
        });
        // Added last, so this full-size overlay is drawn above both the list and the share bar;
        // the scroll listener positions it through its padding.
        frameLayout3.addView(hashtagContainerView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP));

        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding the rows rebinds the tag row, so its summary reflects tags edited on the tag
        // screen.
        updateRowsIds();
    }

    /**
     * Returns null when the layout manager is missing or when no attached child at the caption
     * position is a RubinoCaptionAndPhotoCell, for example after it scrolls off.
     */
    private RubinoCaptionAndPhotoCell getCaptionCell() {
        if (listView.getLayoutManager() == null) return null;
        View view = ((LinearLayoutManager) listView.getLayoutManager()).findViewByPosition(postAndCaptionRow);
        if (view instanceof RubinoCaptionAndPhotoCell) {
            return (RubinoCaptionAndPhotoCell) view;
        } else {
            return null;
        }
    }

    /**
     * View types: 0 is the caption cell, 1 a check cell with a white background, 2 a section
     * shadow, 3 an info text, 4 a settings row, and 5 a check cell without a background.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        private final Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Only the comment, scheduled-post and audience rows are reported as enabled.
            int position = holder.getAdapterPosition();
            return position == commentRow || position == scheduledPostRow || position == audienceRow;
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
                    RubinoCaptionAndPhotoCell addPostCaptionView = new RubinoCaptionAndPhotoCell(mContext);
                    addPostCaptionView.getEditText().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // On each edit the whole text replaces sendingPost.caption, and the
                            // hashtag search uses the cursor position read after the change.
                            int cursorPosition = addPostCaptionView.getEditText().getSelectionStart();
                            sendingPost.caption = s.toString();
                            hashtagContainerView.searchForHashtag(s, cursorPosition);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    addPostCaptionView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    view = addPostCaptionView;

                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;
                case 1:
                    view = new TextCheckCell(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    break;
                case 2:
                    view = new ShadowSectionCell(mContext);
                    break;
                case 3:
                    view = new TextInfoPrivacyCell(mContext);
                    break;

                // Unlike type 1, this check cell keeps its default background and is sized to full
                // width.
                case 5:
                    view = new TextCheckCell(mContext);
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;
                case 4:
                    view = new TextSettingsCell(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;
                default:
                    view = new TextSettingsCell(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    break;
            }
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Types 2 and 5 need no binding, and type 1 does not change its cell.
            switch (holder.getItemViewType()) {
                case 0:
                    RubinoCaptionAndPhotoCell captionCell = (RubinoCaptionAndPhotoCell) holder.itemView;
                    // Each bind hands the cell the current post, so the caption and photo come
                    // from sendingPost.
                    captionCell.setPost(sendingPost, true);
                    break;
                case 1:
                    TextCheckCell checkCell = (TextCheckCell) holder.itemView;
                    break;
                case 3:
                    TextInfoPrivacyCell infoCell = (TextInfoPrivacyCell) holder.itemView;
                    if (position == commentInfoRow) {
                        infoCell.setText(LocaleController.getString(R.string.rubinoPostCommentSettingInfo));
                    }
                    break;
                case 4: {
                    TextSettingsCell textCell = (TextSettingsCell) holder.itemView;
                    if (position == tagRow) {
                        // Collects tagged profiles from every photo entry; entries with no tag map
                        // are skipped. Each photo's keys are added separately, so two photos
                        // tagging one profile each give a size of 2.
                        ArrayList<PostTagObject> res = new ArrayList<>();
                        for (RGHMediaHelper$PhotoEntry photoEntry : sendingPost.entryList) {
                            if (photoEntry.taggedProfiles != null) {
                                res.addAll(photoEntry.taggedProfiles.keySet());
                            }
                        }
                        // With no tags only the label shows. With one tag the username shows, or
                        // an empty string when its profileObject is null. With several tags the
                        // formatted count shows, for example 3.
                        if (res.isEmpty()) {
                            textCell.setText(LocaleController.getString(R.string.rubinoTagPeople), false);
                        } else if (res.size() == 1) {
                            String userName = res.get(0).profileObject != null ? res.get(0).profileObject.username : "";
                            textCell.setTextAndValue(LocaleController.getString(R.string.rubinoTagPeople), userName, false);
                        } else {
                            textCell.setTextAndValue(LocaleController.getString(R.string.rubinoTagPeople),
                                    LocaleController.formatString(R.string.rubinoTagNumbers, res.size()), false
                            );
                        }
                        textCell.setIcon(R.drawable.ic_rubino_tag_post);
                    }
                    // Icon size, tint and the next arrow apply to every type-4 row, not only the
                    // tag row.
                    textCell.setIconSize(AndroidUtilities.dp(28));
                    textCell.imageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_dialogTextBlack), PorterDuff.Mode.MULTIPLY));
                    textCell.showNextIcon();
                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == postAndCaptionRow) {
                return 0;
            } else if (position == greyRow1) {
                return 2;
            } else if (position == commentRow) {
                return 1;
            } else if (position == commentInfoRow) {
                return 3;
            } else if (position == tagRow) {
                return 4;
            } else if (position == locationRow) {
                return 4;
            } else if (position == audienceRow) {
                return 4;
            } else if (position == productRow) {
                return 4;
            } else if (position == boostRow) {
                return 4;
            } else if (position == moreOptionsRow) {
                return 4;
            } else if (position == scheduledPostRow) {
                return 5;
            } else {
                return 4;
            }
        }
    }

}
