/*
 * Middle screen of the profile setup: it shows three selectable account type cells and writes the
 * chosen ProfileTypeEnum onto the shared CreateProfileInput, then opens
 * SetRubinoPageContactFragment. Selection is held in two places, the TextWithIconModel entries of
 * accountTypesList and each cell's own selected flag, and onProfileTypeClick updates both
 * together. Next stays disabled until a model is selected; checkButtonEnable rechecks this after
 * every tap. Going back clears profile_type.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.rbmain.a.R;

import ir.jallavan.rubinonew.model.ProfileTypeEnum;
import ir.jallavan.rubinonew.model.TextWithIconModel;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.jallavan.rubinonew.ui.cells.RubinoAccountTypeCell;

import java.util.ArrayList;

import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.ViewHelper;

public class SetRubinoProfileTypeFragment extends BaseFragment {

    private CreateProfileInput input;
    /**
     * The indices are set by insertion order in createView: 0 is personal, 1 is business, 2 is
     * creator. Both click handlers rely on this order.
     */
    private ArrayList<TextWithIconModel> accountTypesList = new ArrayList<>();
    private RubinoAccountTypeCell personalCell, businessCell, creatorCell;
    private TextView nextButton;
    /**
     * All three cells share this listener. It reads the tapped cell's tag, so each tag set in
     * createView must match that cell's index in accountTypesList.
     */
    View.OnClickListener onProfileTypeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Clears every model first, so at most one stays selected after the switch below.
            for (int i = 0; i < accountTypesList.size(); i++) {
                accountTypesList.get(i).setSelected(false);

            }
            // Each case marks one model and sets all three cells explicitly. For example, tapping
            // the business cell selects index 1 and unselects the personal and creator cells.
            switch ((ProfileTypeEnum) view.getTag())
            {
                case Personal: {
                    accountTypesList.get(0).setSelected(true);
                    personalCell.setSelected(true);
                    businessCell.setSelected(false);
                    creatorCell.setSelected(false);
                }
                break;
                case Business: {
                    accountTypesList.get(1).setSelected(true);
                    personalCell.setSelected(false);
                    businessCell.setSelected(true);
                    creatorCell.setSelected(false);
                }
                break;
                case Creator: {
                    accountTypesList.get(2).setSelected(true);
                    personalCell.setSelected(false);
                    businessCell.setSelected(false);
                    creatorCell.setSelected(true);
                }
                break;
            }

            // Rechecks the Next button against the models just updated.
            checkButtonEnable();
        }
    };

    public SetRubinoProfileTypeFragment(CreateProfileInput input){
        this.input = input;
    }

    @Override
    public boolean onBackPressed() {
        // Removes only this step's profile type, leaving the name and bio set by the info screen.
        input.setProfile_type(null);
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
                    input.setProfile_type(null);
                    finishFragment();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        fragmentView = frameLayout;

        TextView titleTextView = ViewHelper.createTextViewBlack(context, 20, false);
        titleTextView.setText(LocaleController.getString(R.string.rubino_choose_profile_type));
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        frameLayout.addView(titleTextView, LayoutHelper.createFrame(-1, -2, Gravity.TOP | Gravity.CENTER, 0, 24, 0, 0));

        TextView descriptionTextView = ViewHelper.createTextViewBlack(context, 14, false);
        descriptionTextView.setText(LocaleController.getString(R.string.rubino_choose_profile_type_description));
        descriptionTextView.setGravity(Gravity.CENTER);
        descriptionTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        frameLayout.addView(descriptionTextView, LayoutHelper.createFrame(-1, -2, Gravity.TOP | Gravity.CENTER, 32, 86, 32, 0));

        LinearLayout MainContainer = new LinearLayout(context);
        MainContainer.setOrientation(LinearLayout.HORIZONTAL);

        // All three models start unselected, which is why Next begins disabled.
        accountTypesList.add(new TextWithIconModel( LocaleController.getString(R.string.rubino_personal_account), R.drawable.ic_rubino_personal_account, false));
        accountTypesList.add(new TextWithIconModel( LocaleController.getString(R.string.rubino_business_account), R.drawable.ic_rubino_business_account, false));
        accountTypesList.add(new TextWithIconModel( LocaleController.getString(R.string.rubino_creator_account), R.drawable.ic_rubino_creator_account, false));

        personalCell = new RubinoAccountTypeCell(context,accountTypesList.get(0));
        personalCell.setTag(ProfileTypeEnum.Personal);
        businessCell = new RubinoAccountTypeCell(context,accountTypesList.get(1));
        businessCell.setTag(ProfileTypeEnum.Business);
        creatorCell = new RubinoAccountTypeCell(context,accountTypesList.get(2));
        creatorCell.setTag(ProfileTypeEnum.Creator);

        // The cells are added in the order creator, business, personal, the reverse of the list
        // order. Their position in the row has no effect on selection, which goes by tag.
        MainContainer.addView(creatorCell, LayoutHelper.createLinear(-2, -2, 1,Gravity.TOP,16,0,0,0));
        MainContainer.addView(businessCell, LayoutHelper.createLinear(-2, -2, 1,Gravity.TOP,8,0,8,0));
        MainContainer.addView(personalCell, LayoutHelper.createLinear(-2, -2, 1,Gravity.TOP,0,0,16,0));

        frameLayout.addView(MainContainer,LayoutHelper.createFrame(-1, -2f,Gravity.TOP,0,182,0,0));

        personalCell.setOnClickListener(onProfileTypeClick);
        businessCell.setOnClickListener(onProfileTypeClick);
        creatorCell.setOnClickListener(onProfileTypeClick);


        FrameLayout bottomButtonsLayout = new FrameLayout(context);
        nextButton = ViewHelper.createTextViewRubino(context, 14, Color.WHITE, false);
        nextButton.setTypeface(Theme.getRubinoTypeFaceRegular());
        nextButton.setGravity(Gravity.CENTER);
        nextButton.setText(LocaleController.getString("rubinoActionNext", R.string.rubinoActionNext));
        // Must run after nextButton is assigned just above, because checkButtonEnable calls
        // setEnabled on it. With no model selected yet, this disables the button.
        checkButtonEnable();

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

                // Scans the models for the selected one and maps its index to a ProfileTypeEnum.
                // Since at most one is selected, the type is set once. If none is selected,
                // profile_type is left unchanged.
                int selectedPosition = -1;
                for (int i = 0; i < accountTypesList.size(); i++){
                    if (accountTypesList.get(i).isSelected()){
                        selectedPosition = i;
                        switch (selectedPosition)
                        {
                            case 0 : input.setProfile_type(ProfileTypeEnum.Personal);break;
                            case 1 : input.setProfile_type(ProfileTypeEnum.Business);break;
                            case 2 : input.setProfile_type(ProfileTypeEnum.Creator);break;
                        }
                    }
                }

                // The contact screen gets the same input, now carrying name, bio and profile type.
                SetRubinoPageContactFragment setRubinoProfileTypeFragment = new SetRubinoPageContactFragment(input);
                presentFragment(setRubinoProfileTypeFragment);
            }
        });

        return fragmentView;
    }

    /**
     * Enables Next when any model in accountTypesList is selected and disables it otherwise. The
     * scan stops at the first selected model.
     */
    private void checkButtonEnable(){

        boolean isSelect = false;
        for (int i = 0; i < accountTypesList.size(); i++){
            if (accountTypesList.get(i).isSelected()){
                isSelect = true;
                break;
            }
        }

        nextButton.setEnabled(isSelect);

    }
}
