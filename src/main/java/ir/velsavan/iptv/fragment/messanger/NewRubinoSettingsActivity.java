/*
 * Builds the Rubino profile settings screen as a single list whose rows appear or disappear
 * depending on the current profile's permissions and on the stored profile settings. updateRowsIds
 * gives every visible row a consecutive adapter position, and ListAdapter reads those same int
 * fields to choose each row's view type, label and value. Tapping a row either opens another
 * screen or, for the four privacy rows, opens a radio-button dialog. That dialog uses its own row
 * fields and shares the fields currentType, currentTypeStory and currentHideComment with the
 * fragment. When the dialog is confirmed, the row's displayed value is updated and a one-key
 * setting change is sent through getRubinoCore().setProfileSetting. createView builds the list,
 * lays out the rows once, and then requests the settings, which lays them out again.
 */
package ir.velsavan.iptv.fragment.messanger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import io.reactivex.observers.DisposableObserver;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.GetProfileAdminsOutput;
import ir.jallavan.rubinonew.model.api.GetProfileSettingOutput;
import ir.jallavan.rubinonew.model.api.PrivacyContactsEnum;
import ir.jallavan.rubinonew.model.api.ProfileSettingKeysEnum;
import ir.jallavan.rubinonew.model.api.SetProfileSettingInput;
import ir.jallavan.rubinonew.model.api.StoryAllowReplyEnum;
import ir.jallavan.rubinonew.ui.RubinoCloseFriendsListActivity;
import ir.jallavan.rubinonew.ui.RubinoSelectAdminListActivity;
import ir.jallavan.rubinonew.ui.RubinoTextSettingsCell;
import ir.velsavan.iptv.UIView.UILinearLayout;
import ir.velsavan.iptv.dialog.JustLinearLayoutDialog;
import ir.velsavan.iptv.dialog.LoadingDialog;
import ir.velsavan.iptv.fragment.RubinoBookmarkedPostsActivity;
import ir.velsavan.iptv.fragment.rubino.NewRubinoProfileListActivity;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileListActivity;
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
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.HeaderCell;
import org.melriria.ui.Cells.LoadingCell;
import org.melriria.ui.Cells.RadioCell;
import org.melriria.ui.Cells.RubinoRadioButtonCell;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.LaunchActivity;

public class NewRubinoSettingsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Null until createView builds the list. updateRowsIds checks it before notifying, so the row
     * layout can be computed without a list.
     */
    private ListAdapter adapter;
    private RecyclerListView listView;

    /**
     * Number of rows in the main list, returned by ListAdapter.getItemCount. updateRowsIds
     * recomputes it from scratch on every call.
     */
    private int rowCount = 0;
    /**
     * Number of rows in the selection dialog that is currently open, returned by
     * RadioButtonsAdapter.getItemCount. updateRows sets it to 2 for the comment choices and 3 for
     * the other groups.
     */
    private int dialogRowCount = 0;

    /**
     * Each row field holds that row's adapter position, or -1 when the row is hidden. Adapter
     * positions are never negative, so a -1 row never matches a click, a bind or a view-type test.
     * whiteSpace1 is never assigned and stays 0, but getItemViewType always resolves position 0
     * first as a section header or as the delete row.
     */
    private int whiteSpace1;
    private int contentSectionRow;
    private int bookmarkRow;
    private int messageReceiverRow;
    private int messageOwnerRow;
    private int grayDivider1;
    private int whiteSpace2;
    private int notificationsSectionRow;
    private int manageNotificationsRow;
    private int grayDivider2;
    private int whiteSpace3;
    private int usersSectionRow;
    private int manageAdminsRow;
    private int blockedUsersRow;
    private int closeFriendsRow;
    private int whiteSpace4;
    private int grayDivider3;
    private int privacySectionRow;
    private int manageDirectRow;
    private int commentRow;
    private int replyToStoryRow;
    private int tagRow;
    private int loadingRow;
    private int hidePostStatisticsRow;
    private int grayDivider4;
    private int deleteProfileRow;

    /**
     * Row positions inside the selection dialog. updateRows numbers only the group being shown,
     * from 0, and leaves the other two groups at -1.
     */
    private int everybodyRow = -1;
    private int myContactsRow = -1;
    private int nobodyRow = -1;

    private int storyAllFollowersRow = -1;
    private int storyFollowersFollowBackRow = -1;
    private int storyOffRow = -1;

    private int commentEverybodyRow = -1;
    private int commentNobodyRow = -1;


    /**
     * Working value for the direct-message and tag dialogs. It is loaded from the stored settings
     * when a row is tapped, changed by radio clicks, and handed to the listener on confirm.
     */
    private PrivacyContactsEnum currentType;
    /**
     * Working value for the story-reply dialog, with the same lifecycle as currentType.
     */
    private StoryAllowReplyEnum currentTypeStory;
    /**
     * Working value for the comment dialog: true selects the "nobody" choice and false selects
     * "everybody".
     */
    private boolean currentHideComment;
    /**
     * Decides whether messageReceiverRow and deleteProfileRow appear, and supplies the id and
     * username used for deletion.
     */
    RubinoProfileObject profileObject;

    /**
     * Marks the fragment as a Rubino screen and keeps the profile whose settings are shown.
     */
    public NewRubinoSettingsActivity(RubinoProfileObject profileObject) {
        fragmentType = FragmentType.Rubino;
        this.profileObject = profileObject;
    }

    /**
     * Rebuilds every row position in display order. Each section claims a header, then its items,
     * then a spacer and a gray divider. If no item of a section is allowed, the section's header
     * slot is given back. Example: with post-action, manage-setting and profile-action
     * permissions, a main profile and no message owner, the rows are: content 0, bookmark 1,
     * receiver 2, spacer 3, divider 4, notifications header 5, its item 6, spacer 7, divider 8,
     * users header 9, blocked 10, close friends 11, spacer 12, divider 13, privacy header 14 with
     * items 15 through 19. That gives rowCount 20.
     */
    private void updateRowsIds() {
        rowCount = 0;
        // Hidden rows are reset to -1 so that positions from an earlier pass cannot keep matching
        // after permissions or settings change.
        loadingRow = -1;
        bookmarkRow = -1;
        messageReceiverRow = -1;
        messageOwnerRow = -1;
        grayDivider1 = -1;
        notificationsSectionRow = -1;
        manageNotificationsRow = -1;
        grayDivider2 = -1;
        usersSectionRow = -1;
        manageAdminsRow = -1;
        blockedUsersRow = -1;
        closeFriendsRow = -1;
        grayDivider3 = -1;
        privacySectionRow = -1;
        manageDirectRow = -1;
        commentRow = -1;
        replyToStoryRow = -1;
        tagRow = -1;
        hidePostStatisticsRow = -1;
        grayDivider4 = -1;
        deleteProfileRow = -1;

        // The header takes position 0 before it is known whether the section has any item. The
        // check below undoes this when it has none.
        contentSectionRow = rowCount++;

        if (getRubinoCore().hasPermissionPostAction()) {
            bookmarkRow = rowCount++;
        }
        if (profileObject.isMainOrOwner()) {
            messageReceiverRow = rowCount++;
        }
        // This row depends on the stored settings, so it may only appear after getProfileSettings
        // has finished and called this method again.
        if (getRubinoCore().getProfileSettingsSharedPref() != null && getRubinoCore().getProfileSettingsSharedPref().getMessage_owner_profile() != null) {
            messageOwnerRow = rowCount++;
        }
        // With no content item, rowCount goes back from 1 to 0, so the next section starts at
        // position 0 and no gap is left.
        if (bookmarkRow < 0 && messageReceiverRow < 0 && messageOwnerRow < 0) {
            contentSectionRow = -1;
            rowCount--;
        } else {
            // A non-empty section is closed by a white spacer and then a gray divider.
            whiteSpace2 = rowCount++;
            grayDivider1 = rowCount++;
        }

        // The notifications section always has its single item, so it needs no empty-section
        // check.
        if (getRubinoCore().hasPermissionManageSetting()) {
            notificationsSectionRow = rowCount++;
            manageNotificationsRow = rowCount++;
            whiteSpace3 = rowCount++;
            grayDivider2 = rowCount++;
        }

        usersSectionRow = rowCount++;
        // Each item of the users section is gated by its own permission. blocked users and close
        // friends share one permission.
        if (getRubinoCore().hasPermissionAddAdmin()) {
            manageAdminsRow = rowCount++;
        }
        if (getRubinoCore().hasPermissionProfileAction()) {
            blockedUsersRow = rowCount++;
            closeFriendsRow = rowCount++;
        }
        // Same give-back as the content section: the header is dropped and rowCount is
        // decremented.
        if (manageAdminsRow < 0 && blockedUsersRow < 0 && closeFriendsRow < 0) {
            usersSectionRow = -1;
            rowCount--;
        } else {
            whiteSpace4 = rowCount++;
            grayDivider3 = rowCount++;
        }

        // The privacy block ends without a spacer or divider, because it can only be followed by
        // the delete row.
        if (getRubinoCore().hasPermissionManageSetting()) {
            privacySectionRow = rowCount++;
            manageDirectRow = rowCount++;
            commentRow = rowCount++;
            replyToStoryRow = rowCount++;
            tagRow = rowCount++;
            hidePostStatisticsRow = rowCount++;

        }

        // The delete row is shown only for the current, non-default profile when the add-profile
        // permission is present. The null check keeps this test from failing when no profile was
        // given.
        if (profileObject != null && profileObject.isMyCurrentProfile() && !profileObject.isDefault() && getRubinoCore().hasPermissionAddProfile()) {
            // A divider is added only when privacy rows sit directly above the delete row.
            // Otherwise the previous section's own divider comes just before it.
            if (privacySectionRow >= 0) {
                grayDivider4 = rowCount++;
            }
            deleteProfileRow = rowCount++;
        }

        // Any number of positions may shift, so the whole list is rebound rather than individual
        // rows.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public View createView(Context context) {

        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.settings_tab));
        actionBar.getTitleTextView().setPadding(0, 0, 0, 0);
        // The back button reports id -1, which closes this fragment.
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
        // Rows are reshuffled with notifyDataSetChanged, so item and layout animations are turned
        // off, and the layout manager below also refuses predictive animations.
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        listView.setLayoutManager(layoutManager);
        listView.setVerticalScrollBarEnabled(false);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        // The adapter field is assigned here, before updateRowsIds runs at the end of this method,
        // so that the first layout pass notifies a live adapter.
        listView.setAdapter(adapter = new ListAdapter(context));
        // Position is compared against each row field in turn. Hidden rows are -1 and are skipped
        // automatically.
        listView.setOnItemClickListener((view, position) -> {
            // A click that arrives after the fragment has lost its activity is ignored.
            if (getParentActivity() == null) {
                return;
            }
            if (position == closeFriendsRow) {
                presentFragment(new RubinoCloseFriendsListActivity());
            } else if (position == manageAdminsRow) {
                // A loading dialog covers the admins request. The result decides which screen
                // opens.
                LoadingDialog dialog = new LoadingDialog(context);
                dialog.show();
                getRubinoCore().getProfileAdmins(false, new LoadListener<GetProfileAdminsOutput>() {
                    @Override
                    public void onDidLoad(GetProfileAdminsOutput getProfileAdminsOutput) {
                        dialog.dismiss();
                        // With no admins yet, the admin picker opens so that a first admin can be
                        // added. Otherwise the list of existing admins opens.
                        if (getProfileAdminsOutput.getAdmins() == null || getProfileAdminsOutput.getAdmins().isEmpty()) {
                            presentFragment(new RubinoSelectAdminListActivity(NewRubinoProfileListActivity.adminType));
                        } else {
                            presentFragment(new NewRubinoProfileListActivity(NewRubinoProfileListActivity.adminType));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        dialog.dismiss();
                        // On failure the loading dialog is dismissed and the admin picker opens,
                        // the same as the empty case.
                        presentFragment(new RubinoSelectAdminListActivity(NewRubinoProfileListActivity.adminType));
                    }
                }, compositeDisposable);

            } else if (position == bookmarkRow) {
                presentFragment(new RubinoBookmarkedPostsActivity());
            } else if (position == blockedUsersRow) {
                presentFragment(new NewRubinoProfileListActivity(RubinoProfileListActivity.blockedType));
            } else if (position == deleteProfileRow) {
                if (profileObject != null) {
                    // Deletion is passed to the controller with the profile's id and username. The
                    // tap itself opens no confirmation screen here.
                    getRubinoController().deleteProfilePage(profileObject.getId(), profileObject.getUsername());
                }
            } else if (position == manageNotificationsRow) {
                presentFragment(new RubinoNotificationSettingsActivity(1));
            } else if (position == hidePostStatisticsRow) {
                presentFragment(new RubinoNotificationSettingsActivity(0));
            } else if (position == messageReceiverRow) {
                presentFragment(new NewRubinoProfileListActivity(NewRubinoProfileListActivity.messageReceiverType));
            } else if (position == messageOwnerRow) {
                presentFragment(new NewRubinoProfileListActivity(NewRubinoProfileListActivity.messageOwnerType));
            } else if (position == manageDirectRow || position == commentRow || position == replyToStoryRow || position == tagRow) {
                String title = "";
                boolean isForStory = false;
                boolean isForComment = false;
                // Without stored settings there is no current value to preselect, so the tap does
                // nothing.
                if (getRubinoCore().getProfileSettingsSharedPref() == null) {
                    return;
                }
                if (position == manageDirectRow) {
                    title = LocaleController.getString(R.string.rubino_privacy_2);
                    // The dialog edits these shared fields directly. Reloading them from the
                    // stored settings on every opening discards any changes left over from a
                    // cancelled dialog.
                    currentType = getRubinoCore().getProfileSettingsSharedPref().getMessage_allowed();
                } else if (position == commentRow) {
                    title = LocaleController.getString(R.string.rubino_privacy_1);
                    // Boolean.TRUE.equals treats a missing value as false, so the dialog then
                    // opens with "everybody" selected.
                    currentHideComment = Boolean.TRUE.equals(getRubinoCore().getProfileSettingsSharedPref().getHide_comment_count());
                    isForComment = true;
                } else if (position == replyToStoryRow) {
                    title = LocaleController.getString(R.string.rubino_privacy_3);
                    currentTypeStory = getRubinoCore().getProfileSettingsSharedPref().getStory_allow_reply();
                    isForStory = true;
                } else if (position == tagRow) {
                    title = LocaleController.getString(R.string.rubino_privacy_4);
                    currentType = getRubinoCore().getProfileSettingsSharedPref().getAllow_tag();
                }
                // The dialog's confirm button calls exactly one onResult overload, so only the
                // overload matching the tapped row runs here.
                showRadioButtonSelectionDialog(title, LocaleController.getString(R.string.confirm), isForStory, isForComment, new OnDialogResultListener() {

                    // The tapped row's view is looked up once, when the dialog opens, while that
                    // row is on screen. onResult later writes the new value text straight into
                    // that view instead of rebinding the list.
                    final View child = listView.findViewHolderForAdapterPosition(position).itemView;
                    // The settings key that goes into the request. Each overload sets it from the
                    // position captured when the dialog opened.
                    ProfileSettingKeysEnum updatedParam = null;

                    @Override
                    public void onResult(PrivacyContactsEnum selectedType) {
                        if (child instanceof RubinoTextSettingsCell) {
                            ((RubinoTextSettingsCell) child).setValue(getNameOfSelectedType(selectedType));
                            if (position == manageDirectRow) {
                                updatedParam = ProfileSettingKeysEnum.message_allowed;
                            } else if (position == tagRow) {
                                updatedParam = ProfileSettingKeysEnum.allow_tag;
                            }
                            // The map holds one entry, and onSaveClick also marks that same key as
                            // the only updated parameter.
                            Map<ProfileSettingKeysEnum, Object> map = new HashMap<>();
                            map.put(updatedParam, selectedType);
                            onSaveClick(updatedParam, map);
                        }
                    }

                    @Override
                    public void onResult(StoryAllowReplyEnum selectedType) {
                        if (child instanceof RubinoTextSettingsCell) {
                            ((RubinoTextSettingsCell) child).setValue(getNameOfSelectedTypeForStory(selectedType));

                            if (position == replyToStoryRow) {
                                updatedParam = ProfileSettingKeysEnum.story_allow_reply;
                            }
                            Map<ProfileSettingKeysEnum, Object> map = new HashMap<>();
                            map.put(updatedParam, selectedType);
                            onSaveClick(updatedParam, map);
                        }
                    }

                    @Override
                    public void onResult(Boolean selectedType) {
                        if (child instanceof RubinoTextSettingsCell) {
                            ((RubinoTextSettingsCell) child).setValue(getNameOfSelectedTypeForComment(selectedType));

                            if (position == commentRow) {
                                updatedParam = ProfileSettingKeysEnum.hide_comment_count;
                            }

                            Map<ProfileSettingKeysEnum, Object> map = new HashMap<>();
                            map.put(updatedParam, selectedType);
                            onSaveClick(updatedParam, map);
                        }
                    }
                });
            }
        });

        // Rows are laid out once from the information already available. getProfileSettings lays
        // them out again when the request ends.
        updateRowsIds();
        getProfileSettings();
        return fragmentView;
    }

    /**
     * Maps a privacy value to its row label. null or any other value gives an empty string.
     */
    public String getNameOfSelectedType(PrivacyContactsEnum selectedType) {
        if (selectedType == PrivacyContactsEnum.Everyone) {
            return LocaleController.getString(R.string.rubino_everybody);
        } else if (selectedType == PrivacyContactsEnum.Following) {
            return LocaleController.getString(R.string.rubino_followings);
        } else if (selectedType == PrivacyContactsEnum.NoOne) {
            return LocaleController.getString(R.string.rubino_nobody);
        }
        return "";
    }

    /**
     * Maps a story-reply value to its label, falling back to an empty string the same way.
     */
    public String getNameOfSelectedTypeForStory(StoryAllowReplyEnum selectedType) {
        if (selectedType == StoryAllowReplyEnum.AllFollowers) {
            return LocaleController.getString(R.string.rubino_notif_any);
        } else if (selectedType == StoryAllowReplyEnum.FollowersFollowBack) {
            return LocaleController.getString(R.string.rubino_followers_follow_back);
        } else if (selectedType == StoryAllowReplyEnum.Off) {
            return LocaleController.getString(R.string.rubino_nobody);
        }
        return "";
    }

    /**
     * selectedType is unboxed, so a null argument throws. Both callers pass either a value already
     * checked for null or the dialog's boolean field.
     */
    public String getNameOfSelectedTypeForComment(Boolean selectedType) {
        if (!selectedType) {
            return LocaleController.getString(R.string.rubino_everybody);
        }
        return LocaleController.getString(R.string.rubino_nobody);
    }

    /**
     * Shows a dialog with a title, one radio row per choice, and confirm and cancel buttons. Radio
     * clicks write the chosen value into the fragment's current* fields. Confirm passes the field
     * matching the mode to the listener, and cancel only closes the dialog.
     */
    public void showRadioButtonSelectionDialog(String title, String confirmText, boolean isForStory, boolean isForComment, OnDialogResultListener listener) {
        // The dialog is attached to the application's current activity. If none is set, the method
        // returns without showing anything.
        LaunchActivity activity = ApplicationLoader.applicationActivity;
        if (activity == null) return;

        UILinearLayout uiLinearLayout = new UILinearLayout();
        uiLinearLayout.createView(activity);

        JustLinearLayoutDialog dialog = new JustLinearLayoutDialog(activity, uiLinearLayout.view);
        uiLinearLayout.linearLayout.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));

        // Any child views the layout already has are cleared before the title, list and buttons
        // are added in that order.
        uiLinearLayout.linearLayout.removeAllViews();
        uiLinearLayout.linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        ViewGroup.LayoutParams linearLayout2Params = uiLinearLayout.linearLayout.getLayoutParams();
        // Width is the smaller of 300dp and about 73% of the screen width. Example: on a 1080px
        // screen with dp(300) equal to 900px, 1080 × 0.73333335 ≈ 792, so the dialog is 792px
        // wide.
        linearLayout2Params.width = (int) Math.min(AndroidUtilities.dp(300), (DimensionHelper.getScreenWidth(activity)) * 0.73333335f);

        TextView hashTitleText = new TextView(activity);
        hashTitleText.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        hashTitleText.setTypeface(Theme.getRubinoTypeFaceRegular());
        hashTitleText.setGravity(Gravity.CENTER_HORIZONTAL);
        hashTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        hashTitleText.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16));
        hashTitleText.setText(title);
        uiLinearLayout.linearLayout.addView(hashTitleText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 16, 0, 0));

        RecyclerListView listView = new RecyclerListView(activity);
        listView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        uiLinearLayout.linearLayout.addView(listView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0));
        // The adapter reports dialogRowCount, which updateRows fills on the next line and then
        // notifies, so the rows appear with the right choice checked.
        listView.setAdapter(new RadioButtonsAdapter(getContext()));
        updateRows(listView, isForStory, isForComment);

        // A tap maps its position to a value in the active group. If that value is already
        // selected the tap is ignored. Otherwise the shared field is updated and the check marks
        // are redrawn.
        listView.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (isForStory) {
                    if (position == storyAllFollowersRow || position == storyFollowersFollowBackRow || position == storyOffRow) {
                        StoryAllowReplyEnum selectedType = null;
                        if (position == storyAllFollowersRow) {
                            selectedType = StoryAllowReplyEnum.AllFollowers;
                        } else if (position == storyFollowersFollowBackRow) {
                            selectedType = StoryAllowReplyEnum.FollowersFollowBack;
                        } else if (position == storyOffRow) {
                            selectedType = StoryAllowReplyEnum.Off;
                        }

                        // Reselecting the current choice returns early, which avoids a redraw.
                        if (selectedType == currentTypeStory) {
                            return;
                        }
                        currentTypeStory = selectedType;
                        updateRows(listView, true, false);
                    }
                } else if (isForComment) {
                    if (position == commentNobodyRow || position == commentEverybodyRow) {
                        // This local shadows the field of the same name. The field itself is
                        // reached below through NewRubinoSettingsActivity.this.
                        boolean currentHideComment = false;
                        if (position == commentEverybodyRow) {
                            currentHideComment = false;
                        } else {
                            currentHideComment = true;
                        }

                        if (currentHideComment == NewRubinoSettingsActivity.this.currentHideComment) {
                            return;
                        }
                        NewRubinoSettingsActivity.this.currentHideComment = currentHideComment;
                        updateRows(listView, false, true);
                    }
                } else {
                    if (position == nobodyRow || position == everybodyRow || position == myContactsRow) {
                        PrivacyContactsEnum selectedType = null;
                        if (position == everybodyRow) {
                            selectedType = PrivacyContactsEnum.Everyone;
                        } else if (position == myContactsRow) {
                            selectedType = PrivacyContactsEnum.Following;
                        } else {
                            selectedType = PrivacyContactsEnum.NoOne;
                        }

                        if (selectedType == currentType) {
                            return;
                        }
                        currentType = selectedType;
                        updateRows(listView, false, false);
                    }
                }
            }
        });

        // The confirm button dismisses the dialog and reports the working value.
        TextView confirmTextView = new TextView(activity);
        confirmTextView.setTextColor(Color.parseColor("#4d60f0"));
        confirmTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        confirmTextView.setGravity(Gravity.CENTER);
        confirmTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        confirmTextView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));

        confirmTextView.setText(confirmText);
        confirmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    dialog.dismiss();
                    // The overload is picked at compile time by the argument type. The boolean
                    // field is autoboxed and therefore goes to onResult(Boolean).
                    if (isForStory) {
                        listener.onResult(currentTypeStory);
                    } else if (isForComment) {
                        listener.onResult(currentHideComment);
                    } else {
                        listener.onResult(currentType);
                    }
                }
            }
        });

        // Cancel only dismisses the dialog. Any field the radio clicks changed keeps its new value
        // until the next row tap reloads it from the stored settings.
        TextView cancelTextView = new TextView(activity);
        cancelTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
        cancelTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        cancelTextView.setGravity(Gravity.CENTER);
        cancelTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cancelTextView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));
        cancelTextView.setText(LocaleController.getString(R.string.Cancel));
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // A thin vertical separator, centred between the two buttons.
        View separatorView = new View(getContext());
        separatorView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
        LinearLayout buttonss = new LinearLayout(getContext());
        buttonss.setOrientation(LinearLayout.HORIZONTAL);
        // Both buttons have weight 1, so they split the row's width equally around the separator.
        buttonss.addView(confirmTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 1, Gravity.CENTER_VERTICAL));
        buttonss.addView(separatorView, LayoutHelper.createLinear(1, 24, Gravity.CENTER_VERTICAL));
        buttonss.addView(cancelTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 1, Gravity.CENTER_VERTICAL));

        uiLinearLayout.linearLayout.addView(buttonss, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        dialog.show();
    }

    /**
     * Numbers only the rows of the requested group from 0 and leaves every other dialog row at -1.
     * It then refreshes the check marks, first on the visible cells and then through a full
     * rebind. It runs when the dialog is first built and after each accepted radio click.
     */
    private void updateRows(RecyclerListView listView, Boolean isForStory, Boolean isForComment) {
        everybodyRow = -1;
        myContactsRow = -1;
        nobodyRow = -1;
        storyAllFollowersRow = -1;
        storyFollowersFollowBackRow = -1;
        storyOffRow = -1;
        commentEverybodyRow = -1;
        commentNobodyRow = -1;
        // Because the row fields are shared, only one dialog's rows can be valid at any time.
        dialogRowCount = 0;

        if (isForStory) {
            storyAllFollowersRow = dialogRowCount++;
            storyFollowersFollowBackRow = dialogRowCount++;
            storyOffRow = dialogRowCount++;
        } else if (isForComment) {
            commentEverybodyRow = dialogRowCount++;
            commentNobodyRow = dialogRowCount++;
        } else {
            everybodyRow = dialogRowCount++;
            myContactsRow = dialogRowCount++;
            nobodyRow = dialogRowCount++;
        }

        // Each visible RadioCell gets its checked state set with animation, based on the shared
        // current* fields.
        int count = listView.getChildCount();
        for (int a = 0; a < count; a++) {
            View child = listView.getChildAt(a);
            if (child instanceof RadioCell) {
                RecyclerView.ViewHolder holder = listView.findContainingViewHolder(child);
                if (holder != null) {
                    int position = holder.getAdapterPosition();
                    RadioCell cell = (RadioCell) child;
                    if (isForStory) {
                        if (position == storyAllFollowersRow || position == storyFollowersFollowBackRow || position == storyOffRow) {
                            StoryAllowReplyEnum selectedType = null;
                            if (position == storyAllFollowersRow) {
                                selectedType = StoryAllowReplyEnum.AllFollowers;
                            } else if (position == storyFollowersFollowBackRow) {
                                selectedType = StoryAllowReplyEnum.FollowersFollowBack;
                            } else if (position == storyOffRow) {
                                selectedType = StoryAllowReplyEnum.Off;
                            }
                            cell.setChecked(currentTypeStory == selectedType, true);
                        }
                    } else if (isForComment) {
                        // A cell is checked when it matches the field: "everybody" when
                        // currentHideComment is false, and "nobody" when it is true.
                        if (position == commentEverybodyRow) {
                            cell.setChecked(!currentHideComment, true);
                        } else if (position == commentNobodyRow) {
                            cell.setChecked(currentHideComment, true);
                        }
                    } else {
                        if (position == everybodyRow || position == myContactsRow || position == nobodyRow) {
                            PrivacyContactsEnum selectedType = null;
                            if (position == everybodyRow) {
                                selectedType = PrivacyContactsEnum.Everyone;
                            } else if (position == myContactsRow) {
                                selectedType = PrivacyContactsEnum.Following;
                            } else {
                                selectedType = PrivacyContactsEnum.NoOne;
                            }
                            cell.setChecked(currentType == selectedType, true);
                        }
                    }
                }
            }
        }
        // The full rebind runs RadioButtonsAdapter.onBindViewHolder, which sets the checked state
        // from the same fields, so the visible cells and the bound rows stay in agreement.
        listView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Requests the profile settings and adds the subscription to compositeDisposable, the same
     * container that the admins request uses.
     */
    private void getProfileSettings() {
        compositeDisposable.add(getRubinoCore().getProfileSetting()
                .subscribeWith(new DisposableObserver<GetProfileSettingOutput>() {
                    @Override
                    public void onNext(GetProfileSettingOutput getProfileSettingOutput) {
                        // Success relays out the rows so that rows and values that depend on the
                        // stored settings, such as messageOwnerRow and the privacy values, can
                        // appear.
                        updateRowsIds();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request still relays out the rows from whatever settings are
                        // already stored.
                        updateRowsIds();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Sends one setting change: hashMap carries the value under key, and key alone is listed as
     * the updated parameter. The row's value text was already changed before this call, and
     * neither callback alters it. A failure only shows a message.
     */
    private void onSaveClick(ProfileSettingKeysEnum key, Map<ProfileSettingKeysEnum, Object> hashMap) {
        SetProfileSettingInput input = new SetProfileSettingInput();
        input.setSettings(hashMap);
        Set<ProfileSettingKeysEnum> set = new HashSet<>();
        set.add(key);
        input.setUpdated_parameters(set);
        getRubinoCore().setProfileSetting(input, new LoadListener<GetProfileSettingOutput>() {
            @Override
            public void onError(Exception e) {
                ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.error_on_save_profile_setting));
            }

            @Override
            public void onDidLoad(GetProfileSettingOutput getProfileSettingOutput) {
            }
        });
    }

    /**
     * The fragment implements the notification delegate but reacts to no notifications.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
    }

    /**
     * Turns the row fields computed by updateRowsIds into views. The view type and the bound
     * content are both chosen by comparing the position against those fields.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Every row reports itself as not enabled. Taps are still routed through the click
            // listener set on the list in createView.
            return false;
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        /**
         * Types: 0 is a 12dp white spacer, 1 a section header, 2 a 6dp gray divider, 4 a loading
         * cell, and everything else, in practice 3 and 5, a text settings cell. Java matches case labels
         * by value, so the default placed before case 4 does not take type 4.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 0: {
                    view = new View(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(12));
                    view.setLayoutParams(params);
                    break;
                }
                case 1: {
                    view = new HeaderCell(mContext);
                    ((HeaderCell) view).getTextView().setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
                    ((HeaderCell) view).getTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    break;
                }
                case 2: {
                    view = new View(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_graySection));
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(6));
                    view.setLayoutParams(params);
                    break;
                }
                default: {
                    // The text settings cell is built with the fragment's resource provider. Types
                    // 3 and 5 both get this cell.
                    view = new RubinoTextSettingsCell(mContext, getResourceProvider());
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    view.setLayoutParams(params);
                    break;
                }

                case 4: {
                    view = new LoadingCell(mContext);
                    break;
                }
            }

            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Type 1 receives its header text, types 3 and 5 are filled as text settings cells,
            // and spacer and divider types need no binding.
            switch (holder.getItemViewType()) {
                case 1: {
                    HeaderCell headerCell = (HeaderCell) holder.itemView;

                    if (position == contentSectionRow) {
                        headerCell.setText(LocaleController.getString(R.string.rubino_settings_content_section_title));
                    } else if (position == notificationsSectionRow) {
                        headerCell.setText(LocaleController.getString(R.string.rubino_settings_notifications_section_title));
                    } else if (position == usersSectionRow) {
                        headerCell.setText(LocaleController.getString(R.string.rubino_settings_users_and_lists_section_title));
                    } else if (position == privacySectionRow) {
                        headerCell.setText(LocaleController.getString(R.string.rubino_settings_privacy_section_title));
                    }
                    break;
                }
                case 3:
                case 5: {
                    RubinoTextSettingsCell cell = (RubinoTextSettingsCell) holder.itemView;
                    cell.showArrowIcon(true);
                    // The position is stored as the view's tag, next to the label and icon chosen
                    // below.
                    cell.setTag(position);
                    if (position == bookmarkRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item1), R.drawable.ic_rubino_settings_bookmerk);
                    } else if (position == messageReceiverRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item2), R.drawable.ic_rubino_settings_direct_message);
                    } else if (position == messageOwnerRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item12), R.drawable.ic_rubino_settings_direct_message);
                    } else if (position == manageNotificationsRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item3), R.drawable.ic_rubino_settings_notification);
                    } else if (position == manageAdminsRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item4), R.drawable.ic_rubino_settings_admins);
                    } else if (position == blockedUsersRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item5), R.drawable.ic_rubino_settings_blocked_profiles);
                    } else if (position == closeFriendsRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item6), R.drawable.ic_rubino_settings_close_friends);
                    } else if (position == manageDirectRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item7), R.drawable.ic_rubino_settings_direct);
                        // The stored value is shown as the row's value text only when stored
                        // settings exist and contain that field.
                        if (getRubinoCore().getProfileSettingsSharedPref() != null && getRubinoCore().getProfileSettingsSharedPref().getMessage_allowed() != null) {
                            cell.setValue(getNameOfSelectedType(getRubinoCore().getProfileSettingsSharedPref().getMessage_allowed()));
                        }
                    } else if (position == commentRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item8), R.drawable.ic_rubino_settings_comment);
                        // A null value is checked before this call because
                        // getNameOfSelectedTypeForComment unboxes its argument.
                        if (getRubinoCore().getProfileSettingsSharedPref() != null && getRubinoCore().getProfileSettingsSharedPref().getHide_comment_count() != null) {
                            cell.setValue(getNameOfSelectedTypeForComment(getRubinoCore().getProfileSettingsSharedPref().getHide_comment_count()));
                        }
                    } else if (position == replyToStoryRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item9), R.drawable.ic_rubino_settings_reply_story);
                        if (getRubinoCore().getProfileSettingsSharedPref() != null && getRubinoCore().getProfileSettingsSharedPref().getStory_allow_reply() != null) {
                            cell.setValue(getNameOfSelectedTypeForStory(getRubinoCore().getProfileSettingsSharedPref().getStory_allow_reply()));
                        }
                    } else if (position == tagRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item10), R.drawable.ic_rubino_settings_tag);
                        if (getRubinoCore().getProfileSettingsSharedPref() != null && getRubinoCore().getProfileSettingsSharedPref().getAllow_tag() != null) {
                            cell.setValue(getNameOfSelectedType(getRubinoCore().getProfileSettingsSharedPref().getAllow_tag()));
                        }
                    } else if (position == hidePostStatisticsRow) {
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubino_settings_item11), R.drawable.ic_rubino_settings_hide_post_statistics);
                    } else if (position == deleteProfileRow) {
                        // The delete row is tinted red and loses its arrow. It has its own view
                        // type 5, so a holder carrying this red tint is never recycled into an
                        // ordinary type 3 row.
                        cell.imageView.setColorFilter(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.MULTIPLY));
                        cell.textView.setTextColor(0xffff0000);
                        cell.setTextAndIcon(LocaleController.getString(R.string.rubinoDeletePage), R.drawable.ic_rubino_trash_bin);
                        cell.showArrowIcon(false);

                    }
                }
                break;
            }
        }

        /**
         * Tests run in this order: header, divider, delete row, text cell, loading, spacer. Any position not
         * claimed by a shown row falls to the last branch and is drawn as a 6dp gray divider.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == contentSectionRow || position == notificationsSectionRow || position == privacySectionRow || position == usersSectionRow) {
                return 1;
            } else if (position == grayDivider1 || position == grayDivider2 || position == grayDivider3 || position == grayDivider4) {
                return 2;
            } else if (position == deleteProfileRow) {
                // The delete row is tested before the general text-cell list, which also names it,
                // so it always gets type 5.
                return 5;
            } else if (position == bookmarkRow || position == messageReceiverRow || position == messageOwnerRow || position == manageNotificationsRow || position == manageAdminsRow || position == blockedUsersRow || position == closeFriendsRow || position == manageDirectRow || position == commentRow || position == replyToStoryRow || position == tagRow || position == hidePostStatisticsRow || position == deleteProfileRow) {
                return 3;
            } else if (position == loadingRow) {
                return 4;
            } else if (position == whiteSpace1 || position == whiteSpace2 || position == whiteSpace3 || position == whiteSpace4) {
                return 0;
            } else {
                return 2;
            }
        }
    }

    /**
     * Receives the confirmed choice from showRadioButtonSelectionDialog. Each dialog mode calls
     * only the overload for its own value type, so an implementation receives one call per
     * confirm.
     */
    public interface OnDialogResultListener {
        void onResult(PrivacyContactsEnum selectedType);

        void onResult(StoryAllowReplyEnum selectedType);

        void onResult(Boolean selectedType);
    }

    /**
     * Fills the selection dialog from the shared dialog row fields and the current* values that
     * decide which radio is checked.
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
            // This count is 0 until updateRows has run for the dialog.
            return dialogRowCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every dialog row uses the same radio cell, with 10dp of bottom padding for spacing.
            // The viewType argument is not needed to pick the cell.
            View view = new RubinoRadioButtonCell(mContext);
            view.setPadding(0, 0, 0, AndroidUtilities.dp(10));
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                // Only type 3 is bound. getItemViewType gives type 3 to any position that belongs
                // to the active group.
                case 3: {
                    RubinoRadioButtonCell radioCell = (RubinoRadioButtonCell) holder.itemView;
                    if (position == everybodyRow) {
                        // Each row gets a fixed label and is checked when the matching current*
                        // field holds its value. Rows of inactive groups are -1 and never match.
                        radioCell.setTextAndValue(LocaleController.getString(R.string.rubino_everybody), null, currentType == PrivacyContactsEnum.Everyone);
                    } else if (position == myContactsRow) {
                        radioCell.setTextAndValue(LocaleController.getString(R.string.rubino_followings), null, currentType == PrivacyContactsEnum.Following);
                    } else if (position == nobodyRow) {
                        radioCell.setTextAndValue(LocaleController.getString(R.string.rubino_nobody), null, currentType == PrivacyContactsEnum.NoOne);
                    } else if (position == storyAllFollowersRow) {
                        radioCell.setTextAndValue(LocaleController.getString(R.string.rubino_notif_any), null, currentTypeStory == StoryAllowReplyEnum.AllFollowers);
                    } else if (position == storyFollowersFollowBackRow) {
                        radioCell.setTextAndValue(LocaleController.getString(R.string.rubino_followers_follow_back), null, currentTypeStory == StoryAllowReplyEnum.FollowersFollowBack);
                    } else if (position == storyOffRow) {
                        radioCell.setTextAndValue(LocaleController.getString(R.string.rubino_nobody), null, currentTypeStory == StoryAllowReplyEnum.Off);
                    } else if (position == commentEverybodyRow) {
                        // Comment rows use currentHideComment directly: "everybody" is checked
                        // when it is false, and "nobody" when it is true.
                        radioCell.setTextAndValue(LocaleController.getString(R.string.rubino_everybody), null, !currentHideComment);
                    } else if (position == commentNobodyRow) {
                        radioCell.setTextAndValue(LocaleController.getString(R.string.rubino_nobody), null, currentHideComment);
                    }
                    break;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Any position held by a dialog row field counts as a radio row. Only the active
            // group's fields are non-negative, so in practice only its positions match.
            if (position == everybodyRow ||
                    position == myContactsRow ||
                    position == nobodyRow ||
                    position == storyAllFollowersRow ||
                    position == storyOffRow ||
                    position == storyFollowersFollowBackRow ||
                    position == commentEverybodyRow ||
                    position == commentNobodyRow
            ) {
                return 3;
            }
            // Type 0 is returned for a position outside the active group. onBindViewHolder leaves
            // such a row unbound.
            return 0;
        }
    }

}
