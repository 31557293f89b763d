/*
 * Shows a settings list with a spacer row and a row for who may reply to stories. Tapping that row
 * seeds currentTypeStory from the cached profile settings and opens a radio-button dialog that
 * edits it. Confirming writes the new label into the row and sends the value to the server through
 * setProfileSetting. Both adapters find each row's content by comparing positions with int row
 * fields, so updateRowsIds and updateRows must assign those fields before their adapters are
 * notified. currentTypeStory is shared by the dialog's adapter, its click listener, the OK button
 * and the tap handler.
 */
package ir.velsavan.iptv.fragment.messanger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import io.reactivex.observers.DisposableObserver;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.api.GetProfileSettingOutput;
import ir.jallavan.rubinonew.model.api.ProfileSettingKeysEnum;
import ir.jallavan.rubinonew.model.api.SetProfileSettingInput;
import ir.jallavan.rubinonew.model.api.StoryAllowReplyEnum;
import ir.jallavan.rubinonew.ui.RubinoCloseFriendsListActivity;
import ir.jallavan.rubinonew.ui.RubinoTextSettingsCell;
import ir.velsavan.iptv.UIView.UILinearLayout;
import ir.velsavan.iptv.dialog.JustLinearLayoutDialog;
import ir.velsavan.iptv.helper.DimensionHelper;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.model.FragmentType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.LoadingCell;
import org.melriria.ui.Cells.RadioCell;
import org.melriria.ui.Cells.RubinoRadioButtonCell;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.LaunchActivity;

/**
 * The constructor calls toggleTheme(false) and onFragmentDestroy calls toggleTheme(true), so the
 * two calls are paired over each instance's lifetime.
 */
public class RubinoStorySettingsActivity extends BaseFragment {

    /**
     * Item count returned by ListAdapter, so it must always be one more than the highest assigned
     * row index.
     */
    private int rowCount = 0;
    private int loadingRow;
    private int whiteSpace1;
    private RecyclerListView listView;
    private ListAdapter adapter;

    /**
     * Working selection for the dialog: reset from the cached setting on each tap, changed by
     * radio clicks, and handed to the listener on OK. Cancel leaves it as last clicked, but
     * nothing is saved.
     */
    private StoryAllowReplyEnum currentTypeStory;
    /**
     * Stays 0 until updateRows runs, so RadioButtonsAdapter reports no items before that. The -1
     * defaults below match no adapter position.
     */
    private int dialogRowCount = 0;
    private int storyAllFollowersRow = -1;
    private int storyFollowersFollowBackRow = -1;
    private int storyOffRow = -1;

    private int closeFriendsRow;
    private int replyToStoryRow;

    public RubinoStorySettingsActivity() {
        fragmentType = FragmentType.Rubino;
        toggleTheme(false);
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        toggleTheme(true);
    }

    /**
     * Rebuilds the main list layout: whiteSpace1 becomes 0, replyToStoryRow becomes 1 and rowCount
     * ends at 2. loadingRow and closeFriendsRow are -1, so no position matches them. The null
     * check skips the notify when the adapter has not been built yet.
     */
    private void updateRowsIds() {
        rowCount = 0;
        loadingRow = -1;

        whiteSpace1 = rowCount++;
        replyToStoryRow = rowCount++;
        closeFriendsRow = -1;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault));
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.StorySetting));
        actionBar.getTitleTextView().setPadding(0, 0, 0, 0);
        // Only id -1 is handled, and it closes the fragment; any other menu id is ignored.
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        fragmentView = new FrameLayout(context);
        FrameLayout frameLayout = (FrameLayout) fragmentView;
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        listView = new RecyclerListView(context);
        listView.setClipToPadding(false);
        // With no item animator, no layout animation and no predictive animations, each
        // notifyDataSetChanged redraws rows in place without animating them.
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        listView.setVerticalScrollBarEnabled(false);
        frameLayout.addView(listView, LayoutHelper.createFrame(-1, -1));
        listView.setAdapter(adapter = new ListAdapter(context));
        // Returns early when the fragment has no parent activity, so neither the close-friends
        // screen nor the dialog opens then.
        listView.setOnItemClickListener((view, position) -> {
            if (getParentActivity() == null) {
                return;
            }
            if (position == closeFriendsRow) {
                presentFragment(new RubinoCloseFriendsListActivity());
            } else if (position == replyToStoryRow) {
                // Without cached profile settings there is no current value to seed the dialog, so
                // the tap does nothing.
                if (getRubinoCore().getProfileSettingsSharedPref() == null) {
                    return;
                }
                currentTypeStory = getRubinoCore().getProfileSettingsSharedPref().getStory_allow_reply();
                // The dialog's radio rows are checked against currentTypeStory, which was set on
                // the line above, so the cached value starts out selected.
                showRadioButtonSelectionDialog(LocaleController.getString(R.string.rubino_privacy_3),
                        LocaleController.getString(R.string.confirm), new OnDialogResultListener() {
                            // Looked up by index among the list's current children when the
                            // listener is created, not when OK is pressed.
                            final View child = listView.getChildAt(position);

                            @Override
                            public void onResult(StoryAllowReplyEnum st) {

                                // The new value is shown and saved only when the captured child is
                                // a RubinoTextSettingsCell; otherwise the confirmed choice is
                                // dropped.
                                if (child instanceof RubinoTextSettingsCell) {
                                    ((RubinoTextSettingsCell) child).setValue(getNameOfSelectedTypeForStory(st));
                                    // The outer branch already matched replyToStoryRow, so this
                                    // resolves to story_allow_reply. That key is used as the map
                                    // key and as the single updated parameter.
                                    ProfileSettingKeysEnum updatedParam = null;
                                    if (position == replyToStoryRow) {
                                        updatedParam = ProfileSettingKeysEnum.story_allow_reply;
                                    }
                                    Map<ProfileSettingKeysEnum, Object> params = new HashMap<>();
                                    params.put(updatedParam, st);
                                    // The label is updated before the server answers, and a failed
                                    // save only shows a toast, so the row can show a value that
                                    // was not stored.
                                    onSaveClick(updatedParam, params);
                                }
                            }
                        });
            }
        });
        updateRowsIds();
        getProfileSettings();
        return fragmentView;
    }

    /**
     * Maps each of the three reply options to its label. Null or any other value returns an empty
     * string, so the row shows no value.
     */
    public String getNameOfSelectedTypeForStory(StoryAllowReplyEnum storyAllowReplyEnum) {
        if (storyAllowReplyEnum == StoryAllowReplyEnum.AllFollowers) {
            return LocaleController.getString(R.string.rubino_notif_any);
        } else if (storyAllowReplyEnum == StoryAllowReplyEnum.FollowersFollowBack) {
            return LocaleController.getString(R.string.rubino_followers_follow_back);
        } else if (storyAllowReplyEnum == StoryAllowReplyEnum.Off) {
            return LocaleController.getString(R.string.rubino_nobody);
        }
        return "";
    }

    /**
     * Builds the dialog in code on ApplicationLoader.applicationActivity and returns without
     * showing anything if that is null. The header, the radio list and an OK/Cancel footer are
     * stacked in one vertical layout.
     */
    public void showRadioButtonSelectionDialog(String headerText, String okButtonText, OnDialogResultListener onDialogResultListener) {
        LaunchActivity activity = ApplicationLoader.applicationActivity;
        if (activity == null) {
            return;
        }
        UILinearLayout linearLayout = new UILinearLayout();
        linearLayout.createView(activity);
        JustLinearLayoutDialog dialog = new JustLinearLayoutDialog(activity, linearLayout.view);
        linearLayout.linearLayout.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
        linearLayout.linearLayout.removeAllViews();
        linearLayout.linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        float screenwidth = DimensionHelper.getScreenWidth(activity);
        // The width is the smaller of dp(300) and 0.73333335 of the screen width. For example, at
        // 1080 px wide where dp(300) is 900, 1080 × 0.73333335 ≈ 792, so the width is 792.
        linearLayout.linearLayout.getLayoutParams().width = (int) Math.min(AndroidUtilities.dp(300), (screenwidth * 0.73333335f));

        TextView headerTV = new TextView(activity);
        headerTV.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        headerTV.setTypeface(Theme.getRubinoTypeFaceRegular());
        headerTV.setGravity(Gravity.CENTER_HORIZONTAL);
        headerTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        headerTV.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16));
        headerTV.setText(headerText);

        linearLayout.linearLayout.addView(headerTV, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 16f, 0f, 0f));

        RecyclerListView recyclerListView = new RecyclerListView(activity);
        recyclerListView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        linearLayout.linearLayout.addView(recyclerListView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 8f, 0f, 0f));
        // The adapter gets getContext() while the other dialog views use the activity.
        recyclerListView.setAdapter(new RadioButtonsAdapter(getContext()));

        // Must run before the first layout, because it sets dialogRowCount to 3; until then the
        // adapter reports zero rows.
        updateRows(recyclerListView);

        recyclerListView.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onItemClick(View view, int position) {

                // Clicks on any position other than the three option rows are ignored.
                if (position == storyAllFollowersRow || position == storyFollowersFollowBackRow || position == storyOffRow) {
                    StoryAllowReplyEnum newSelectedStatus; // 0 > any , 1 > follow back , 2 > nobody

                    if (position == storyAllFollowersRow) {
                        newSelectedStatus = StoryAllowReplyEnum.AllFollowers;
                    } else if (position == storyFollowersFollowBackRow) {
                        newSelectedStatus = StoryAllowReplyEnum.FollowersFollowBack;
                    } else {
                        newSelectedStatus = StoryAllowReplyEnum.Off;
                    }

                    // Clicking the option that is already selected returns early, so there is no
                    // rebind.
                    if (newSelectedStatus == currentTypeStory) {
                        return;
                    }
                    currentTypeStory = newSelectedStatus;
                    updateRows(recyclerListView);
                }
            }
        });

        TextView okButton = new TextView(activity);
        okButton.setTextColor(Color.parseColor("#4d60f0"));
        okButton.setTypeface(Theme.getRubinoTypeFaceRegular());
        okButton.setGravity(Gravity.CENTER);
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        okButton.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));
        okButton.setText(okButtonText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no listener was given, OK neither dismisses nor reports anything, and the
                // dialog stays open.
                if (onDialogResultListener != null) {
                    dialog.dismiss();
                    // The dialog is dismissed first, then the listener receives currentTypeStory
                    // as the radio clicks left it.
                    onDialogResultListener.onResult(currentTypeStory);
                }
            }
        });
        TextView cancelBtn = new TextView(activity);
        cancelBtn.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
        cancelBtn.setTypeface(Theme.getRubinoTypeFaceRegular());
        cancelBtn.setGravity(Gravity.CENTER);
        cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cancelBtn.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));
        cancelBtn.setText(LocaleController.getString(R.string.Cancel));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        View divider = new View(getContext());
        divider.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));

        LinearLayout buttonsFooterView = new LinearLayout(getContext());
        buttonsFooterView.setOrientation(LinearLayout.HORIZONTAL);
        buttonsFooterView.addView(okButton, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f, Gravity.CENTER_VERTICAL));
        buttonsFooterView.addView(divider, LayoutHelper.createLinear(1, 24, Gravity.CENTER_VERTICAL));
        buttonsFooterView.addView(cancelBtn, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f, Gravity.CENTER_VERTICAL));

        linearLayout.linearLayout.addView(buttonsFooterView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        dialog.show();
    }

    /**
     * Assigns fixed positions 0, 1 and 2 and a count of 3 on every call. It then re-checks each
     * attached child that is a RadioCell against currentTypeStory, with animation, and finally
     * rebinds every row so each RubinoRadioButtonCell takes its checked state from
     * currentTypeStory.
     */
    private void updateRows( RecyclerListView recyclerListView) {

        dialogRowCount = 0;
        storyAllFollowersRow = dialogRowCount++;
        storyFollowersFollowBackRow = dialogRowCount++;
        storyOffRow = dialogRowCount++;

        int count = recyclerListView.getChildCount();
        for (int a = 0; a < count; a++) {
            View child = recyclerListView.getChildAt(a);
            if (child instanceof RadioCell) {
                RecyclerView.ViewHolder holder = recyclerListView.findContainingViewHolder(child);
                if (holder != null) {
                    // getAdapterPosition returns -1 when the holder has no position; such a cell,
                    // like any unmatched position, falls into the Off branch below.
                    int adapterPosition = holder.getAdapterPosition();
                    RadioCell radioCell = (RadioCell) child;
                    StoryAllowReplyEnum newValue;
                    if (adapterPosition == storyAllFollowersRow) {
                        newValue = StoryAllowReplyEnum.AllFollowers;
                    } else if (adapterPosition == storyFollowersFollowBackRow) {
                        newValue = StoryAllowReplyEnum.FollowersFollowBack;
                    } else {
                        newValue = StoryAllowReplyEnum.Off;
                    }
                    radioCell.setChecked(currentTypeStory == newValue, true);
                }
            }

        }
        recyclerListView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Both onNext and onError call updateRowsIds, so the list is laid out whether or not the
     * request succeeds. The output is not read here; the reply row reads the cached shared
     * preference when it is bound. The subscription is added to compositeDisposable, which holds
     * the fragment's other subscriptions.
     */
    private void getProfileSettings() {
        compositeDisposable.add(getRubinoCore().getProfileSetting()
                .subscribeWith(new DisposableObserver<GetProfileSettingOutput>() {
                    @Override
                    public void onNext(GetProfileSettingOutput profileSettingOutput) {
                        updateRowsIds();
                    }

                    @Override
                    public void onError(Throwable e) {
                        updateRowsIds();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Sends the whole params map and marks only updatedParam as changed. A success result is
     * ignored, and an error shows a toast without reverting the row's label.
     */
    private void onSaveClick(ProfileSettingKeysEnum updatedParam, Map<ProfileSettingKeysEnum, Object> params) {
        SetProfileSettingInput input = new SetProfileSettingInput();
        input.setSettings(params);
        Set<ProfileSettingKeysEnum> updatedList = new HashSet<>();
        updatedList.add(updatedParam);
        input.setUpdated_parameters(updatedList);
        getRubinoCore().setProfileSetting(input, new LoadListener<GetProfileSettingOutput>() {
            @Override
            public void onDidLoad(GetProfileSettingOutput object) {
            }

            @Override
            public void onError(Exception ex) {
                ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.error_on_save_profile_setting));
            }
        });
    }

    /**
     * Supplies the main list: rowCount items, with each position's view type and content chosen by
     * comparing it with the row fields.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Type 0 is a 12dp spacer, type 3 and any unknown type get a text cell, and type 4 a
            // loading cell.
            switch (viewType) {
                case 0:
                    view = new View(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(12)));
                    break;
                case 3:
                default:
                    view = new RubinoTextSettingsCell(mContext, getResourceProvider());
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;
                case 4:
                    view = new LoadingCell(mContext);
                    break;
            }
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // Only type 3 rows have content to bind; spacer and loading rows are left as created.
            switch (holder.getItemViewType()) {
                case 3:
                    RubinoTextSettingsCell rubinoTextSettingsCell = (RubinoTextSettingsCell) holder.itemView;
                    rubinoTextSettingsCell.showArrowIcon(true);
                    // The position is stored as the cell's tag.
                    rubinoTextSettingsCell.setTag(position);

                    if (position == closeFriendsRow) {
                        rubinoTextSettingsCell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item6), R.drawable.ic_rubino_settings_close_friends);
                    } else if (position == replyToStoryRow) {
                        rubinoTextSettingsCell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item9), R.drawable.ic_rubino_settings_reply_story);
                        // A value is set only when both the cached settings and their
                        // story_allow_reply are non-null; otherwise no value is set here.
                        if (getRubinoCore().getProfileSettingsSharedPref() != null) {
                            if (getRubinoCore().getProfileSettingsSharedPref().getStory_allow_reply() != null) {
                                rubinoTextSettingsCell.setValue(getNameOfSelectedTypeForStory(getRubinoCore().getProfileSettingsSharedPref().getStory_allow_reply()));
                            }
                        }
                    }
                    break;
            }
        }

        /**
         * Row 1 yields 3 and row 0 yields 0. The -1 fields never match a real position, and any
         * other position also falls back to 0.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == replyToStoryRow ||
                    position == closeFriendsRow) {
                return 3;
            } else if (position == loadingRow) {
                return 4;
            } else if (position == whiteSpace1) {
                return 0;
            }
            return 0;
        }
    }

    /**
     * Supplies the dialog's option list: dialogRowCount rows of one view type. Each row is
     * labelled by comparison with the story*Row fields and checked when currentTypeStory equals
     * its option.
     */
    private class RadioButtonsAdapter extends RecyclerListView.SelectionAdapter {

        private Context mContext;

        public RadioButtonsAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public int getItemCount() {
            return dialogRowCount;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RubinoRadioButtonCell rubinoRadioButtonCell = new RubinoRadioButtonCell(mContext);
            // Bottom padding of 10dp spaces the stacked options apart.
            rubinoRadioButtonCell.setPadding(0, 0, 0, AndroidUtilities.dp(10));
            return new RecyclerListView.Holder(rubinoRadioButtonCell);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RubinoRadioButtonCell rubinoRadioButtonCell = (RubinoRadioButtonCell) holder.itemView;
            if (position == storyAllFollowersRow) {
                rubinoRadioButtonCell.setTextAndValue(LocaleController.getString(R.string.rubino_notif_any), null, currentTypeStory == StoryAllowReplyEnum.AllFollowers);
            } else if (position == storyFollowersFollowBackRow) {
                rubinoRadioButtonCell.setTextAndValue(LocaleController.getString(R.string.rubino_followers_follow_back), null, currentTypeStory == StoryAllowReplyEnum.FollowersFollowBack);
            } else if (position == storyOffRow) {
                rubinoRadioButtonCell.setTextAndValue(LocaleController.getString(R.string.rubino_nobody), null, currentTypeStory == StoryAllowReplyEnum.Off);
            }
        }
    }


    /**
     * Callback that receives the option selected when OK is pressed.
     */
    public interface OnDialogResultListener {
        void onResult(StoryAllowReplyEnum storyAllowReplyEnum);
    }

}
