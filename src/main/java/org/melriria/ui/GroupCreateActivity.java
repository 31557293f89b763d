/*
 * Builds the screen for creating a group: a vertical layout on the white window background, with
 * the title in the action bar and one single-line field for the group's name. The field
 * capitalises the start of sentences, and its text is aligned right in right-to-left locales and
 * left otherwise. The view is stored in fragmentView and returned, and the hosting activity places
 * it below the action bar.
 */
package org.melriria.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.rbmain.a.R;

import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/** The "new group" screen: the group's name is typed in first. */
public class GroupCreateActivity extends BaseFragment {

    public GroupCreateActivity(Bundle args) {
        super(args);
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.NewGroup));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        EditText nameTextView = new EditText(context);
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nameTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        nameTextView.setHint(LocaleController.getString(R.string.EnterGroupNamePlaceholder));
        nameTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameTextView.setSingleLine(true);
        nameTextView.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        // The field fills the width, with margins of 20 left, 16 top, 20 right and 0 bottom.
        linearLayout.addView(nameTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 16, 20, 0));
        fragmentView = linearLayout;
        return fragmentView;
    }
}
