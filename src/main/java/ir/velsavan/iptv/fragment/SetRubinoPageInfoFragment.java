/*
 * First screen of the profile setup: it asks for a page name and a bio, writes them onto the
 * CreateProfileInput given to the constructor, and opens SetRubinoProfileTypeFragment with that
 * same object. The name is required; the bio may be left empty. Leaving this screen backwards, by
 * the system key or the action bar back item, clears name and bio again.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.rbmain.a.R;

import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.velsavan.iptv.RubinoEditFieldRow;
import ir.velsavan.iptv.helper.InputFilterHelper;
import ir.velsavan.iptv.helper.ToastiLikeSnack;

import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.ViewHelper;

public class SetRubinoPageInfoFragment extends BaseFragment {

    private CreateProfileInput input;
    private RubinoEditFieldRow pageNameRow, bioRow;

    public SetRubinoPageInfoFragment(CreateProfileInput input) {
        this.input = input;
    }

    /**
     * Resets only this step's fields. Profile type and contacts belong to the later screens, which
     * clear their own.
     */
    @Override
    public boolean onBackPressed() {
        input.setName(null);
        input.setBio(null);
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
                    input.setName(null);
                    input.setBio(null);
                    finishFragment();
                }
            }
        });
        FrameLayout frameLayout = new FrameLayout(context);
        fragmentView = frameLayout;

        TextView titleTextView = ViewHelper.createTextViewBlack(context, 20, false);
        titleTextView.setText(LocaleController.getString(R.string.rubino_page_info));
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        frameLayout.addView(titleTextView, LayoutHelper.createFrame(-1, -2, Gravity.TOP | Gravity.CENTER, 0, 24, 0, 0));

        pageNameRow = new RubinoEditFieldRow(getContext(), R.drawable.ic_rubino_page_name, LocaleController.getString("nameHint", R.string.nameHint), null);
        // The name field gets an InputFilterHelper filter built with 80 and 1. The bio field below
        // gets one built with 150.
        pageNameRow.getEditText().setFilters(InputFilterHelper.getFilter(80, 1, pageNameRow.getEditText()));
        bioRow = new RubinoEditFieldRow(getContext(), R.drawable.ic_rubino_bio, LocaleController.getString("UserBio", R.string.UserBio), null);
        // The bio is multi-line, showing 2 to 10 lines. IME_FLAG_NO_ENTER_ACTION keeps the Enter
        // key inserting new lines instead of firing an editor action.
        bioRow.getEditText().setMinLines(2);
        bioRow.getEditText().setFilters(InputFilterHelper.getFilterMaxChar(150,bioRow.getEditText()));
        bioRow.getEditText().setMaxLines(10);
        bioRow.getEditText().setSingleLine(false);
        bioRow.getEditText().setTypeface(Theme.getRubinoTypeFaceRegular());
        bioRow.getEditText().setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        frameLayout.addView(pageNameRow, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 16, 112, 16, 0));
        frameLayout.addView(bioRow, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 16, 176, 16, 0));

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
        frameLayout.addView(line, LayoutHelper.createFrame(-1, 0.5f, Gravity.BOTTOM, 0, 0, 0, 72));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both values are trimmed before the check. A name made only of spaces therefore
                // counts as empty, and an empty bio is stored as an empty string, not null.
                String name = pageNameRow.getText().trim();
                String bio = bioRow.getText().trim();

                // Returns before touching input, so a failed attempt leaves the input's name and
                // bio as they were.
                if (name.isEmpty()) {
                    ToastiLikeSnack.showL(context,LocaleController.getString(R.string.please_enter_page_name));
                    return;
                }

                input.setName(name);
                input.setBio(bio);

                // The next screen receives the same input object, which now carries the name and
                // bio.
                SetRubinoProfileTypeFragment setRubinoProfileTypeFragment = new SetRubinoProfileTypeFragment(input);
                presentFragment(setRubinoProfileTypeFragment);
            }
        });

        return fragmentView;
    }
}
