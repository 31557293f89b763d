/*
 * Builds the screen where a pending post is finished before sharing. It shows a caption-and-photo
 * row, location, tags, audience, an optional product row and more options, and a bottom share
 * button. All of these read and write one sending post object. Child screens and the audience
 * sheet change that object through callbacks. updateRowsIds runs again on resume and after local
 * edits, so the list rebinds from it. Typing in the caption feeds a hashtag suggestion overlay
 * that floats above the list and follows the caption cell while scrolling. Sharing checks the
 * hashtag count, hands the post to the send helper and switches to the post tab.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import syviRel.utilites.NumberUtils;
import syviRel.utilites.ToastiLikeSnack;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rghapp.rubinoPostSlider.PostTagObject;
import ir.jallavan.rubinonew.SendPostHelperNew;
import ir.jallavan.rubinonew.model.PostSettingsObject;
import ir.jallavan.rubinonew.model.RubinoLocationObject;
import ir.jallavan.rubinonew.ui.cells.RubinoCaptionAndPhotoCell;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoBottomUpAlert;
import ir.velsavan.iptv.fragment.rubino.RubinoController;
import ir.velsavan.iptv.fragment.rubino.RubinoTagPostActivity;
import ir.velsavan.iptv.fragment.rubino.shop.ProductListToAddPostActivity;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.Rubino;
import ir.velsavan.iptv.model.RubinoProfileObject;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.ShadowSectionCell;
import org.melriria.ui.Cells.TextCheckCell;
import org.melriria.ui.Cells.TextInfoPrivacyCell;
import org.melriria.ui.Cells.TextSettingsCell;
import org.melriria.ui.Components.AlertsCreator;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.ViewHelper;

/**
 * Every row, the audience sheet and each child screen opened from here share the single sending
 * post passed to the constructor.
 */
public class RubinoPostCreateActivity extends RubinoBaseFragment {

    /**
     * Passed to the more-options screen and cleared the first time that screen reports settings
     * back.
     */
    public boolean isFirstTime = true;
    /**
     * Number of list rows, rebuilt by updateRowsIds and returned by the adapter's getItemCount.
     */
    private int rowCount = 0;
    /**
     * Row index fields hold an adapter position, or -1 when the row is absent. No real position
     * equals -1, so comparisons against an absent row never match.
     */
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
    /**
     * Stays null until createView runs, which is why updateRowsIds checks it before notifying.
     */
    private ListAdapter adapter;
    private RecyclerListView listView;
    /**
     * Suggestion overlay added above the list. Its top padding is moved to sit under the caption
     * cell.
     */
    private HashtagContainerView hashtagContainerView;
    /**
     * Caption, settings, location, products, collaborator maps and per-entry alt text are all
     * written into this object, both here and by child screens.
     */
    private final RubinoDraftManager.RubinoSendingPost sendingPost;
    /**
     * Audience sheet currently open, or null. It is cleared on dismiss and after Done, so onResume
     * only re-shows a live sheet.
     */
    RubinoBottomUpAlert alert;
    /**
     * Items for the audience sheet, built in createView and handed to each new sheet.
     */
    ArrayList<Rubino.AlertItem> alertItems = new ArrayList<>();

    /**
     * Orientation is locked for this screen. The post is only stored here; rows are assigned later
     * by updateRowsIds.
     */
    public RubinoPostCreateActivity(RubinoDraftManager.RubinoSendingPost sendingPost) {
        super();
        fragmentType = FragmentType.Rubino;
        fragmentName = "RubinoPostCreateActivity";
        this.sendingPost = sendingPost;
        needLockOrientation = true;
    }

    /**
     * Resets every row to -1, then hands out consecutive positions in display order. With a store:
     * caption 0, location 1, tag 2, audience 3, product 4, more options 5, rowCount 6. Without
     * one, more options becomes 4 and rowCount 5. The whole list is refreshed because positions
     * can shift when the product row appears or disappears.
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
        scheduledPostRow= -1;
        moreOptionsRow= -1;

        rowCount = 0;

        if (sendingPost != null) {
            postAndCaptionRow = rowCount++;
            locationRow = rowCount++;
            tagRow = rowCount++;
            audienceRow = rowCount++;

            // The cached profile lookup can return null. In that case, or when the profile has no
            // store id, the product row is left out.
            RubinoProfileObject profileObject = RubinoController.getInstance(currentAccount).getInstantProfileInfoIfExistFromMap(sendingPost.profile_id);
            if (profileObject != null && profileObject.store_id != null) {
                productRow = rowCount++;
            }

            moreOptionsRow= rowCount++;
        }

        // The adapter only exists once createView has built the list.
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

        // The back button reports id -1 and simply closes the screen, leaving the post unsent.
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
     * Refuses to send when the caption has too many hashtags, otherwise queues the post and opens
     * the post tab. A null caption or null post skips the check.
     */
    private void send() {
        if (sendingPost != null && sendingPost.caption != null) {
            String caption = sendingPost.caption;
            // at most 10 hashtags are allowed in a caption
            if (caption.length() - caption.replace("#", "").length() > 10) {
                ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.rubinoHashtagMaxCount));
                return;
            }
        }
        // Handing off happens before the tab switch, so the post is queued even though this screen
        // is left in place.
        SendPostHelperNew.getInstance(currentAccount).prepareSendPostRubino(sendingPost);
        MainClickHandler clickHandler = new MainClickHandler();
        clickHandler.openRubinoTab();
    }

    /**
     * Builds the audience sheet items first, then the layout. A frame holds a bottom share button,
     * the list above it and the hashtag overlay on top.
     */
    @Override
    public View createView(Context context) {
        // The list is cleared first, so the audience sheet contents are built anew on each view
        // creation.
        alertItems.clear();
        alertItems.add(new Rubino.AlertBoldItem(LocaleController.getString(R.string.rubinoAudienceQuestion)));
        Drawable drawable;
        // The first audience choice depends on privacy: "followers" for a private profile,
        // "everyone" otherwise. It is checked whenever the post is not close-friends-only.
        // mutate() keeps the colour filter below from changing the shared drawable.
        if (RubinoController.getInstance(currentAccount).getMyCurrentProfile().isPrivate()) {
            drawable = ContextCompat.getDrawable(context, R.drawable.followers).mutate();
            alertItems.add(new Rubino.AlertRadioItemWithIcon(LocaleController.getString(R.string.rubinoFollowers), "", drawable, false, !sendingPost.post_settings.getShow_only_close_friend(), null));
        } else {
            drawable = ContextCompat.getDrawable(context, R.drawable.ic_everybody).mutate();
            alertItems.add(new Rubino.AlertRadioItemWithIcon(LocaleController.getString(R.string.RubinoEveryOne), null, drawable, false, !sendingPost.post_settings.getShow_only_close_friend(), null));
        }
        if(drawable != null) {
            drawable.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_IN));
        }
        // Close friends starts checked when the post is close-friends-only. Tapping it hides the
        // sheet's container instead of dismissing it, then opens the close friends list. onResume
        // makes the sheet visible again on return.
        Rubino.AlertRadioItemWithIcon closeFriends = new Rubino.AlertRadioItemWithIcon(LocaleController.getString(R.string.CloseFriends), null, ContextCompat.getDrawable(context, R.drawable.ic_close_friend), true, sendingPost.post_settings.getShow_only_close_friend(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alert != null)
                    alert.getContainer().setVisibility(View.INVISIBLE);
                RubinoCloseFriendsListActivity activity = new RubinoCloseFriendsListActivity();
                activity.setIsSwipeDownEnable(true);
                presentFragment(activity);
            }
        });
        alertItems.add(closeFriends);
        alertItems.add(new Rubino.AlertTextViewItem(LocaleController.getString(R.string.rubino_change_audio_description), false));
        // Its click listener is attached only when the sheet is opened from the audience row, so
        // it can refer to that particular sheet.
        Rubino.ButtonItem buttonItem = new Rubino.ButtonItem(LocaleController.getString("rubinoActionDone", R.string.rubinoActionDone), true);
        alertItems.add(buttonItem);

        closeFriends.subtitle = LocaleController.getString("RubinoCloseFriendAddPeople",R.string.RubinoCloseFriendAddPeople);

        FrameLayout frameLayout = new FrameLayout(context);
        fragmentView = frameLayout;
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        FrameLayout buttonContainer = new FrameLayout(context);
        buttonContainer.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        TextView button = ViewHelper.createTextViewRubino(context, 15, Color.WHITE, false);
        button.setGravity(Gravity.CENTER);
        button.setText(LocaleController.getString("Rubino_share", R.string.Rubino_share));
        button.setBackground(Theme.createRubinoButtonBackgroudDrawable(context));
        // 40dp button plus 8dp top and bottom margins makes the 56dp bar. This matches the 56dp
        // bottom margin given to the list, so the last row is not hidden behind the button.
        buttonContainer.addView(button, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, Gravity.CENTER, 22, 8, 22, 8));
        frameLayout.addView(buttonContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        listView = new RecyclerListView(context);
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        listView.setVerticalScrollBarEnabled(false);
        frameLayout.addView(listView, LayoutHelper.createFrame(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT, Gravity.TOP, 0, 0, 0, 56));
        listView.setAdapter(adapter = new ListAdapter(context));
        // Any touch on the list hides the suggestions. Returning false lets the touch still scroll
        // and click.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hashtagContainerView.setVisibility(View.GONE);
                return false;
            }
        });

        // keeps the hashtag suggestions right below the caption cell while scrolling
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RubinoCaptionAndPhotoCell captionPhotoCell = getCaptionCell();
                // While the caption cell is on screen, the overlay's top padding is the cell's
                // bottom minus the hashtag option height. A bottom of 600 with option height 150
                // puts suggestions 450px down. Otherwise the padding is 0 and the overlay sits at
                // the top.
                if (captionPhotoCell != null && captionPhotoCell.getBottom() > 0) {
                    int top = captionPhotoCell.getBottom() - captionPhotoCell.getHashtagOptionHeight();
                    hashtagContainerView.setPadding(AndroidUtilities.dp(8), top, AndroidUtilities.dp(8), 0);
                } else {
                    hashtagContainerView.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
                }
            }
        });

        // Clicks are ignored once the fragment has no activity, since dialogs and child screens
        // need one.
        listView.setOnItemClickListener((view, position) -> {
            if (getParentActivity() == null) {
                return;
            }
            // Check cells toggle in place. The comment row writes the hide-comment-count flag; the
            // schedule row opens a date picker when turned on.
            if (view instanceof TextCheckCell) {
                TextCheckCell cell = (TextCheckCell) view;
                cell.setChecked(!cell.isChecked());
                if (position == commentRow) {
                    if (sendingPost != null) {
                        sendingPost.post_settings.setHide_comment_count(cell.isChecked());
                    }
                }
                if (position == scheduledPostRow) {
                    if (cell.isChecked()) {
                        // The picked date is only shown in the cell's value text, with Persian
                        // digits when the locale is Farsi.
                        BottomSheet bottomSheet = AlertsCreator.createRubinoPostScheduleDialog(getContext(), LocaleController.getString("postPublishSchedule", R.string.postPublishSchedule), LocaleController.getString("scheduleDatePickerDescription", R.string.scheduleDatePickerDescription), LocaleController.getString("save", R.string.save), null, date -> {
                            if (LocaleController.getInstance().isFarsi()) {
                                cell.setTextAndValueAndCheck(LocaleController.getString(R.string.postPublishSchedule), NumberUtils.toPersian(date), true, false, false);
                            } else {
                                cell.setTextAndValueAndCheck(LocaleController.getString(R.string.postPublishSchedule), date, true, false, false);
                            }
                        }, getResourceProvider()).create();
                        showDialog(bottomSheet);
                    }
                }
            } else if (position == tagRow) {
                // The tag screen edits the post in place. The tag row's summary is rebuilt on
                // return through onResume.
                presentFragment(new RubinoTagPostActivity(sendingPost));
            } else if (position == locationRow) {
                // Both id and object are stored. The location row shows the title only when both
                // are non-null.
                presentFragment(new RubinoAddPostLocationActivity(new RubinoAddPostLocationActivity.SelectedListener() {
                    @Override
                    public void onLocationSelected(RubinoLocationObject item) {
                        sendingPost.locationId = item.getId();
                        sendingPost.locationObject = item;
                    }
                }));
            } else if (position == audienceRow) {
                // A new sheet is created each time from the shared item list. The Done listener is
                // replaced so it dismisses this sheet rather than an older one.
                alert = RubinoBottomUpAlert.createRubinoDialogItems(ApplicationLoader.applicationActivity.getLastFragment(), LocaleController.getString(R.string.rubinoAudience), alertItems);
                buttonItem.onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing close friends sets the flag and empties the collaborator map of
                        // every entry that has one. Otherwise the flag is cleared. updateRowsIds
                        // then refreshes the audience row's text.
                        if (closeFriends.isChecked) {
                            sendingPost.post_settings.setShow_only_close_friend(true);
                            // collaborators are removed from close-friends-only posts
                            for (int i = 0; i < sendingPost.entryList.size(); i++) {
                                if (sendingPost.entryList.get(i).collabProfiles != null && !sendingPost.entryList.get(i).collabProfiles.isEmpty()) {
                                    sendingPost.entryList.get(i).collabProfiles.clear();
                                }
                            }
                        } else {
                            sendingPost.post_settings.setShow_only_close_friend(false);
                        }
                        updateRowsIds();
                        alert.dismiss();
                        alert = null;
                    }
                };
                // Rebinds the sheet's rows so the radio items show their current checked state.
                alert.listAdapter.notifyDataSetChanged();
                // Clearing the reference on any dismissal stops onResume from touching a sheet
                // that is gone.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        alert = null;
                    }
                });
                showDialog(alert);
            } else if (position == productRow) {

                // Looked up again at click time. The row only exists if the profile with a store
                // id was cached when rows were last assigned.
                String storeID = RubinoController.getInstance(currentAccount).getInstantProfileInfoIfExistFromMap(sendingPost.profile_id).store_id;
                // The product screen starts from the current selection. Its callback replaces the
                // list, records the store id and refreshes the rows so the product count is
                // rebound.
                presentFragment(new ProductListToAddPostActivity(storeID, sendingPost.selectedProducts, new ProductListToAddPostActivity.SelectedListener() {
                    @Override
                    public void onSelected(ArrayList<String> selectedProduct) {
                        sendingPost.selectedProducts = selectedProduct;
                        sendingPost.storeID = storeID;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }));

            } else if (position == boostRow) {

            } else if (position == moreOptionsRow) {
                // The settings callback replaces the post's settings object wholesale. Alt texts
                // are copied by index up to the shorter length: three entries and two texts set
                // entries 0 and 1, leaving entry 2 unchanged.
                presentFragment(new RubinoPostMoreOptionsActivity(isFirstTime, sendingPost, new RubinoPostMoreOptionsActivity.PostSettingsCallback() {
                    @Override
                    public void setSetting(PostSettingsObject post_settings) {
                        isFirstTime = false;
                        sendingPost.post_settings = post_settings;
                    }

                    @Override
                    public void setAltTextArray(String[] altText) {
                        if (altText != null && sendingPost.entryList != null) {
                            for (int i = 0; i < sendingPost.entryList.size() && i < altText.length; i++) {
                                sendingPost.entryList.get(i).altText = altText[i];
                            }
                        }
                    }
                }));
            }

        });

        // Runs after the adapter is set, so the first row assignment also notifies the list.
        updateRowsIds();

        // A chosen suggestion replaces the given character range in the caption. This only happens
        // while the caption cell is laid out.
        hashtagContainerView = new HashtagContainerView(context, currentAccount, compositeDisposable, (start, end, tag) -> {
            RubinoCaptionAndPhotoCell captionPhotoCell = getCaptionCell();
            if (captionPhotoCell != null) {
                captionPhotoCell.replaceText(start, end, tag);
            }
        });

        // Added last so it draws above both the list and the share button.
        frameLayout.addView(hashtagContainerView, LayoutHelper.createFrame(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT, Gravity.TOP));
        return fragmentView;
    }

    /**
     * Child screens such as tags, location and close friends change the post while this screen is
     * hidden. Recomputing rows on return rebinds every summary.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateRowsIds();
        // The audience sheet hidden while the close friends list was on top shows again.
        if (alert != null) {
            alert.getContainer().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the caption cell among the currently laid out children. Returns null when it is
     * scrolled off screen or when the row is absent.
     */
    private RubinoCaptionAndPhotoCell getCaptionCell() {
        if (listView.getLayoutManager() == null)
            return null;
        View view = ((LinearLayoutManager) listView.getLayoutManager()).findViewByPosition(postAndCaptionRow);
        if (view instanceof RubinoCaptionAndPhotoCell) {
            return (RubinoCaptionAndPhotoCell) view;
        }
        return null;
    }

    @Override
    public String getName() {
        return "AddPost";
    }

    /**
     * View types: 0 caption and photo, 1 check row, 2 shadow divider, 3 info text, 4 settings row
     * with icon, 5 check row with icon. Positions map to types through the row index fields.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        private final Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        /**
         * Only the comment, schedule and audience positions report as enabled.
         */
        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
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
                    view = new RubinoCaptionAndPhotoCell(mContext, false);
                    final RubinoCaptionAndPhotoCell cell = (RubinoCaptionAndPhotoCell) view;
                    // Each edit copies the whole caption into the post. It then asks the overlay
                    // to look for a hashtag at the cursor, so suggestions follow the word being
                    // typed.
                    cell.getEditText().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            int selection = cell.getEditText().getSelectionStart();
                            sendingPost.caption = s.toString();
                            hashtagContainerView.searchForHashtag(s, selection);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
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
                case 4:
                    final TextSettingsCell cell2 = new TextSettingsCell(mContext);
                    cell2.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    // The close icon reads the row position from the tag set during binding. Only
                    // the location row reacts: it clears both location fields and recomputes rows,
                    // so the row rebinds to its placeholder.
                    cell2.getCloseImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cell2.getTag() != null) {
                                int position = (int) cell2.getTag();
                                if (position == locationRow) {
                                    sendingPost.locationId = null;
                                    sendingPost.locationObject = null;
                                    updateRowsIds();
                                }
                            }
                        }
                    });
                    view = cell2;
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;
                case 5:
                    view = new TextCheckCell(mContext);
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
            // Cells are recycled, so each bind sets every visible property for its row.
            switch (holder.getItemViewType()) {
                case 0:
                    RubinoCaptionAndPhotoCell captionCell = (RubinoCaptionAndPhotoCell) holder.itemView;
                    captionCell.setPost(sendingPost, true);
                    break;
                case 1:
                    TextCheckCell textCell = (TextCheckCell) holder.itemView;
                    if (position == commentRow) {
                        textCell.setTextAndCheck(LocaleController.getString(R.string.rubinoPostCommentSetting), sendingPost.post_settings.getHide_comment_count(), false);
                    }
                    break;
                case 3:
                    TextInfoPrivacyCell infoCell = (TextInfoPrivacyCell) holder.itemView;
                    if (position == commentInfoRow) {
                        infoCell.setText(LocaleController.getString(R.string.rubinoPostCommentSettingInfo));
                    }
                    break;
                case 4:
                    TextSettingsCell textSettingsCell = (TextSettingsCell) holder.itemView;
                    // Stored so the close icon's click handler knows which row it belongs to.
                    textSettingsCell.setTag(position);
                    // Icons and text colour are reset on every bind. A recycled cell may still
                    // carry the location row's close icon or value colour.
                    textSettingsCell.showCloseIcon(false);
                    textSettingsCell.showNextIcon(true);
                    textSettingsCell.getTextView().setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
                    String value = "";
                    if (position == tagRow) {
                        // Gathers the keys of tagged and collaborator maps from every entry into
                        // one list, so the same person on two entries counts twice. One item shows
                        // that profile's username, or an empty value if the profile is missing.
                        // Two tagged plus one collaborator shows a count of 3.
                        ArrayList<PostTagObject> tagObjectArrayList = new ArrayList<>();
                        for (RGHMediaHelper.PhotoEntry photoEntry : sendingPost.entryList) {
                            if (photoEntry.taggedProfiles != null)
                                tagObjectArrayList.addAll(photoEntry.taggedProfiles.keySet());
                            if (photoEntry.collabProfiles != null)
                                tagObjectArrayList.addAll(photoEntry.collabProfiles.keySet());
                        }
                        if (tagObjectArrayList.isEmpty()) {
                            textSettingsCell.setText(LocaleController.getString(R.string.rubinoTagPeople), false);
                        } else {
                            if (tagObjectArrayList.size() == 1) {
                                if (tagObjectArrayList.get(0).profileObject != null) {
                                    value = tagObjectArrayList.get(0).profileObject.getUsername();
                                }
                                textSettingsCell.setTextAndValue(LocaleController.getString(R.string.rubinoTagPeople), value, false);
                            } else {
                                textSettingsCell.setTextAndValue(LocaleController.getString(R.string.rubinoTagPeople), LocaleController.formatString(R.string.rubinoTagNumbers, tagObjectArrayList.size()), false);
                            }
                        }
                        textSettingsCell.setIcon(R.drawable.ic_rubino_tag_post);
                    } else if (position == locationRow) {
                        if (sendingPost.locationId != null && sendingPost.locationObject != null) {
                            textSettingsCell.getTextView().setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteValueText, getResourceProvider()));
                            textSettingsCell.setText(sendingPost.locationObject.getTitle(), false);
                            textSettingsCell.showCloseIcon(true);
                            textSettingsCell.showNextIcon(false);
                        } else {
                            textSettingsCell.setText(LocaleController.getString(R.string.rubinoLocation), false);
                            textSettingsCell.showCloseIcon(false);
                            textSettingsCell.showNextIcon(true);
                        }
                        textSettingsCell.setIcon(R.drawable.ic_rubino_post_location);
                    } else if (position == audienceRow) {
                        // Shows close friends when the post is close-friends-only; otherwise
                        // followers for a private profile or everyone for a public one.
                        textSettingsCell.setTextAndValue(LocaleController.getString(R.string.rubinoAudience), LocaleController.getString(sendingPost.post_settings.getShow_only_close_friend() ? R.string.CloseFriends : RubinoController.getInstance(currentAccount).getMyCurrentProfile().isPrivate() ? R.string.rubinoFollowers : R.string.RubinoEveryOne), false);
                        textSettingsCell.setIcon(R.drawable.ic_rubino_post_audeince);
                    } else if (position == productRow) {
                        // Zero or a null list leaves the value empty. Otherwise a plural count
                        // string is shown, with digits converted for right-to-left locales.
                        int productCount = 0;
                        if (sendingPost.selectedProducts != null) {
                            productCount = sendingPost.selectedProducts.size();
                        }
                        if (productCount > 0) {
                            value = LocaleController.formatPluralString("product", productCount);
                        }
                        String subtitle = value;
                        if (LocaleController.isRTL)
                            subtitle = NumberUtils.toPersian(value);

                        textSettingsCell.setTextAndValue(LocaleController.getString(R.string.rubinoAddProductPost), subtitle, false);
                        textSettingsCell.setIcon(R.drawable.ic_rubino_add_post_product);
                    } else if (position == boostRow) {
                        textSettingsCell.setText(LocaleController.getString(R.string.rubinoBoostPost), false);
                        textSettingsCell.setIcon(R.drawable.ic_rubino_boost_post);
                    } else if (position == moreOptionsRow) {
                        textSettingsCell.setText(LocaleController.getString(R.string.more_options), false);
                        textSettingsCell.setIcon(R.drawable.ic_more_options);
                    }
                    // Applied to every settings row after its icon is chosen, giving all icons the
                    // same size and tint.
                    textSettingsCell.setIconSize(AndroidUtilities.dp(28));
                    textSettingsCell.imageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_dialogTextBlack), PorterDuff.Mode.MULTIPLY));
                    break;
                case 5:
                    if (position == scheduledPostRow) {
                        TextCheckCell textCheckCell = (TextCheckCell) holder.itemView;
                        // Bound unchecked every time, so a scheduled choice shown in the cell does
                        // not survive a rebind.
                        textCheckCell.setTextAndCheck(LocaleController.getString(R.string.postPublishSchedule), false, false);
                        textCheckCell.setImageForCell(getThemedColor(Theme.key_dialogTextBlack), R.drawable.ic_rubino_calendar);
                    }
                    break;
            }
        }

        /**
         * Positions matching no row fall back to type 4, the settings row.
         */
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
            } else if (position == tagRow || position == locationRow || position == audienceRow
                    || position == productRow || position == boostRow || position == moreOptionsRow) {
                return 4;
            } else if (position == scheduledPostRow) {
                return 5;
            }
            return 4;
        }
    }
}
