/*
 * Builds a white form of three field rows prefilled from the current profile, and keeps the
 * username in a field of its own because its row is never typed into but is set from the separate
 * username screen through onUserNameChanged. save compares each field with the stored profile and
 * puts only the differing ones, with their keys, into one update input; a form with nothing
 * changed just closes. The saving flag is set before the request and cleared on the UI thread in
 * both callbacks, so a second Done tap while a request is out sends nothing.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarMenu;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

import java.util.HashSet;
import java.util.Set;

import app.rbmain.a.R;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.UpdateProfileInput;
import ir.velsavan.iptv.RubinoEditFieldRow;
import ir.velsavan.iptv.helper.ToastiLikeSnack;

/**
 * Edits the name, username and bio of my current profile. The username row opens
 * {@link SetRubinoUserNameFragment}, which checks the new name and hands it back through
 * {@link #onUserNameChanged}. Done sends the changed fields with updateProfile and closes the
 * screen once the server has saved them.
 */
public class RubinoEditProfileFragment extends BaseFragment {

    /**
     * Menu item id for Done; onItemClick also receives -1, which is the back button.
     */
    private static final int DONE_ID = 1;

    private RubinoEditFieldRow nameRow;
    private RubinoEditFieldRow userNameRow;
    private RubinoEditFieldRow bioRow;
    /**
     * The username that save sends, read from here rather than from the row's text; it stays null
     * until the first createView fills it.
     */
    private String userName;
    private boolean saving;

    @Override
    public View createView(Context context) {
        RubinoProfileObject profile = getRubinoCore().getMyCurrentProfile();
        // Filled from the profile only while still null, so a username already handed back through
        // onUserNameChanged is not overwritten if createView runs again.
        if (userName == null) {
            userName = profile != null && profile.getUsername() != null ? profile.getUsername() : "";
        }

        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        actionBar.setTitle(LocaleController.getString(R.string.rubinoEditProfile));
        ActionBarMenu menu = actionBar.createMenu();
        menu.addItemWithWidth(DONE_ID, R.drawable.ic_done, AndroidUtilities.dp(56));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == DONE_ID) {
                    save();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        fragmentView = frameLayout;

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 16, 16, 16, 0));

        nameRow = new RubinoEditFieldRow(context, R.drawable.ic_rubino_page_name, LocaleController.getString(R.string.nameHint),
                profile != null && profile.getName() != null ? profile.getName() : "");
        linearLayout.addView(nameRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 8));

        userNameRow = new RubinoEditFieldRow(context, R.drawable.ic_rubino_profile_username, LocaleController.getString(R.string.user_name), userName);
        // The username is chosen on its own screen, which checks that it is free.
        userNameRow.getEditText().setFocusable(false);
        // The chooser starts from the username held here, which may already differ from the
        // profile's.
        userNameRow.getEditText().setOnClickListener(v -> presentFragment(new SetRubinoUserNameFragment(userName)));
        linearLayout.addView(userNameRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 8));

        bioRow = new RubinoEditFieldRow(context, R.drawable.ic_rubino_bio, LocaleController.getString(R.string.UserBio),
                profile != null && profile.getBio() != null ? profile.getBio() : "");
        linearLayout.addView(bioRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return fragmentView;
    }

    /** The username chosen on {@link SetRubinoUserNameFragment}; it is saved with Done. */
    public void onUserNameChanged(String userName) {
        this.userName = userName;
        // The row is null before createView has run; the value is still kept in userName and shown
        // when createView builds the row.
        if (userNameRow != null) {
            userNameRow.getEditText().setText(userName);
        }
    }

    /**
     * Sends only what differs from the stored profile; with nothing changed it closes without a
     * request, and while an earlier request is out it does nothing.
     */
    private void save() {
        if (saving) {
            return;
        }
        // The profile is read again at save time; when it is null every field counts as changed,
        // so all three are sent.
        RubinoProfileObject profile = getRubinoCore().getMyCurrentProfile();
        // Trimmed before comparing, so a field of " abc " against a stored "abc" counts as
        // unchanged and is not sent.
        String name = nameRow.getText().trim();
        String bio = bioRow.getText().trim();
        UpdateProfileInput input = new UpdateProfileInput();
        Set<String> updated = new HashSet<>();
        // nullToEmpty makes a missing stored value equal an empty field: a null stored name and an
        // empty name field send nothing.
        if (profile == null || !name.equals(nullToEmpty(profile.getName()))) {
            input.setName(name);
            updated.add("name");
        }
        // The username is compared as it came back from the chooser, without trimming.
        if (profile == null || !userName.equals(nullToEmpty(profile.getUsername()))) {
            input.setUsername(userName);
            updated.add("username");
        }
        if (profile == null || !bio.equals(nullToEmpty(profile.getBio()))) {
            input.setBio(bio);
            updated.add("bio");
        }
        if (updated.isEmpty()) {
            finishFragment();
            return;
        }
        // The key set names the fields the request carries; editing only the bio gives the set
        // {"bio"}.
        input.setUpdated_parameters(updated);
        // Set before the call, so a Done tap until a callback arrives returns at the top of save.
        saving = true;
        getRubinoCore().updateCurrentProfile(input, new LoadListener<RubinoProfileObject>() {
            @Override
            public void onDidLoad(RubinoProfileObject result) {
                // The listener may be called off the UI thread, so the flag and the closing are
                // moved onto it.
                AndroidUtilities.runOnUIThread(() -> {
                    saving = false;
                    finishFragment();
                });
            }

            @Override
            public void onError(Exception e) {
                AndroidUtilities.runOnUIThread(() -> {
                    saving = false;
                    // With no context left the message is skipped, but saving is still cleared, so
                    // Done can be tapped again to retry.
                    if (getContext() != null) {
                        ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.error_on_edit_details));
                    }
                });
            }
        });
    }

    /**
     * Maps null to "" so a stored value that is missing compares equal to an empty field.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
