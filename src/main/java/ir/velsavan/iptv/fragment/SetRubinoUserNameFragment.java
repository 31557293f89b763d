/*
 * Lets the user pick or change a username on a screen with a text field, a status line and a
 * bottom button. The name is checked locally against a pattern, then for availability through the
 * core's checkRubinoUsername call. Each edit clears the status, cancels any pending check and
 * restarts a 900 ms delay that triggers the server check, so fast typing sends one request. The
 * fields checkingUserName, isCheckingUserNameValid and checkingUserNameCall carry the check's
 * state between the text watcher, the request callbacks and the button. The button acts only after
 * a check reports the name available: it hands the name to a RubinoEditProfileFragment below this
 * one, or else opens SetRubinoPageInfoFragment with a CreateProfileInput.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.rbmain.a.R;

import ir.aaap.messengercore.CoreUtilities;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.velsavan.iptv.RubinoEditFieldRow;
import ir.velsavan.iptv.UI_RowTextViewAndProgress;
import ir.velsavan.iptv.helper.InputFilterHelper;
import ir.velsavan.iptv.helper.NumberUtils;
import ir.velsavan.iptv.helper.ToastiLikeSnack;

import java.util.regex.Pattern;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.ViewHelper;

public class SetRubinoUserNameFragment extends BaseFragment {

    /**
     * Rule text shown under the title and again as a toast when the button is pressed with a name
     * that fails isValid.
     */
    String setUserNameRule = LocaleController.getString("UsernameHelp2", R.string.UsernameHelp2);
    /**
     * The name most recently sent for checking; the edit-profile path passes this value back, not
     * the live field text.
     */
    String checkingUserName = "";
    /**
     * True only after the server reported checkingUserName as available; every edit and every new
     * request set it back to false.
     */
    boolean isCheckingUserNameValid = false;
    private CreateProfileInput input;

    String rubinoUsername = "";
    private RubinoEditFieldRow userNameRow;
    private TextView nextButton;
    private UI_RowTextViewAndProgress uiRowTextViewAndProgress;
    /**
     * Allows 7 to 32 characters of lowercase letters, digits and underscore; isValid lowercases
     * first, so "Ali_1234" becomes "ali_1234" (8 characters) and passes, while "abc" fails on
     * length.
     */
    private static final Pattern sPattern = Pattern.compile("^[a-z0-9_]{7,32}$");
    /**
     * Id of the in-flight availability request, or 0 when none is pending; used to cancel it.
     */
    private int checkingUserNameCall;

    public SetRubinoUserNameFragment(String userName) {
        this.rubinoUsername = userName;
        input = new CreateProfileInput();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });
        fragmentView = new FrameLayout(context);
        FrameLayout container = (FrameLayout) fragmentView;


        TextView titleTv = ViewHelper.createTextViewBlack(context, 20, false);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setTypeface(Theme.getRubinoTypeFaceRegular());
        container.addView(titleTv, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));

        TextView descriptionTv = ViewHelper.createTextViewBlack(context, 14, false);
        descriptionTv.setText(setUserNameRule);
        descriptionTv.setGravity(Gravity.CENTER);
        descriptionTv.setTypeface(Theme.getRubinoTypeFaceRegular());
        container.addView(descriptionTv, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 16, 79, 16, 0));

        userNameRow = new RubinoEditFieldRow(getContext(), R.drawable.ic_rubino_profile_username, LocaleController.getString("user_name", R.string.user_name), rubinoUsername);
        userNameRow.getEditText().setFilters(InputFilterHelper.getFilter(32, 1, userNameRow.getEditText()));
        userNameRow.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Enables the button on local validity alone, so it can be pressed before
                // availability is known; the click handler then starts a check instead of moving
                // on.
                nextButton.setEnabled(isValid(text.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clearing the status and the flag, and cancelling any running request, keeps a
                // reply for older text from marking the new text as available.
                uiRowTextViewAndProgress.textView.setText("");
                isCheckingUserNameValid = false;
                if (checkingUserNameCall != 0) {
                    getCoreMainClass().cancelRequest(checkingUserNameCall);
                    checkingUserNameCall = 0;
                }

                // Cancel before posting so at most one delayed check is queued, the latest text
                // restarting the 900 ms wait.
                cancelTimer();
                startTimer();

            }
        });
        userNameRow.getEditText().setLines(1);

        uiRowTextViewAndProgress = new UI_RowTextViewAndProgress();
        uiRowTextViewAndProgress.createView(getParentActivity());
        uiRowTextViewAndProgress.progressBar.setVisibility(View.INVISIBLE);
        uiRowTextViewAndProgress.textView.setVisibility(View.VISIBLE);
        uiRowTextViewAndProgress.textView.setText("");
        uiRowTextViewAndProgress.textView.setGravity(Gravity.RIGHT);

        container.addView(userNameRow, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 16, 181, 16, 0));
        container.addView(uiRowTextViewAndProgress.view, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 16, 231, 16, 0));

        FrameLayout nextButtonContainer = new FrameLayout(context);
        nextButton = ViewHelper.createTextViewRubino(context, 14, Color.WHITE, false);
        nextButton.setTypeface(Theme.getRubinoTypeFaceRegular());
        nextButton.setGravity(Gravity.CENTER);
        // Sets the starting enabled state from the prefilled username passed to the constructor.
        nextButton.setEnabled(isValid(userNameRow.getText()));
        nextButton.setBackground(Theme.createRubinoButtonBackgroundDrawable(8, Theme.getColor(Theme.key_chats_actionBackground), 100));
        nextButtonContainer.addView(nextButton, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, Gravity.CENTER, 0, 0, 0, 0));
        container.addView(nextButtonContainer, LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM, 16, 0, 16, 16));

        View Dhr = new View(context);
        Dhr.setBackgroundColor(Color.parseColor("#DEDEDE"));
        container.addView(Dhr, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, (float) (0.5), Gravity.BOTTOM, 0, 0, 0, 72));


        // Uses edit wording when the activity's last fragment is a RubinoEditProfileFragment, and
        // creation wording otherwise.
        if (ApplicationLoader.applicationActivity.getLastFragment() instanceof RubinoEditProfileFragment) {
            titleTv.setText(LocaleController.getString(R.string.rubino_edit_username));
            nextButton.setText(LocaleController.getString("confirm", R.string.confirm));
        } else {
            titleTv.setText(LocaleController.getString(R.string.rubino_select_username));
            nextButton.setText(LocaleController.getString("rubinoActionNext", R.string.rubinoActionNext));
        }


        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Spaces are removed and digits converted through NumberUtils.toEnglish before
                // validating, matching what requestCheckUserName sends.
                String userName = userNameRow.getText().replace(" ", "").trim();
                userName = NumberUtils.toEnglish(userName);
                if (!isValid(userName)) {
                    ToastiLikeSnack.showL(getContext(), setUserNameRule);
                } else if (isCheckingUserNameValid) {
                    if (ApplicationLoader.applicationActivity != null) {
                        BaseFragment parentFragment = ApplicationLoader.applicationActivity.getSecondLastFragment();
                        if (parentFragment instanceof RubinoEditProfileFragment) {
                            ((RubinoEditProfileFragment) parentFragment).onUserNameChanged(checkingUserName);
                            ApplicationLoader.applicationActivity.onBackPressed();
                        } else {
                            input.setUsername(userNameRow.getEditText().getText().toString().trim());
                            if (input.getUsername() == null || input.getUsername().isEmpty()) {
                                ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.create_username));
                                return;
                            }
                            presentFragment(new SetRubinoPageInfoFragment(input));
                        }
                    }
                } else {
                    // A valid name without a successful check starts one at once instead of
                    // waiting for the delay; the user has to press again after the green status
                    // appears.
                    cancelTimer();
                    requestCheckUserName();
                }
            }
        });


        return fragmentView;
    }

    private boolean isValid(String text) {
        text = text.toLowerCase();
        return sPattern.matcher(text).matches();
    }

    /**
     * Reads the field, converts digits and returns without a request if the name fails the
     * pattern, leaving the status line empty.
     */
    void requestCheckUserName() {

        String userName = userNameRow.getEditText().getText().toString().trim();
        userName = NumberUtils.toEnglish(userName);
        if (!isValid(userName)) {
            return;
        }
        uiRowTextViewAndProgress.progressBar.setVisibility(View.VISIBLE);
        uiRowTextViewAndProgress.textView.setText(LocaleController.getString("UsernameChecking", R.string.UsernameChecking));
        uiRowTextViewAndProgress.textView.setTextColor(getContext().getResources().getColor(R.color.grey_700));

        checkingUserName = userName;
        isCheckingUserNameValid = false;

        // The returned id is stored so afterTextChanged or cancelTimer can cancel this request if
        // the text changes first.
        checkingUserNameCall = getCoreMainClass().checkRubinoUsername(userName, new LoadListener<CoreUtilities.UsernameCheckType>() {
            @Override
            public void onDidLoad(final CoreUtilities.UsernameCheckType result) {
                // Results are applied on the UI thread because they change views and the shared
                // state fields.
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        checkingUserNameCall = 0;
                        uiRowTextViewAndProgress.progressBar.setVisibility(View.INVISIBLE);
                        // Only Exist is reported as taken; any other result value counts as
                        // available and sets the flag.
                        if (result == CoreUtilities.UsernameCheckType.Exist) {
                            uiRowTextViewAndProgress.progressBar.setVisibility(View.INVISIBLE);
                            uiRowTextViewAndProgress.textView.setText(LocaleController.getString("UsernameInUse", R.string.UsernameInUse));
                            uiRowTextViewAndProgress.textView.setTextColor(getContext().getResources().getColor(R.color.red_700));
                        } else {

                            uiRowTextViewAndProgress.progressBar.setVisibility(View.INVISIBLE);
                            uiRowTextViewAndProgress.textView.setText(LocaleController.formatString("UsernameAvailable", R.string.UsernameAvailable, checkingUserName));
                            uiRowTextViewAndProgress.textView.setTextColor(getContext().getResources().getColor(R.color.green_700));
                            isCheckingUserNameValid = true;
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // On error only the progress bar is hidden; the status text stays on the checking
                // message and the flag stays false, so the button triggers a new check.
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        uiRowTextViewAndProgress.progressBar.setVisibility(View.INVISIBLE);
                        checkingUserNameCall = 0;
                    }
                });
            }
        });
    }

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     */
    private Handler handler = new Handler();
    /**
     * A single shared instance, so removeCallbacks in cancelTimer removes exactly the check that
     * startTimer posted.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            requestCheckUserName();
        }
    };

    public void startTimer() {
        // Runs requestCheckUserName 900 ms later unless cancelTimer removes it first.
        handler.postDelayed(runnable, 900);
    }

    public void cancelTimer() {
        // Removes the queued delayed check and cancels any request in flight, so a late reply
        // cannot update the status after the caller moves on.
        handler.removeCallbacks(runnable);
        if (checkingUserNameCall != 0) {
            getCoreMainClass().cancelRequest(checkingUserNameCall);
            checkingUserNameCall = 0;
        }
    }
}
