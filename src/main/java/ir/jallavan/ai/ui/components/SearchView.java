/*
 * Provides a rounded search field that reports every text change to a delegate. An edit text sits
 * between a search icon on the right and a clear button on the left. Each edit toggles the clear
 * button and forwards the current text. The clear button sends null to the delegate before
 * emptying the field, and the text watcher then reports an empty string too. The keyboard opens
 * when the field gains focus and closes on the search action.
 */
package ir.jallavan.ai.ui.components;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;

import app.rbmain.a.R;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;

public class SearchView extends FrameLayout {
    private EditTextBoldCursor editText;
    private SearchViewDelegate delegate;

    public SearchView(Context context) {
        super(context);

        // The background is white at alpha 12 of 255, under 5% opacity.
        setBackground(Theme.createRoundRectDrawable(dp(8), ColorUtils.setAlphaComponent(Color.WHITE, 12)));
        setPadding(dp(16), dp(12), dp(16), dp(12));

        ImageView iconImage = new ImageView(context);
        iconImage.setImageResource(R.drawable.ic_ab_search);
        iconImage.setAlpha(0.3f);
        addView(iconImage, LayoutHelper.createFrame(24, 24, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        ImageView clearImage = new ImageView(context);
        clearImage.setImageResource(R.drawable.msg_panel_clear);
        // Starts hidden; after the first edit it switches between visible and invisible, so from
        // then on it keeps its space.
        clearImage.setVisibility(View.GONE);
        clearImage.setPadding(dp(6), dp(6), dp(6), dp(6));
        clearImage.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.onSearch(null);
            }

            // Setting null empties the text and fires the watcher, so the delegate gets an empty
            // string right after the null.
            editText.setText(null);
        });
        addView(clearImage, LayoutHelper.createFrame(32, 32, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        editText = new EditTextBoldCursor(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        editText.setPadding(0, 0, 0, 0);
        editText.setBackground(null);
        editText.setHintTextColor(Color.parseColor("#969DAF"));
        editText.setTextColor(Color.WHITE);
        editText.setMaxLines(1);
        editText.setTypeface(Theme.getHomePageTypeFaceRegular());
        editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // This second call replaces the options set above, keeping the no-extract flag and adding
        // the search action that the editor listener checks for.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setHint("جستجو در لیست گفتگو ها");
        editText.setCursorColor(Color.WHITE);
        editText.setCursorSize(AndroidUtilities.dp(20));
        editText.setCursorWidth(1.5f);
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                AndroidUtilities.showKeyboard(this);
            }
        });
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Other actions return false so they are not consumed; the search action only hides
            // the keyboard, since queries already go out on each edit.
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;

            AndroidUtilities.hideKeyboard(this);

            return true;
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!SearchView.this.editText.getText().toString().isEmpty()) {
                    clearImage.setVisibility(View.VISIBLE);
                } else {
                    clearImage.setVisibility(View.INVISIBLE);
                }

                if (delegate != null) {
                    delegate.onSearch(SearchView.this.editText.getText().toString());
                }
            }
        });
        // Margins of 32dp on both sides keep the text clear of the 24dp icon and the 32dp clear
        // button.
        addView(editText, LayoutHelper.createFrame(-1, -2, Gravity.CENTER_VERTICAL, 32, 0, 32, 0));

        // Lets the frame itself take focus in touch mode.
        setFocusableInTouchMode(true);
    }

    public void setDelegate(SearchViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Receives the current text after each edit, an empty string when the field is emptied, and
     * null when the clear button is tapped.
     */
    public interface SearchViewDelegate {
        void onSearch(String query);
    }
}
