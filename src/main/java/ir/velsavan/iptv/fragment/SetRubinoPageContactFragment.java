/*
 * First step of the contact part of the profile setup: it collects an optional email, phone and
 * website, checks them, puts them on the CreateProfileInput handed over by
 * SetRubinoProfileTypeFragment, and submits that input through getRubinoCore().createProfile. The
 * Next button's listener builds the contact list first and then calls createProfile. createProfile
 * shows a loading dialog that cannot be cancelled until the load listener reports success or
 * error. Leaving by the system back key or the action bar back item resets profile_contacts to
 * null, so the earlier steps get the input back without contacts.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.rbmain.a.R;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.ContactTypeEnum;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.jallavan.rubinonew.model.api.CreateProfileOutput;
import ir.jallavan.rubinonew.model.api.InputProfileContact;
import ir.velsavan.iptv.RubinoEditFieldRow;
import ir.velsavan.iptv.dialog.LoadingDialog;
import ir.velsavan.iptv.helper.NumberUtils;
import ir.velsavan.iptv.helper.ToastiLikeSnack;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.ViewHelper;

public class SetRubinoPageContactFragment extends BaseFragment {

    /**
     * This is the same object the earlier steps filled with name, bio and profile type. This
     * screen adds contacts to it and sends it.
     */
    private CreateProfileInput input;
    private RubinoEditFieldRow emailRow, phoneRow, websiteRow;
    /**
     * isValidPhone uses this with matches(), so the whole cleaned string must be one or more
     * digits.
     */
    private static final Pattern telPattern = Pattern.compile("\\d+$");
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    public SetRubinoPageContactFragment(CreateProfileInput input) {
        this.input = input;
    }

    @Override
    public boolean onBackPressed() {
        // Clears only this step's field, so going back leaves no half-entered contacts on the
        // shared input.
        input.setProfile_contacts(null);
        return super.onBackPressed();
    }

    @Override
    public View createView(Context context) {

        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Action bar item -1 gets the same reset as onBackPressed before the fragment
                // closes.
                if (id == -1) {
                    input.setProfile_contacts(null);
                    finishFragment();
                }
            }
        });
        FrameLayout frameLayout = new FrameLayout(context);
        fragmentView = frameLayout;

        TextView titleTextView = ViewHelper.createTextViewBlack(context, 20, false);
        titleTextView.setText(LocaleController.getString(R.string.rubino_contact_info));
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        frameLayout.addView(titleTextView, LayoutHelper.createFrame(-1, -2, Gravity.TOP | Gravity.CENTER, 0, 24, 0, 0));

        emailRow = new RubinoEditFieldRow(getContext(), R.drawable.ic_rubino_email, LocaleController.getString("rubinoEmail", R.string.rubinoEmail), null);
        emailRow.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        phoneRow = new RubinoEditFieldRow(getContext(), R.drawable.ic_rubino_phone, LocaleController.getString("rubinoPhone", R.string.rubinoPhone), null);
        phoneRow.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        websiteRow = new RubinoEditFieldRow(getContext(), R.drawable.ic_rubino_website, LocaleController.getString("rubinoWebsite", R.string.rubinoWebsite), null);

        // The rows are stacked inside the FrameLayout by fixed top margins spaced 64 apart (112,
        // 176, 240).
        frameLayout.addView(emailRow, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 16, 112, 16, 0));
        frameLayout.addView(phoneRow, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 16, 176, 16, 0));
        frameLayout.addView(websiteRow, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 16, 240, 16, 0));

        FrameLayout bottomButtonsLayout = new FrameLayout(context);
        TextView nextButton = ViewHelper.createTextViewRubino(context, 14, Color.WHITE, false);
        nextButton.setTypeface(Theme.getRubinoTypeFaceRegular());
        nextButton.setGravity(Gravity.CENTER);
        nextButton.setText(LocaleController.getString("rubinoActionNext", R.string.rubinoActionNext));
        nextButton.setEnabled(true);

        nextButton.setBackground(Theme.createRubinoButtonBackgroundDrawable(8
                , Theme.getColor(Theme.key_chats_actionBackground)
                , 100));

        bottomButtonsLayout.addView(nextButton, LayoutHelper.createFrame(-1, 40, Gravity.CENTER, 0, 0, 0, 0));

        frameLayout.addView(bottomButtonsLayout, LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM, 16, 0, 16, 16));

        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#DEDEDE"));
        // A half-unit divider placed 72 above the bottom edge. The button container takes a 16
        // margin plus the 40 button height, which leaves a gap of 16 below the line.
        frameLayout.addView(line, LayoutHelper.createFrame(-1, 0.5f, Gravity.BOTTOM, 0, 0, 0, 72));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each field is optional. A field adds an entry only if it passes its check, and a
                // non-empty field that fails its check stops the whole submit with a message.
                ArrayList<InputProfileContact> profileContacts = new ArrayList<>();

                // Empty text fails the regex because every part needs at least one character, so
                // it reaches the else branch and is skipped without a message.
                if (isValidEmail(emailRow.getText())) {
                    String email = emailRow.getText();
                    InputProfileContact inputProfileContact = new InputProfileContact(ContactTypeEnum.Email, email);
                    profileContacts.add(inputProfileContact);
                }
                else {
                    if (!emailRow.getText().isEmpty()) {
                        ToastiLikeSnack.showL(getContext(),LocaleController.getString(R.string.incorrect_email));
                        return;
                    }
                }

                // The check runs on a cleaned copy, but the value stored below is the raw text,
                // only trimmed. So '+98 912-345-6789' is accepted and sent with its plus sign,
                // spaces and dashes.
                if (isValidPhone(phoneRow.getText())) {

                    String phoneNumber = phoneRow.getText().trim();
                    InputProfileContact inputProfileContact = new InputProfileContact(ContactTypeEnum.Call, phoneNumber);
                    profileContacts.add(inputProfileContact);
                }
                else {
                    // Text made only of spaces is not empty here, yet isValidPhone strips it to
                    // length 0. Such text therefore shows the phone error instead of being
                    // skipped.
                    if (!phoneRow.getText().isEmpty()) {
                        ToastiLikeSnack.showL(getContext(),LocaleController.getString(R.string.phoneError3));
                        return;
                    }
                }

                // The website gets no format check. Any non-empty text is sent as typed, without
                // trimming.
                if (!websiteRow.getText().isEmpty()) {
                    InputProfileContact inputProfileContact = new InputProfileContact(ContactTypeEnum.Website, websiteRow.getText());
                    profileContacts.add(inputProfileContact);
                }

                // If no contact was given, profile_contacts is cleared to null rather than set to
                // an empty list.
                if (!profileContacts.isEmpty()){
                    input.setProfile_contacts(profileContacts);
                } else {
                    input.setProfile_contacts(null);
                }

                // This is reached only when every filled-in field passed its check, because the
                // early returns above stop the submit otherwise.
                createProfile();
            }
        });

        return fragmentView;
    }

    /**
     * Blocks the screen with a dialog that cannot be cancelled, then passes the shared input to
     * createProfile. Both listener callbacks dismiss the dialog, and only the error path shows the
     * user a message.
     */
    private void createProfile() {

        LoadingDialog dialog = new LoadingDialog(ApplicationLoader.applicationActivity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        LoadListener<CreateProfileOutput> loadListener = new LoadListener<CreateProfileOutput>() {
            @Override
            public void onDidLoad(CreateProfileOutput result) {
                dialog.dismiss();
            }

            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                ToastiLikeSnack.showL(getContext(),LocaleController.getString(R.string.error_on_creating_new_page));
            }
        };

        getRubinoCore().createProfile(input,loadListener);

    }


    public static boolean  isValidEmail(String email) {
        return  VALID_EMAIL_ADDRESS_REGEX.matcher(email).find();
    }

    /**
     * Normalizes with NumberUtils.toEnglish, removes spaces, dashes and plus signs, then accepts 3
     * to 14 characters that are all digits. For example, '+98 912-345-6789' becomes
     * '989123456789', 12 digits, and is valid. '12' is too short, and a 15-digit string is too
     * long.
     */
    private boolean isValidPhone(String phone) {
        String newPhone = NumberUtils.toEnglish(phone);

        newPhone = newPhone.replace(" ", "");
        newPhone = newPhone.replace("-", "");
        newPhone = newPhone.replace("+", "");

        if (newPhone.length() >= 15 || newPhone.length() <= 2) {
            return false;
        }
        Matcher telMatcher = telPattern.matcher(newPhone);
        if (telMatcher.matches()) {
            return true;
        }
        return false;
    }
}
