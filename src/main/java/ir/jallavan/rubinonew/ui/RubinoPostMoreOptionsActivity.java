/*
 * Shows a list of per-post interaction toggles and an alt-text entry for a post that is being sent
 * or edited, and returns the chosen settings through a callback. Each constructor fills
 * postSettingsObject from the post's settings. onFragmentCreate then requests the profile setting,
 * and either outcome calls updateRows, which assigns the row positions the adapter depends on.
 * While isFirstTime is true, binding a toggle reads the stored profile default and writes it into
 * postSettingsObject; after the first tap, rows show postSettingsObject instead. Both the back
 * button and the action-bar back item pass postSettingsObject to the callback, while alt-text
 * results go straight to it.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import io.reactivex.observers.DisposableObserver;

import ir.jallavan.rubinonew.model.PostSettingsObject;
import ir.jallavan.rubinonew.model.api.GetProfileSettingOutput;
import ir.jallavan.rubinonew.model.api.ProfileSetting;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.HeaderCell;
import org.melriria.ui.Cells.TextCheckCell;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.ViewHelper;

/**
 * Two constructors select the mode: one takes a draft being sent and the other an existing post
 * being edited, and isEditPost records which one was used.
 */
public class RubinoPostMoreOptionsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    ListAdapter listAdapter;
    RecyclerListView listView;

    boolean[] clear = new boolean[2];
    /**
     * Row positions are assigned only in updateRows. Until then they are all zero and rowCount is
     * zero, so getItemCount returns 0 and the list stays empty.
     */
    int turnOffCommentRow, hideLikeCountRow, hideShareCountRow, writeAltTextRow,
            dividerRow1,
            rowCount, description1Row, title1SectionRow, title2SectionRow;
    /**
     * While true, each bind of a toggle row copies the stored profile default into
     * postSettingsObject. The first tap sets it to false for the rest of this screen's life.
     */
    private boolean isFirstTime = true;

    private RubinoDraftManager.RubinoSendingPost sendingPost;
    /**
     * Toggle taps write to this object, and the callback receives it on exit. It starts from
     * copySetting() of the post's settings, or a new PostSettingsObject when the post has none.
     */
    private PostSettingsObject postSettingsObject;
    private PostSettingsCallback postSettingsCallback;
    /**
     * Only one of sendingPost and editingPost is set, depending on the constructor, and this flag
     * tells the alt-text click which one to read.
     */
    private boolean isEditPost;
    private RubinoNewPostObject editingPost;

    /**
     * sendingPost must be non-null because its post_settings is read here, and its entryList is
     * read later when the alt-text row is tapped.
     */
    public RubinoPostMoreOptionsActivity(boolean isFirstTime, RubinoDraftManager.RubinoSendingPost sendingPost, PostSettingsCallback postSettingsCallback) {
        this.fragmentType = FragmentType.Rubino;
        fragmentName = "RubinoPostMoreOptionsActivity";
        this.sendingPost = sendingPost;
        if (sendingPost.post_settings != null)
            postSettingsObject = sendingPost.post_settings.copySetting();
        else
            postSettingsObject = new PostSettingsObject();
        this.postSettingsCallback = postSettingsCallback;
        this.isFirstTime = isFirstTime;
    }

    /**
     * editingPost and its getPost() must be non-null, since the settings are read through them
     * right away.
     */
    public RubinoPostMoreOptionsActivity(boolean isFirstTime, RubinoNewPostObject editingPost, PostSettingsCallback postSettingsCallback) {
        this.fragmentType = FragmentType.Rubino;
        fragmentName = "RubinoPostMoreOptionsActivity";
        this.isEditPost = true;
        this.editingPost = editingPost;
        if (editingPost.getPost().getSettings() != null)
            postSettingsObject = editingPost.getPost().getSettings().copySetting();
        else
            postSettingsObject = new PostSettingsObject();
        this.postSettingsCallback = postSettingsCallback;
        this.isFirstTime = isFirstTime;
    }

    @Override
    public boolean onFragmentCreate() {
        super.onFragmentCreate();
        // The rows appear only after this request emits or fails. On failure the rows fall back
        // to the stored or default profile setting.
        getProfileSettings();
        return true;
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {

        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString("more_options", R.string.more_options));
        actionBar.getTitleTextView().setPadding(0, 0, 0, 0);

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the action-bar back item. The settings are handed over before
                // finishFragment so the caller gets them, just as onBackPressed does.
                if (id == -1) {
                    postSettingsCallback.setSetting(postSettingsObject);
                    finishFragment();
                }
            }
        });

        listAdapter = new ListAdapter(context);

        FrameLayout fragmentContentView = new FrameLayout(context);
        fragmentView = fragmentContentView;

        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        listView = new RecyclerListView(context);
        // Predictive animations are turned off and the item animator is null, so the full
        // refreshes from notifyDataSetChanged rebind rows in place without animating them.
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        listView.setVerticalScrollBarEnabled(false);
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        fragmentContentView.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener((view, position) -> {
            // Clicks reach here only for rows the adapter reports as enabled, namely the three
            // toggles and the alt-text row, and this check drops the rest.
            if (!view.isEnabled()) {
                return;
            }
            if (position == writeAltTextRow) {
                // In edit mode, a post with a null file list opens nothing. With more than one
                // file, the multi-file screen returns a whole array; with one file, the single
                // result s is wrapped as a one-element array, so the callback always receives a
                // String[].
                if(isEditPost){
                    if(editingPost.getPost().getFile_list() == null)
                        return;
                    if(editingPost.getPost().getFile_list().size() > 1){
                        presentFragment(new RubinoAltTextActivity(editingPost, ss -> postSettingsCallback.setAltTextArray(ss)));
                    }else{
                        presentFragment(new RubinoWriteAltTextActivity(editingPost.getFirstFile(), s -> postSettingsCallback.setAltTextArray(new String[]{s})));
                    }
                }else {
                    // With 3 entries, RubinoAltTextActivity opens for the whole list. With exactly
                    // 1, entry 0 goes to the single-file screen. The list must not be empty, or
                    // get(0) throws.
                    if (sendingPost.entryList.size() > 1) {
                        presentFragment(new RubinoAltTextActivity(sendingPost.entryList, ss -> {
                            postSettingsCallback.setAltTextArray(ss);
                        }));
                    } else {
                        presentFragment(new RubinoWriteAltTextActivity(sendingPost.entryList.get(0), s -> postSettingsCallback.setAltTextArray(new String[]{s})));
                    }
                }
            } else if (view instanceof TextCheckCell) {
                TextCheckCell checkCell = (TextCheckCell) view;
                // The cell is flipped first, so the new checked state is what gets stored. From
                // then on the rows show the choices kept here, not the stored defaults.
                checkCell.setChecked(!checkCell.isChecked());
                isFirstTime = false;
                // The tapped position picks which field is written. All three fields hold the
                // cell's state after the flip, so a cell that was checked and is tapped stores
                // false.
                if (position == turnOffCommentRow) {
                    postSettingsObject.setHide_comment_count(checkCell.isChecked());
                } else if (position == hideLikeCountRow) {
                    postSettingsObject.setHide_like_count(checkCell.isChecked());
                } else if (position == hideShareCountRow) {
                    postSettingsObject.setHide_share_count(checkCell.isChecked());
                }
            }
        });

        return fragmentView;
    }

    @Override
    public boolean onBackPressed() {
        // Hardware back delivers the same object as the action-bar back item, so either way out
        // returns the current choices.
        postSettingsCallback.setSetting(postSettingsObject);
        return super.onBackPressed();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
    }

    void updateRows() {
        // Positions are rebuilt from zero in a fixed order: 0 first header, 1 comment toggle, 2
        // like toggle, 3 share toggle, 4 description, 5 divider, 6 second header, 7 alt text,
        // which leaves rowCount at 8.
        rowCount = 0;

        title1SectionRow = rowCount++;
        turnOffCommentRow = rowCount++;
        hideLikeCountRow = rowCount++;
        hideShareCountRow = rowCount++;

        description1Row = rowCount++;
        dividerRow1 = rowCount++;

        title2SectionRow = rowCount++;
        writeAltTextRow = rowCount++;

        // listAdapter is null if this runs before createView. In that case, setAdapter in
        // createView reads the rowCount already set here.
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebinding here, for example after returning from an alt-text screen, re-reads the stored
        // profile defaults into postSettingsObject if isFirstTime is still true.
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }


    private void getProfileSettings() {
       // The emitted GetProfileSettingOutput is not read. The request only decides when updateRows
       // runs, and the subscription is added to compositeDisposable.
       compositeDisposable.add(getRubinoCore().getProfileSetting().subscribeWith(new DisposableObserver<GetProfileSettingOutput>() {
            @Override
            public void onNext(GetProfileSettingOutput profileSetting) {
                updateRows();
            }

            @Override
            public void onError(Throwable e) {
                updateRows();
            }

            @Override
            public void onComplete() {
            }
        }));
    }
    /**
     * Returns the stored ProfileSetting, or a new one when none is stored. Callers test its values
     * with Boolean.TRUE.equals, so a null value reads as unchecked.
     */
    private ProfileSetting getOrCreateSetting() {
        ProfileSetting profileSetting = getRubinoCore().getProfileSettingsSharedPref();
        if (profileSetting == null) {
            profileSetting = new ProfileSetting();
        }

        return profileSetting;
    }
    /**
     * setSetting receives the whole edited settings object on exit, while setAltTextArray receives
     * one string per file as soon as an alt-text screen reports back.
     */
    public interface PostSettingsCallback {
        void setSetting(PostSettingsObject postSettingsObject);

        void setAltTextArray(String[] s);
    }

    class ListAdapter extends RecyclerListView.SelectionAdapter {
        Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Only the three toggle positions and the alt-text position are enabled. Headers, the
            // description and the divider stay inert, and the click listener returns early for
            // them.
            int position = holder.getAdapterPosition();
            return position == turnOffCommentRow
                    || position == hideLikeCountRow
                    || position == hideShareCountRow
                    || position == writeAltTextRow;
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            // View types match getItemViewType: 0 header, 1 toggle, 2 gray description text, 3
            // alt-text cell, 4 divider. The divider's height is 10 in raw pixels, not dp.
            switch (viewType) {
                case 1:
                    view = new TextCheckCell(mContext);
                    break;
                case 2:
                    view = ViewHelper.createTextViewGrayRubino(mContext, 14, false);
                    view.setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(21), AndroidUtilities.dp(10));
                    ((TextView) view).setGravity((LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT));
                    break;
                case 3:
                    TextCheckCell textCheckCell = new TextCheckCell(mContext);
                    view = textCheckCell;
                    textCheckCell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;

                case 4:
                    view = new View(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 10));
                    break;
                case 0:
                default:
                    HeaderCell headerCell = new HeaderCell(mContext);
                    view = headerCell;
                    headerCell.setTextColor(Theme.getColor(Theme.key_actionBarDefaultSubtitle));
                    view.setPadding(0, 0, 0, AndroidUtilities.dp(10));
                    break;
            }
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each case checks the position again, because types 0 and 1 each cover more than one
            // row.
            switch (holder.getItemViewType()) {
                case 0:
                    HeaderCell headerCell = (HeaderCell) holder.itemView;
                    if (position == title1SectionRow)
                        headerCell.setText(LocaleController.getString("postInteract", R.string.post_interact));
                    else if (position == title2SectionRow)
                        headerCell.setText(LocaleController.getString("accessibility", R.string.accessibility));
                    break;
                case 1:
                    TextCheckCell textCell = (TextCheckCell) holder.itemView;
                    textCell.setTitleTextSize(15);
                    textCell.setValueTextSize(14);
                    textCell.setTypeface(Theme.getRubinoTypeFaceBold(),Theme.getRubinoTypeFaceMedium());
                    if (position == turnOffCommentRow) {
                        boolean value ;
                        // On first binds, a stored hide_comment_count of TRUE shows checked and
                        // also overwrites the value copied from the post, while null or FALSE
                        // gives unchecked. Later binds show whatever the taps stored.
                        if(isFirstTime){
                            value = Boolean.TRUE.equals(getOrCreateSetting().getHide_comment_count());
                            postSettingsObject.setHide_comment_count(value);
                        }else {
                            value = postSettingsObject.getHide_comment_count();
                        }
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.turn_off_commenting), LocaleController.getString(R.string.turn_off_commenting_description), value, true, false);
                        textCell.setImageForCell(getThemedColor(Theme.key_windowBackgroundWhiteBlackText),R.drawable.ic_turn_off_commenting);
                    } else if (position == hideLikeCountRow) {
                        boolean value ;
                        // The same first-bind rule applies to the like count: the stored profile
                        // value wins over the post's copied value until the user taps a toggle.
                        if(isFirstTime){
                            value = Boolean.TRUE.equals(getOrCreateSetting().getHide_like_count());
                            postSettingsObject.setHide_like_count(value);
                        }else {
                            value = postSettingsObject.getHide_like_count();
                        }
                        textCell.setTextAndCheck(LocaleController.getString(R.string.hide_like_count), value, false);
                        textCell.setImageForCell(getThemedColor(Theme.key_windowBackgroundWhiteBlackText),R.drawable.ic_hide_like_count_on_this_post);
                    }
                    else if (position == hideShareCountRow) {
                        boolean value ;
                        // The share count follows the same rule as the two rows above.
                        if(isFirstTime){
                            value = Boolean.TRUE.equals(getOrCreateSetting().getHide_share_count());
                            postSettingsObject.setHide_share_count(value);
                        }else {
                            value = postSettingsObject.getHide_share_count();
                        }
                        textCell.setTextAndCheck(LocaleController.getString(R.string.hide_share_count), value, false);
                        textCell.setImageForCell(getThemedColor(Theme.key_windowBackgroundWhiteBlackText),R.drawable.ic_hide_share_count_on_this_post);
                    }
                    break;

                case 2:
                    TextView textView = (TextView) holder.itemView;
                    if (position == description1Row) {
                        textView.setText(LocaleController.getString("post_intract_details", R.string.post_intract_details));
                    }
                    break;
                case 3:
                    // The alt-text row reuses TextCheckCell but is bound with setTextAndValue and
                    // never given a checked state, and its click opens a screen rather than
                    // flipping a switch.
                    TextCheckCell altTextCell = (TextCheckCell) holder.itemView;
                    altTextCell.setTextAndValue(LocaleController.getString(R.string.write_alt_text),LocaleController.getString(R.string.write_alt_text_details),true,false);
                    altTextCell.setImageForCell(getThemedColor(Theme.key_windowBackgroundWhiteBlackText),R.drawable.ic_write_alt_text);
                    altTextCell.setTypeface(Theme.getRubinoTypeFaceBold(),Theme.getRubinoTypeFaceMedium());
                    break;
            }
        }

        @Override
        public int getItemViewType(int i) {

            // Positions not matched below fall back to type 0 and bind as a header with no text
            // set.
            if (i == title1SectionRow || i == title2SectionRow) {
                return 0;
            } else if (i == turnOffCommentRow || i == hideLikeCountRow || i == hideShareCountRow) {
                return 1;
            } else if (i == description1Row) {
                return 2;
            }else if( i == writeAltTextRow){
                return 3;
            } else if (i == dividerRow1) {
                return 4;
            }
            return 0;
        }
    }
}
