/*
 * Builds a feedback sheet whose choices come from the issue list: a titled issue without sub-items
 * becomes one selectable row, while an issue with sub-items adds a plain heading followed by one
 * row per sub-item. A tap on a row stores its view and text, then updateOptions repaints all rows
 * and enables Send. Send passes the stored text and the trimmed explanation to the delegate, then
 * dismisses the sheet. The submitted issue type is the row's visible text, not an id.
 */
package ir.jallavan.ai.ui.components;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.ViewHelper;

import app.rbmain.a.R;
import ir.jallavan.ai.model.IssueItemObject;

/**
 * Asks why an answer was disliked. Each issue without sub-items is one choice; an issue with
 * sub-items is a heading over its sub-items, which are the choices. One choice can be selected, an
 * explanation may be typed, and Send hands both to the delegate and closes the sheet.
 */
public class DislikeFeedbackBottomSheet extends BottomSheet {

    /**
     * Called once per Send, before the sheet is dismissed; the explanation is trimmed and may be
     * empty.
     */
    public interface Delegate {
        void onSubmit(String feedbackIssueType, String explanation);
    }

    /**
     * Fill colour of both the Send button and the selected row, so the two match.
     */
    private static final int SELECTED_COLOR = Color.parseColor("#81B3FF");

    private final Delegate delegate;
    private final ArrayList<TextView> optionViews = new ArrayList<>();
    private final EditTextBoldCursor explanationEditText;
    private final TextView sendButton;
    /**
     * Both are set together by a row tap and stay null until the first one; a choice can be
     * changed but never cleared.
     */
    private TextView selectedView;
    private String selectedIssue;

    public DislikeFeedbackBottomSheet(Context context, Theme.ResourcesProvider resourcesProvider, ArrayList<IssueItemObject> issues, Delegate delegate) {
        super(context, true, resourcesProvider);
        this.delegate = delegate;
        setBackgroundColor(Color.parseColor("#2B3769"));

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // Reuses the sheet's shadowDrawable as background and adds 16dp inside the sheet's own
        // background paddings; the bottom gets only 8dp, since the button adds its own 8dp bottom
        // margin.
        container.setBackground(shadowDrawable);
        container.setPadding(backgroundPaddingLeft + dp(16), backgroundPaddingTop + dp(16), backgroundPaddingLeft + dp(16), dp(8));
        containerView = container;

        TextView titleTextView = ViewHelper.createAiTextView(context, 18, Color.WHITE);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setText(LocaleController.getString("AiFeedbackTitle", R.string.AiFeedbackTitle));
        container.addView(titleTextView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout optionsLayout = new LinearLayout(context);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        // A null or empty list leaves no rows, so Send stays disabled.
        if (issues != null) {
            for (IssueItemObject issue : issues) {
                // Headings are not added to optionViews and have no click listener; only their
                // sub-items can be chosen.
                if (issue.hasSubMenu()) {
                    TextView headerView = ViewHelper.createAiTextView(context, 14, Color.parseColor("#B3FFFFFF"));
                    headerView.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
                    headerView.setText(issue.getTitle());
                    optionsLayout.addView(headerView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 12f, 0f, 0f));
                    for (String subItem : issue.getFeedbackItems()) {
                        addOption(optionsLayout, subItem);
                    }
                } else if (!TextUtils.isEmpty(issue.getTitle())) {
                    addOption(optionsLayout, issue.getTitle());
                }
            }
        }
        ScrollView scrollView = new ScrollView(context);
        // Only the rows live in the scroll view; the title, field and button do not scroll.
        scrollView.addView(optionsLayout);
        // The list shrinks (and scrolls) when the sheet would not fit, keeping the field and button on screen.
        container.addView(scrollView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, 0, 8, 0, 0));

        explanationEditText = new EditTextBoldCursor(context);
        explanationEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        explanationEditText.setTextColor(Color.WHITE);
        explanationEditText.setHintTextColor(Color.parseColor("#80FFFFFF"));
        explanationEditText.setHint(LocaleController.getString("AiFeedbackHint", R.string.AiFeedbackHint));
        explanationEditText.setBackground(Theme.createRoundRectDrawableWithBorder(dp(8), 0, Color.parseColor("#4DFFFFFF"), dp(1)));
        explanationEditText.setTypeface(Theme.getAiTypeFaceRegular());
        explanationEditText.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        explanationEditText.setCursorColor(Color.WHITE);
        // The field's height stops at three lines.
        explanationEditText.setMaxLines(3);
        explanationEditText.setPadding(dp(16), dp(10), dp(16), dp(10));
        container.addView(explanationEditText, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 16f, 0f, 0f));

        sendButton = ViewHelper.createAiTextView(context, 16, Color.parseColor("#0A0D1F"));
        sendButton.setBackground(Theme.createRoundRectDrawable(dp(8), SELECTED_COLOR));
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setPadding(0, dp(8), 0, dp(8));
        sendButton.setText(LocaleController.getString("AiFeedbackSend", R.string.AiFeedbackSend));
        sendButton.setOnClickListener(v -> {
            // Without a choice, a tap does nothing and the sheet stays open.
            if (selectedIssue == null) {
                return;
            }
            if (delegate != null) {
                delegate.onSubmit(selectedIssue, explanationEditText.getText().toString().trim());
            }
            // The sheet closes even when no delegate was given.
            dismiss();
        });
        container.addView(sendButton, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 16f, 0f, 8f));
        // Paints every row unselected and dims Send to half alpha before the sheet is first shown.
        updateOptions();
    }

    /**
     * The text shown is also the value submitted; two rows with the same text submit the same
     * string but highlight separately, since selection compares views.
     */
    private void addOption(LinearLayout optionsLayout, String issue) {
        TextView optionView = ViewHelper.createAiTextView(getContext(), 14, Color.WHITE);
        optionView.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        optionView.setPadding(dp(16), dp(10), dp(16), dp(10));
        optionView.setText(issue);
        optionView.setOnClickListener(v -> {
            // Tapping the already selected row just repaints it unchanged.
            selectedView = optionView;
            selectedIssue = issue;
            updateOptions();
        });
        optionViews.add(optionView);
        optionsLayout.addView(optionView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 8f, 0f, 0f));
    }

    /** Marks the selected choice and enables Send once a choice is made. */
    private void updateOptions() {
        // Every row gets fresh drawables on each update, so the previous selection loses its fill
        // without being tracked separately.
        for (TextView optionView : optionViews) {
            boolean selected = optionView == selectedView;
            optionView.setTextColor(selected ? Color.parseColor("#0A0D1F") : Color.WHITE);
            optionView.setBackground(selected
                    ? Theme.createRoundRectDrawable(dp(8), SELECTED_COLOR)
                    : Theme.createRoundRectDrawableWithBorder(dp(8), 0, Color.parseColor("#4DFFFFFF"), dp(1)));
        }
        sendButton.setEnabled(selectedIssue != null);
        sendButton.setAlpha(selectedIssue != null ? 1f : 0.5f);
    }
}
