/*
 * Lets the user pick which admin permissions a Rubino profile receives, then submits that choice.
 * The constructor starts loading the profile's existing permissions into accessEnumSet. createView
 * builds an action bar with a done item and a list, then getAllAccess loads the grantable
 * permissions into allAccess while a single loading row is shown. updateRowsIds assigns a position
 * to each row and refreshes the list. Taps on check rows change accessEnumSet while keeping a few
 * dependencies between permissions, and the done item sends the set through setAdmin.
 * accessEnumSet, allAccess, loading and the row indices are shared by the click handler, the
 * adapter and updateDone, and that last one relies on createView having already created doneItem.
 */
package ir.jallavan.rubinonew.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import syviRel.utilites.ToastiLikeSnack;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.AdminAccessEnum;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.GetProfileAdminsOutput;
import ir.jallavan.rubinonew.model.api.MessageOwnerActionEnum;
import ir.jallavan.rubinonew.model.api.SetProfileAdminOutput;
import ir.jallavan.rubinonew.ui.cells.RubinoProfileCell;
import ir.velsavan.iptv.dialog.LoadingDialog;
import ir.velsavan.iptv.fragment.rubino.NewRubinoProfileListActivity;
import ir.velsavan.iptv.model.FragmentType;

import java.util.HashSet;
import java.util.Set;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarMenuItem;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.HeaderCell;
import org.melriria.ui.Cells.LoadingCell;
import org.melriria.ui.Cells.ShadowSectionCell;
import org.melriria.ui.Cells.TextCheckCell;
import org.melriria.ui.Cells.TextInfoPrivacyCell;
import org.melriria.ui.Cells.TextSettingsCell;
import org.melriria.ui.Components.ContextProgressView;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;

/**
 * Fragment screen that edits one profile's admin permissions and listens on NotificationCenter
 * through an empty delegate method.
 */
public class RubinoAdminAccessActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Profile whose admin permissions are edited. Its id keys the permission lookup and the
     * setAdmin and unsetAdmin requests.
     */
    private final RubinoProfileObject profileObject;
    /**
     * The signed-in user's current profile. It decides whether the all row exists, whether the
     * screen is read-only and what the all row's description says.
     */
    private final RubinoProfileObject myCurrentProfile;
    /**
     * When true, a successful save closes this screen. Otherwise the admin profile list is
     * presented.
     */
    private boolean isEdit;
    private RecyclerListView listView;
    private ListAdapter adapter;
    private Context context;
    private ContextProgressView progressView;
    private ActionBarMenuItem doneItem;
    private AnimatorSet doneItemAnimation;

    /**
     * Permissions currently chosen for profileObject. Check rows read it when bound, and it is the
     * set sent by callSetAdmin.
     */
    private Set<AdminAccessEnum> accessEnumSet = new HashSet<>();
    /**
     * Permissions the server reports as grantable. Only these rows are enabled, and the all row
     * adds or removes exactly this set.
     */
    private Set<AdminAccessEnum> allAccess = new HashSet<>();

    /**
     * Number of rows the adapter reports. It is rebuilt by updateRowsIds together with the indices
     * below, where -1 means the row is absent.
     */
    private int rowCount = 0;
    private boolean loading;
    private int loadingRow;
    private int infoRow;
    private int greyRow1;
    private int greyRow2;
    private int managePostRow;
    private int manageStoryRow;
    private int manageCommentRow;
    private int manageLiveRow;
    private int socialActivityOnPostRow;
    private int socialActivityOnProfileRow;
    private int manageSettingRow;
    private int updateProfileRow;
    private int changeProfileTypeRow;
    private int addAdminRow;
    private int allRow;


    /**
     * The existing-permission request starts here, before any view exists. Its result is merged
     * into accessEnumSet whenever it arrives.
     */
    public RubinoAdminAccessActivity(RubinoProfileObject profileObject, boolean isEdit) {
        this.fragmentType = FragmentType.Rubino;
        this.profileObject = profileObject;
        this.isEdit = isEdit;

        getAdminAccess();
        myCurrentProfile = getRubinoCore().getMyCurrentProfile();
    }

    /**
     * When the response holds an entry for this profile id, those permissions are copied. With no
     * entry, everything in allAccess is copied instead. allAccess is filled by getAllAccess, so
     * what the fallback adds depends on whether that request has already finished.
     */
    private void getAdminAccess() {
        getRubinoCore().getProfileAdmins(false, new LoadListener<GetProfileAdminsOutput>() {
            @Override
            public void onDidLoad(GetProfileAdminsOutput response) {
                if (response != null) {
                    Set<AdminAccessEnum> accessSet = response.getAdminAccessIfExist(profileObject.getId());
                    if (accessSet != null) {
                        accessEnumSet.addAll(accessSet);
                    } else {
                        accessEnumSet.addAll(allAccess);
                    }
                }
                // Rows are rebuilt only once createView has made doneItem, because updateRowsIds
                // ends in updateDone, which dereferences doneItem.
                if (doneItem != null) {
                    updateRowsIds();
                }
            }

            @Override
            public void onError(Exception e) {
                // The same allAccess fallback is used on failure. No rebuild happens here, so the
                // list shows the change at the next updateRowsIds, such as on resume or when
                // getAllAccess completes.
                accessEnumSet.addAll(allAccess);
            }
        }, compositeDisposable);
    }

    @Override
    public boolean onFragmentCreate() {
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
    }

    /**
     * Resets every index to -1 and then numbers the present rows in display order. For example,
     * with loading done and a main or owner profile, the rows run info 0, grey 1, all 2, grey 3,
     * managePost 4 through addAdmin 13, giving rowCount 14. Without the all row, each row from
     * grey2 onward moves up by one and rowCount is 13.
     */
    private void updateRowsIds() {
        loadingRow = -1;
        infoRow = -1;
        greyRow1 = -1;
        allRow = -1;
        greyRow2 = -1;
        managePostRow = -1;
        manageStoryRow = -1;
        manageCommentRow = -1;
        updateProfileRow = -1;
        changeProfileTypeRow = -1;
        addAdminRow = -1;
        manageLiveRow = -1;
        manageSettingRow = -1;
        socialActivityOnPostRow = -1;
        socialActivityOnProfileRow = -1;

        rowCount = 0;
        // While permissions load, the list is a single loading row at position 0.
        if (loading) {
            loadingRow = rowCount++;
        } else {
            infoRow = rowCount++;
            greyRow1 = rowCount++;
            // Only a main or owner profile gets the toggle that grants every permission at once.
            if (myCurrentProfile.isMainOrOwner()) {
                allRow = rowCount++;
            }
            greyRow2 = rowCount++;
            managePostRow = rowCount++;
            manageStoryRow = rowCount++;
            manageLiveRow = rowCount++;
            manageCommentRow = rowCount++;
            socialActivityOnPostRow = rowCount++;
            socialActivityOnProfileRow = rowCount++;
            changeProfileTypeRow = rowCount++;
            updateProfileRow = rowCount++;
            manageSettingRow = rowCount++;
            addAdminRow = rowCount++;
        }
        // adapter is still null when this runs before createView, for example from the
        // getAllAccess call path.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        updateDone();
    }


    @Override
    public View createView(Context context) {
        this.context = context;
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.rubinoAdminAccess));

        actionBar.getTitleTextView().setPadding(0, 0, 0, 0);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 closes the screen, and id 1 is the done item created below with that id.
                if (id == -1) {
                    finishFragment();
                }
                if (id == 1) {
                    callSetAdmin();
                }
            }
        });

        // The done item stacks the check image and a progress view in the same 56dp slot. Both
        // start invisible, and updateDone or showEditDoneProgress reveal one of them later.
        doneItem = actionBar.createMenu()
                .addItemWithWidth(1, R.drawable.ic_done, AndroidUtilities.dp(56));
        progressView = new ContextProgressView(context, 1);
        doneItem.addView(progressView, LayoutHelper.createFrame(-1, -1));
        progressView.setVisibility(View.INVISIBLE);
        doneItem.getImageView().setVisibility(View.INVISIBLE);


        FrameLayout fragmentView = new FrameLayout(context);
        this.fragmentView = fragmentView;
        fragmentView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        listView = new RecyclerListView(context);
        // With no item animator, the full notifyDataSetChanged calls below swap check states
        // instantly instead of animating every row.
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        listView.setVerticalScrollBarEnabled(false);
        fragmentView.addView(listView, LayoutHelper.createFrame(-1, -1));
        listView.setAdapter(adapter = new ListAdapter(context));
        // Taps on disabled rows are ignored, so the adapter's isEnabled rules decide what can be
        // toggled.
        listView.setOnItemClickListener((view, position) -> {
            if (getParentActivity() == null) {
                return;
            }
            if (!view.isEnabled()) {
                return;
            }
            if (view instanceof TextCheckCell) {
                TextCheckCell checkCell = (TextCheckCell) view;
                // The cell is flipped first, and its new state then drives how accessEnumSet
                // changes.
                checkCell.setChecked(!checkCell.isChecked());
                // The all row has no tag, so it is recognised by position. Checking it adds every
                // grantable permission and unchecking removes them all. A full rebuild then
                // rebinds every row from the set.
                if (position == allRow) {
                    if (checkCell.isChecked()) {
                        accessEnumSet.addAll(allAccess);
                    } else {
                        accessEnumSet.removeAll(allAccess);
                    }
                    updateRowsIds();
                } else {
                    // The tag set in onBindViewHolder names the permission that this row controls.
                    if (checkCell.getTag() instanceof AdminAccessEnum) {
                        AdminAccessEnum adminAccessEnum = (AdminAccessEnum) checkCell.getTag();
                        if (checkCell.isChecked()) {
                            accessEnumSet.add(adminAccessEnum);
                            // changing the profile type requires the update-profile access
                            if (position == changeProfileTypeRow) {
                                // A visible update-profile cell is ticked directly. If it is
                                // off-screen no holder is found, and the notifyDataSetChanged
                                // below rebinds it from the set anyway.
                                RecyclerView.ViewHolder viewHolder = listView.findViewHolderForAdapterPosition(updateProfileRow);
                                if (viewHolder != null) {
                                    ((TextCheckCell) viewHolder.itemView).setChecked(true);
                                }
                                accessEnumSet.add(AdminAccessEnum.UpdateProfile);
                            }
                        } else {
                            accessEnumSet.remove(adminAccessEnum);
                            // Dropping update-profile also drops change-profile-type, which
                            // mirrors the rule above.
                            if (position == updateProfileRow) {
                                RecyclerView.ViewHolder viewHolder = listView.findViewHolderForAdapterPosition(changeProfileTypeRow);
                                if (viewHolder != null) {
                                    ((TextCheckCell) viewHolder.itemView).setChecked(false);
                                }
                                accessEnumSet.remove(AdminAccessEnum.ChangeProfileType);
                            }
                            // add-admin access alone is not allowed
                            if (accessEnumSet.size() == 1 && accessEnumSet.contains(AdminAccessEnum.AddAdmin)) {
                                // Example: with {ManagePost, AddAdmin}, unchecking ManagePost
                                // leaves only AddAdmin, so AddAdmin is cleared too. The set
                                // becomes empty and updateDone hides the done image.
                                RecyclerView.ViewHolder viewHolder = listView.findViewHolderForAdapterPosition(addAdminRow);
                                if (viewHolder != null) {
                                    ((TextCheckCell) viewHolder.itemView).setChecked(false);
                                }
                                accessEnumSet.remove(AdminAccessEnum.AddAdmin);
                            }
                        }
                        // Rebinding all rows also refreshes the all row's check, which is derived
                        // from the set rather than stored.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                updateDone();
            }
        });
        // Grantable permissions are fetched only once the view exists, because the resulting row
        // rebuild needs doneItem.
        getAllAccess();
        return fragmentView;
    }

    /**
     * True only when the current profile is an admin and the edited profile is the user's default
     * profile. In that case every row is disabled and the done image is hidden. Any null along the
     * chain gives false.
     */
    private boolean isMyDefaultProfile() {
        if (myCurrentProfile != null
                && myCurrentProfile.isAdmin()
                && profileObject != null
                && getRubinoCore().getMyDefaultProfileId() != null
                && getRubinoCore().getMyDefaultProfileId().equals(profileObject.getId())
        ) {
            return true;
        }
        return false;
    }

    /**
     * The done image is shown only when editing is allowed, loading has finished and at least one
     * permission is chosen. doneItem must already exist.
     */
    private void updateDone() {
        if (isMyDefaultProfile()) {
            doneItem.getImageView().setVisibility(View.GONE);
        } else {
            if (loading || accessEnumSet.size() == 0) {
                doneItem.getImageView().setVisibility(View.GONE);
            } else {
                doneItem.getImageView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets loading and rebuilds first so the list shows just the loading row. Both outcomes clear
     * loading and rebuild. On failure allAccess stays empty, so every permission row's isEnabled
     * check fails and only the all row stays enabled.
     */
    private void getAllAccess() {
        loading = true;
        updateRowsIds();
        getRubinoCore().getSettingAdminPermissions(new LoadListener<Set<AdminAccessEnum>>() {
            @Override
            public void onDidLoad(Set<AdminAccessEnum> response) {
                allAccess.addAll(response);
                loading = false;
                updateRowsIds();
            }

            @Override
            public void onError(Exception e) {
                loading = false;
                updateRowsIds();
            }
        }, compositeDisposable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on resume redraws the rows from the current sets when the screen comes back.
        updateRowsIds();
    }

    /**
     * An empty selection only shows an error toast and sends no request. Otherwise the progress
     * view replaces the done image while profileObject's id and the chosen set are sent.
     */
    private void callSetAdmin() {
        if (accessEnumSet.size() == 0) {
            ToastiLikeSnack.showL(context, LocaleController.getString(R.string.rubinoSetAdminError));
            return;
        }
        showEditDoneProgress(true);
        getRubinoCore().setAdmin(profileObject.getId(), accessEnumSet, new LoadListener<SetProfileAdminOutput>() {
            @Override
            public void onDidLoad(SetProfileAdminOutput response) {
                showEditDoneProgress(false);
                // After a successful save, an edit closes this screen, while a new admin leads on
                // to the admin profile list.
                if (isEdit) {
                    finishFragment();
                } else {
                    presentFragment(new NewRubinoProfileListActivity(NewRubinoProfileListActivity.adminType), true);
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure only the progress view is undone, so the user can try again with the
                // same selection.
                showEditDoneProgress(false);
            }
        }, compositeDisposable);
    }

    /**
     * A loading dialog covers the screen while the admin role is removed. Success closes the
     * screen, and failure only dismisses the dialog.
     */
    private void callUnsetAdmin() {
        LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.show();
        getRubinoCore().unsetAdmin(profileObject.getId(), new LoadListener<SetProfileAdminOutput>() {
            @Override
            public void onDidLoad(SetProfileAdminOutput response) {
                loadingDialog.dismiss();
                finishFragment();
            }

            @Override
            public void onError(Exception e) {
                loadingDialog.dismiss();
            }
        }, compositeDisposable);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {

    }

    /**
     * Cross-fades the done image and the progress view over 150 ms. Showing the progress disables
     * the done item, so it cannot be tapped again until hiding re-enables it.
     */
    private void showEditDoneProgress(final boolean show) {
        if (doneItem == null) {
            return;
        }
        // A running fade is cancelled first so two fades do not fight over the same views.
        if (doneItemAnimation != null) {
            doneItemAnimation.cancel();
        }
        doneItemAnimation = new AnimatorSet();
        if (show) {
            // The progress view rests INVISIBLE, so it has to be made visible before it can fade
            // in.
            progressView.setVisibility(View.VISIBLE);
            doneItem.setEnabled(false);
            doneItemAnimation.playTogether(
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "scaleX", 0.1f),
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "scaleY", 0.1f),
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "alpha", 0.0f),
                    ObjectAnimator.ofFloat(progressView, "scaleX", 1.0f),
                    ObjectAnimator.ofFloat(progressView, "scaleY", 1.0f),
                    ObjectAnimator.ofFloat(progressView, "alpha", 1.0f));
        } else {
            doneItem.setEnabled(true);
            doneItemAnimation.playTogether(
                    ObjectAnimator.ofFloat(progressView, "scaleX", 0.1f),
                    ObjectAnimator.ofFloat(progressView, "scaleY", 0.1f),
                    ObjectAnimator.ofFloat(progressView, "alpha", 0.0f),
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "scaleX", 1.0f),
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "scaleY", 1.0f),
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "alpha", 1.0f));
        }
        doneItemAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the latest animation hides the view it faded out. Cancelling an AnimatorSet
                // fires onAnimationCancel before onAnimationEnd, so a superseded fade has already
                // cleared the field and hides nothing.
                if (doneItemAnimation != null && doneItemAnimation.equals(animation)) {
                    if (!show) {
                        progressView.setVisibility(View.INVISIBLE);
                    } else {
                        doneItem.getImageView().setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (doneItemAnimation != null && doneItemAnimation.equals(animation)) {
                    doneItemAnimation = null;
                }
            }
        });
        doneItemAnimation.setDuration(150);
        doneItemAnimation.start();
    }


    /**
     * Maps row positions to cells. The check cells bind their state from accessEnumSet and
     * allAccess, and the profile cell offers removal of the admin role.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        private Context mContext;

        public ListAdapter(Context mContext) {
            this.mContext = mContext;
        }


        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // The user's own default profile is shown read-only, with every row disabled.
            if (isMyDefaultProfile()) {
                return false;
            }
            int pos = holder.getAdapterPosition();
            // Add-admin needs some permission already chosen and must itself be grantable, since
            // add-admin alone is not allowed.
            if (pos == addAdminRow) {
                return accessEnumSet.size() > 0
                        && allAccess.contains(AdminAccessEnum.AddAdmin);
            }
            // Because && binds tighter than ||, this reads: the all row, or any non-info row whose
            // tag is a grantable permission. Divider and loading rows have no tag and stay
            // disabled.
            return pos == allRow
                    || pos != infoRow
                    && holder.itemView.getTag() instanceof AdminAccessEnum
                    && allAccess.contains(((AdminAccessEnum) holder.itemView.getTag()));
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        /**
         * Creates the cell for each view type number. getItemViewType yields 1 for check rows, 2
         * for dividers, 4 for loading and 5 for the profile row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 0:
                    view = new HeaderCell(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    break;
                case 1:
                    view = new TextCheckCell(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    ((TextCheckCell) view).textView.setTypeface(Theme.getRubinoTypeFaceRegular());
                    ((TextCheckCell) view).valueTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
                    break;
                case 2:
                    view = new ShadowSectionCell(mContext);
                    break;
                case 3:
                    view = new TextInfoPrivacyCell(mContext);
                    break;
                case 4: {
                    view = new LoadingCell(mContext);
                    break;
                }
                // Deleting from the profile cell asks for confirmation in a center dialog and then
                // calls callUnsetAdmin.
                case 5: {
                    view = new RubinoProfileCell(mContext, false);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

                    ((RubinoProfileCell) view).setSelectedListener(new RubinoProfileCell.SelectedListener() {
                        @Override
                        public void onItemDeleted(RubinoProfileObject profile) {
                            getRubinoController().showRubinoCenterDialog(true, new SpannableString(LocaleController.getString(R.string.rubinoUnsetAdminQuestion)), LocaleController.getString(R.string.rubinoUnsetAdmin), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    callUnsetAdmin();
                                }
                            });
                        }

                        @Override
                        public void onItemSelected(RubinoProfileObject profile, boolean select) {

                        }

                        @Override
                        public void onMessageOwnerActionSelected(RubinoProfileObject profileObject, MessageOwnerActionEnum actionEnum) {

                        }
                    });
                    break;
                }
                default:
                    view = new TextSettingsCell(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    break;
            }
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The tag is cleared so a recycled cell does not keep another row's permission. Only
            // permission rows set it again, which leaves the all row untagged.
            holder.itemView.setTag(null);
            switch (holder.getItemViewType()) {
                case 1:
                    TextCheckCell textCell = (TextCheckCell) holder.itemView;
                    if (position == managePostRow) {
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.rubinoManagePostAccess), LocaleController.getString(R.string.rubinoManageAccessInfo), accessEnumSet.contains(AdminAccessEnum.ManagePost), true, false);
                        textCell.setTag(AdminAccessEnum.ManagePost);
                    } else if (position == manageStoryRow) {
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.rubinoManageStoryAccess), LocaleController.getString(R.string.rubinoManageAccessInfo), accessEnumSet.contains(AdminAccessEnum.ManageStory), true, false);
                        textCell.setTag(AdminAccessEnum.ManageStory);
                    } else if (position == manageCommentRow) {
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.rubinoManageCommentAccess), LocaleController.getString(R.string.rubinoManageCommentAccessInfo), accessEnumSet.contains(AdminAccessEnum.ManageComment), true, false);
                        textCell.setTag(AdminAccessEnum.ManageComment);
                    } else if (position == manageLiveRow) {
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.rubinoManageLiveAccess), LocaleController.getString(R.string.rubinoManageAccessInfo), accessEnumSet.contains(AdminAccessEnum.ManageLive), true, false);
                        textCell.setTag(AdminAccessEnum.ManageLive);
                    } else if (position == socialActivityOnPostRow) {
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.rubinoPostActionAccess), LocaleController.getString(R.string.rubinoPostActionAccessInfo), accessEnumSet.contains(AdminAccessEnum.SocialActivityOnPost), true, false);
                        textCell.setTag(AdminAccessEnum.SocialActivityOnPost);
                    } else if (position == socialActivityOnProfileRow) {
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.rubinoProfileActionAccess), LocaleController.getString(R.string.rubinoProfileActionAccessInfo), accessEnumSet.contains(AdminAccessEnum.SocialActivityOnProfile), true, false);
                        textCell.setTag(AdminAccessEnum.SocialActivityOnProfile);
                    } else if (position == changeProfileTypeRow) {
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.rubinoChangeProfileTypeAccess), LocaleController.getString(R.string.rubinoChangeProfileTypeAccessInfo), accessEnumSet.contains(AdminAccessEnum.ChangeProfileType), true, false);
                        textCell.setTag(AdminAccessEnum.ChangeProfileType);
                    } else if (position == updateProfileRow) {
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.rubinoUpdateProfileAccess), LocaleController.getString(R.string.rubinoUpdateProfileAccessInfo), accessEnumSet.contains(AdminAccessEnum.UpdateProfile), true, false);
                        textCell.setTag(AdminAccessEnum.UpdateProfile);
                    } else if (position == manageSettingRow) {
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.rubinoManageSettingAccess), LocaleController.getString(R.string.rubinoManageSettingAccessInfo), accessEnumSet.contains(AdminAccessEnum.ManageSetting), true, false);
                        textCell.setTag(AdminAccessEnum.ManageSetting);
                    } else if (position == addAdminRow) {
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.rubinoAddAdminAccess), LocaleController.getString(R.string.rubinoAddAdminAccessInfo), accessEnumSet.contains(AdminAccessEnum.AddAdmin), true, false);
                        textCell.setTag(AdminAccessEnum.AddAdmin);
                    } else if (position == allRow) {
                        // The all row counts as checked when every grantable permission is chosen
                        // and allAccess is non-empty. When my username is
                        // empty, the generic "you" string is shown instead.
                        textCell.setTextAndValueAndCheck(LocaleController.getString(R.string.rubinoAllAccess), LocaleController.formatString(R.string.rubinoAllAccessInfo, myCurrentProfile.getUsernameLowerCase().isEmpty() ? LocaleController.getString(R.string.you) : myCurrentProfile.getUsernameLowerCase()), allAccess.size() > 0 && accessEnumSet.containsAll(allAccess), true, false);
                    }
                    break;
                case 0:
                    HeaderCell headerCell = (HeaderCell) holder.itemView;
                    break;
                // The loading row's background is set to the themed bottom-shadow divider
                // drawable.
                case 4:
                    holder.itemView.setBackgroundDrawable(Theme.getThemedDrawable(mContext, R.drawable.greydivider_bottom, Theme.key_windowBackgroundGrayShadow));
                    break;
                case 5: {
                    RubinoProfileCell cell = (RubinoProfileCell) holder.itemView;
                    // The edited profile is bound with mode 3. The third argument is true only for
                    // a main or owner profile while editing.
                    cell.setProfile(profileObject, 3, myCurrentProfile != null && myCurrentProfile.isMainOrOwner() && isEdit, true);
                }
            }
        }

        /**
         * Positions are matched against the row indices. Absent rows hold -1, which never equals a
         * valid position, and every remaining row is a check row.
         */
        @Override
        public int getItemViewType(int i) {
            if (i == greyRow1 || i == greyRow2) {
                return 2;
            } else if (i == loadingRow) {
                return 4;
            } else if (i == infoRow) {
                return 5;
            } else {
                return 1;
            }
        }
    }
}
