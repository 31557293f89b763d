/*
 * Shows one of two Rubino settings pages as a list of switch rows and sends each toggle to the
 * server through getRubinoCore().setProfileSetting. The constructor's type picks the page,
 * updateRows assigns row positions for that page, and the adapter and the click listener both
 * compare positions against those fields to decide which setting a row stands for. Notification
 * rows read and write a muted map taken from the stored profile setting, showing a switch as on
 * when that type is not muted, while the hide-count rows read the stored hide_like_count and
 * hide_share_count flags. A click flips the switch at once and then sends the request; only the
 * error callbacks act afterwards. createView must create the adapter before calling updateRows so
 * that updateRows can notify it.
 */
package ir.velsavan.iptv.fragment.messanger;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.jallavan.rubinonew.model.api.ProfileSetting;
import ir.jallavan.rubinonew.model.api.ProfileSettingKeysEnum;
import ir.jallavan.rubinonew.model.api.RubinoMutedNotifEnum;
import ir.jallavan.rubinonew.model.api.SetProfileSettingInput;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.model.FragmentType;

import java.util.HashMap;
import java.util.Map;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.TextCheckCell;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;

public class RubinoNotificationSettingsActivity extends BaseFragment {

    private ListAdapter listAdapter;
    private RecyclerListView listView;

    // 0 = hide like/share count settings, 1 = muted notification settings
    private int pageType;


    /**
     * Number of rows on the current page, returned by getItemCount: 7 on the notification page, 2
     * on the hide-count page and 0 for any other type.
     */
    int rowCount;


    /**
     * Positions of the notification rows; each stays -1 unless pageType is 1, and -1 never equals
     * an adapter position, so an unused row is never bound or matched on click.
     */
    int likeRow;
    int tagRow;
    int commentRow;

    int followerRow;
    int followingRow;
    int collaboratorRow;
    int anyRow;

    /**
     * Positions of the hide-count rows, assigned only when pageType is 0.
     */
    int hideLikeCountRow;
    int hideShareCountRow;


    /**
     * The type is stored without a check, so a value other than 0 or 1 gives a page with no title
     * and no rows.
     */
    public RubinoNotificationSettingsActivity(int type) {
        super();
        fragmentType = FragmentType.Rubino;
        this.pageType = type;
        fragmentName= "RubinoNotificationSettingsActivity";
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.arrow_back_grey);

        actionBar.setAllowOverlayTitle(true);

        // Any pageType other than 0 or 1 leaves the title unset.
        if (pageType ==0) {
            actionBar.setTitle(LocaleController.getString("rubino_settings_item11", R.string.rubino_settings_item11));
        } else {
            if (pageType == 1)
                actionBar.setTitle(LocaleController.getString("rubino_settings_item3", R.string.rubino_settings_item3));
        }

        actionBar.getTitleTextView().setPadding(0, 0, 0, 0);

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Menu id -1 closes the fragment; every other id is ignored.
                if (id == -1) {
                    finishFragment();
                }
            }
        });


        // The adapter exists before updateRows runs at the end of this method, so the
        // notifyDataSetChanged there reaches it.
        listAdapter = new ListAdapter(context);

        fragmentView = new FrameLayout(context);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        listView = new RecyclerListView(context);
        // Predictive animations are off here, and the item and layout animators are cleared below,
        // so rows redraw in place when the adapter is notified.
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        listView.setVerticalScrollBarEnabled(false);
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        listView.setAdapter(listAdapter);

        // isEnabled returns true for every row, so the filtering happens here: only enabled
        // TextCheckCell views go on to change a setting.
        listView.setOnItemClickListener((view, position) -> {
            if (!view.isEnabled()) return;
            if (!(view instanceof TextCheckCell)) return;
            TextCheckCell cell = (TextCheckCell) view;
            // The switch is flipped before the request is sent. Both pages roll it back on error.
            boolean newVal = !cell.isChecked();
            cell.setChecked(newVal);
            if (pageType == 1) {
                // The map comes from the stored profile setting, with missing types defaulted to
                // not muted; it is changed in place and then sent whole.
                Map<RubinoMutedNotifEnum, Boolean> mutedMap = getOrCreateMutedMap();
                RubinoMutedNotifEnum type = null;
                if (position == likeRow) type = RubinoMutedNotifEnum.like;
                else if (position == commentRow) type = RubinoMutedNotifEnum.comment;
                else if (position == tagRow) type = RubinoMutedNotifEnum.tag;
                else if (position == followerRow) type = RubinoMutedNotifEnum.follower;
                else if (position == followingRow) type = RubinoMutedNotifEnum.following;
                else if (position == collaboratorRow) type = RubinoMutedNotifEnum.collaborator;
                else if (position == anyRow) type = RubinoMutedNotifEnum.any;
                // A position that matches no notification row ends here and sends no request.
                if (type == null) return;
                // oldValue is the switch state before the click, where on means not muted.
                // Example: like is not muted, so the switch is on; a click gives newVal false and
                // oldValue true, and the map records like as true, meaning muted.
                boolean oldValue = !Boolean.TRUE.equals(mutedMap.get(type));
                mutedMap.put(type, !newVal);
                updateProfileSettingWithRollback(type, oldValue, newVal, cell, mutedMap);
            } else if (pageType == 0) {
                // The map holds only the clicked key; since rowCount is 2 on this page, both
                // positions always match one of the two keys.
                Map<ProfileSettingKeysEnum, Object> map = new HashMap<>();
                ProfileSettingKeysEnum key = null;
                if (position == hideLikeCountRow) key = ProfileSettingKeysEnum.hide_like_count;
                else if (position == hideShareCountRow) key = ProfileSettingKeysEnum.hide_share_count;
                map.put(key, newVal);
                // Only the changed key is sent. On error a toast is shown and the rows are rebound
                // from the stored setting.
                onSaveClick(key, map);
            }
        });

        updateRows();
        return fragmentView;
    }

    /**
     * Resets every row index to -1, numbers the current page's rows from 0 in display order, then
     * rebinds the list.
     */
    void updateRows() {
        rowCount = 0;

        likeRow=-1;
        tagRow=-1;
        commentRow =-1;
        followerRow=-1;
        followingRow=-1;
        collaboratorRow=-1;
        anyRow=-1;

        hideLikeCountRow = -1;
        hideShareCountRow = -1;

        // On the notification page this gives like 0, tag 1, comment 2, follower 3, following 4,
        // collaborator 5 and any 6, so rowCount ends at 7.
        if (pageType ==1)
        {
            likeRow = rowCount++;
            tagRow = rowCount++;
            commentRow = rowCount++;
            followerRow = rowCount++;
            followingRow = rowCount++;
            collaboratorRow = rowCount++;
            anyRow = rowCount++;
        }
        else if (pageType==0){
            hideLikeCountRow = rowCount++;
            hideShareCountRow = rowCount++;
        }

        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }


    /**
     * Returns a new empty map, attached to nothing, when no profile setting is stored. Otherwise
     * it returns the setting's muted map, first attaching a new map through setMuted_notif if the
     * setting has none, and adds FALSE for each enum value that has no entry.
     */
    private Map<RubinoMutedNotifEnum, Boolean> getOrCreateMutedMap() {
        if (getRubinoCore().getProfileSettingsSharedPref() == null) {
            return new HashMap<>();
        }
        ProfileSetting setting = getRubinoCore().getProfileSettingsSharedPref();
        if (setting == null) {
            setting = new ProfileSetting();
        }
        // Edits made to this map reach the setting object only if getMuted_notif hands back its
        // own map.
        Map<RubinoMutedNotifEnum, Boolean> mutedMap = setting.getMuted_notif();
        if (mutedMap == null) {
            mutedMap = new HashMap<>();
            setting.setMuted_notif(mutedMap);
        }
        for (RubinoMutedNotifEnum key : RubinoMutedNotifEnum.values()) {
            if (!mutedMap.containsKey(key)) {
                mutedMap.put(key, Boolean.FALSE);
            }
        }
        return mutedMap;
    }
    /**
     * Used by bindSwitchItem so that the rows still bind, with every flag off, when no setting is
     * stored.
     */
    private ProfileSetting getOrCreateSetting() {
        ProfileSetting setting = getRubinoCore().getProfileSettingsSharedPref();
        return setting == null ? new ProfileSetting() : setting;
    }


    /**
     * Sends the whole muted map under the muted_notif key, which is the only entry in
     * updated_parameters. oldValue is the switch state from before the click, and the rollback
     * below restores both the map entry and the switch from it.
     */
    private void updateProfileSettingWithRollback(final RubinoMutedNotifEnum type, final boolean oldValue, final boolean newValue, final TextCheckCell cell, final Map<RubinoMutedNotifEnum, Boolean> mutedMap) {
        SetProfileSettingInput input = new SetProfileSettingInput();
        java.util.Set<ProfileSettingKeysEnum> updatedParameters = new java.util.HashSet<>();
        updatedParameters.add(ProfileSettingKeysEnum.muted_notif);
        input.setUpdated_parameters(updatedParameters);
        java.util.Map<ProfileSettingKeysEnum, Object> settings = new java.util.HashMap<>();
        settings.put(ProfileSettingKeysEnum.muted_notif, mutedMap);
        input.setSettings(settings);
        getRubinoCore().setProfileSetting(input, new ir.aaap.messengercore.LoadListener<ir.jallavan.rubinonew.model.api.GetProfileSettingOutput>() {
            @Override
            public void onError(Exception e) {
                // rollback; the map stores the muted state, the cell shows the enabled state
                mutedMap.put(type, !oldValue);
                cell.setChecked(oldValue);
                ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.error_on_save_profile_setting));
            }
            @Override
            public void onDidLoad(ir.jallavan.rubinonew.model.api.GetProfileSettingOutput profileSettingOutput) { }
        });
    }
    /**
     * The key becomes the only entry of updated_parameters, while the map is sent as the settings
     * and carries that key with the new switch value.
     */
    private void onSaveClick(final ProfileSettingKeysEnum key, Map<ProfileSettingKeysEnum, Object> map) {

        ir.jallavan.rubinonew.model.api.SetProfileSettingInput setProfileSettingInput = new ir.jallavan.rubinonew.model.api.SetProfileSettingInput();
        setProfileSettingInput.setSettings(map);
        java.util.Set<ProfileSettingKeysEnum> updatedParameters = new java.util.HashSet<>();
        updatedParameters.add(key);
        setProfileSettingInput.setUpdated_parameters(updatedParameters);

        // send
        getRubinoCore().setProfileSetting(setProfileSettingInput, new ir.aaap.messengercore.LoadListener<ir.jallavan.rubinonew.model.api.GetProfileSettingOutput>() {
            @Override
            public void onError(Exception e) {
                // The rebind reads the stored setting through getOrCreateSetting, so the switch
                // shows whatever that setting holds instead of the optimistic flip.
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
                ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.error_on_save_profile_setting));
            }

            @Override
            public void onDidLoad(ir.jallavan.rubinonew.model.api.GetProfileSettingOutput profileSettingOutput) {
            }
        });
    }


    /**
     * Uses a single view type in which every row is a TextCheckCell; onBindViewHolder chooses what
     * each row shows by comparing its position with the row fields of the enclosing fragment.
     */
    class ListAdapter extends RecyclerListView.SelectionAdapter {
        Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }


        /**
         * The switch is on when the type is not muted, and a type missing from the map counts as
         * not muted. The icon view is then forced to a 24dp square.
         */
        private void bindMutedItem(TextCheckCell cell, int textResId, int iconResId, RubinoMutedNotifEnum type) {
            Map<RubinoMutedNotifEnum, Boolean> mutedMap = getOrCreateMutedMap();
            boolean muted = Boolean.TRUE.equals(mutedMap.get(type));
            boolean enabled = !muted;
            cell.setTextAndCheck(LocaleController.getString(textResId), enabled, false);
            cell.setImageForCell(getThemedColor(Theme.key_rubinoBlackColor), iconResId);
            ViewGroup.LayoutParams imageLayoutParams = cell.imageView.getLayoutParams();
            imageLayoutParams.width = AndroidUtilities.dp(24f);
            imageLayoutParams.height = AndroidUtilities.dp(24f);
            cell.imageView.setLayoutParams(imageLayoutParams);
        }


        /**
         * The switch is on only when the stored flag is TRUE; a null flag leaves it off.
         */
        private void bindSwitchItem(TextCheckCell cell, int textResId, int iconResId, ProfileSettingKeysEnum key) {
            ProfileSetting setting = getOrCreateSetting();


            boolean checked = false;
            if (key == ProfileSettingKeysEnum.hide_like_count) checked = Boolean.TRUE.equals(setting.getHide_like_count());
            else if (key == ProfileSettingKeysEnum.hide_share_count) checked = Boolean.TRUE.equals(setting.getHide_share_count());
            cell.setTextAndCheck(LocaleController.getString(textResId), checked, false);
            cell.setImageForCell(getThemedColor(Theme.key_rubinoBlackColor), iconResId);
            ViewGroup.LayoutParams imageLayoutParams = cell.imageView.getLayoutParams();
            imageLayoutParams.width = AndroidUtilities.dp(24f);
            imageLayoutParams.height = AndroidUtilities.dp(24f);
            cell.imageView.setLayoutParams(imageLayoutParams);
        }



        @Override
        public int getItemCount() {
            // Changes only when updateRows runs, which ends with notifyDataSetChanged so the list
            // rereads the count.
            return rowCount;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        /**
         * viewType is ignored because every row uses the same cell, styled here with the Rubino
         * text size, color and typeface.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextCheckCell textCell =new TextCheckCell(mContext);
            textCell.setTitleTextSize(16);
            textCell.textView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
            textCell.setTypeface(Theme.getRubinoTypeFaceRegular());
            View view = textCell;
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextCheckCell cell = (TextCheckCell) holder.itemView;
            // At most one branch can match, because the fields in use hold distinct positions and
            // the unused ones are -1.
            if (position == likeRow)
                bindMutedItem(cell, R.string.rubino_notif_like, R.drawable.ic_like_out_line, RubinoMutedNotifEnum.like);
            else if (position == tagRow)
                bindMutedItem(cell, R.string.rubino_notif_tag, R.drawable.ic_rubino_settings_tag, RubinoMutedNotifEnum.tag);
            else if (position == commentRow)
                bindMutedItem(cell, R.string.rubino_notif_commnet, R.drawable.ic_rubino_settings_comment, RubinoMutedNotifEnum.comment);
            else if (position == followerRow)
                bindMutedItem(cell, R.string.rubino_notif_follower, R.drawable.followers, RubinoMutedNotifEnum.follower);
            else if (position == followingRow)
                bindMutedItem(cell, R.string.rubino_notif_following, R.drawable.followers, RubinoMutedNotifEnum.following);
            else if (position == collaboratorRow)
                bindMutedItem(cell, R.string.rubino_notif_collaborator, R.drawable.ic_collab, RubinoMutedNotifEnum.collaborator);
            else if (position == anyRow)
                bindMutedItem(cell, R.string.rubino_notif_any, R.drawable.ic_rubino_settings_notification, RubinoMutedNotifEnum.any);
            else if (position == hideLikeCountRow)
                bindSwitchItem(cell, R.string.rubino_hide_like_count_profile_setting, R.drawable.ic_hide_like_count_on_this_post, ir.jallavan.rubinonew.model.api.ProfileSettingKeysEnum.hide_like_count);
            else if (position == hideShareCountRow)
                bindSwitchItem(cell, R.string.rubino_hide_share_count_profile_setting, R.drawable.ic_hide_share_count_on_this_post, ir.jallavan.rubinonew.model.api.ProfileSettingKeysEnum.hide_share_count);
        }
    }
}
