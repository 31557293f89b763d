/*
 * Shows a dialog whose window fills the screen. onCreate puts a full-size root frame in it and
 * centres either an 86-wide spinner box (progress style 3) or a 300-wide message card built from
 * the fields the Builder set. A tap on the root, outside the card, cancels the dialog only when
 * both the cancelable and touch-outside flags are on. The overridden setters keep those flags in
 * step with the Dialog's own. Each button calls its listener and then dismisses the dialog.
 */
package org.melriria.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;

/**
 * A centred dialog: either a message with a title and buttons (made by the {@link Builder}), or,
 * for progress style 3, a spinner in a small rounded box.
 */
public class AlertDialog extends Dialog {

    /** The progress style that shows only a spinner. */
    private static final int STYLE_SPINNER = 3;

    private final int progressStyle;
    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Both start true, so an outside tap cancels the dialog unless setCancelable or
     * setCanceledOnTouchOutside turns this off.
     */
    private boolean isCancelable = true;
    private boolean isCancelableOutside = true;
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveButtonText;
    private CharSequence negativeButtonText;
    private DialogInterface.OnClickListener positiveButtonListener;
    private DialogInterface.OnClickListener negativeButtonListener;

    public AlertDialog(Context context, int progressStyle) {
        this(context, progressStyle, null);
    }

    /**
     * The translucent, title-less theme gives the dialog no frame of its own, so the root view is
     * the whole window. Only the Builder passes a resources provider; the public constructor
     * passes null.
     */
    private AlertDialog(Context context, int progressStyle, Theme.ResourcesProvider resourcesProvider) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.progressStyle = progressStyle;
        this.resourcesProvider = resourcesProvider;
    }

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /** Whether back and a tap outside close the dialog. */
    public void setCanCancel(boolean value) {
        setCancelable(value);
        setCanceledOnTouchOutside(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(0x66000000));
        // Matching the window to the screen lets the root frame receive the taps around the
        // centred content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout root = new FrameLayout(getContext());
        root.setOnClickListener(v -> {
            // Checks both flags because either setter alone can forbid closing on an outside tap.
            if (isCancelable && isCancelableOutside) {
                cancel();
            }
        });
        if (progressStyle == STYLE_SPINNER) {
            FrameLayout box = new FrameLayout(getContext());
            // A clickable box takes the taps that land on it, so they never reach the root's
            // cancel listener.
            box.setClickable(true);
            box.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(18), getThemedColor(Theme.key_dialogBackground)));
            ProgressBar progressBar = new ProgressBar(getContext());
            box.addView(progressBar, new FrameLayout.LayoutParams(AndroidUtilities.dp(32), AndroidUtilities.dp(32), Gravity.CENTER));
            root.addView(box, new FrameLayout.LayoutParams(AndroidUtilities.dp(86), AndroidUtilities.dp(86), Gravity.CENTER));
        } else {
            // The card is built here, when the dialog is first created, from the title, message
            // and button fields as they are at that moment. Values set after that do not reach the
            // shown views.
            root.addView(createMessageContent(), new FrameLayout.LayoutParams(AndroidUtilities.dp(300), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        setContentView(root);
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        isCancelable = flag;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        isCancelableOutside = cancel;
    }

    private LinearLayout createMessageContent() {
        Context context = getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Clickable for the same reason as the spinner box: taps on the card must not cancel the
        // dialog.
        layout.setClickable(true);
        layout.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), getThemedColor(Theme.key_dialogBackground)));
        layout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(20), AndroidUtilities.dp(24), AndroidUtilities.dp(8));
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setTypeface(Theme.getRubinoTypeFaceBold());
            titleView.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
            layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (message != null) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            messageView.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The gap above the message appears only when a title sits above it.
            params.topMargin = title != null ? AndroidUtilities.dp(12) : 0;
            layout.addView(messageView, params);
        }
        // The button row is added even when no button is set, as an empty row below a 16 top
        // margin.
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        // Negative is added before positive, and with END gravity both sit at the row's end with
        // the positive button last.
        if (negativeButtonText != null) {
            buttons.addView(createButton(negativeButtonText, DialogInterface.BUTTON_NEGATIVE, negativeButtonListener));
        }
        if (positiveButtonText != null) {
            buttons.addView(createButton(positiveButtonText, DialogInterface.BUTTON_POSITIVE, positiveButtonListener));
        }
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.topMargin = AndroidUtilities.dp(16);
        layout.addView(buttons, buttonsParams);
        return layout;
    }

    private TextView createButton(CharSequence text, int which, DialogInterface.OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(Theme.getRubinoTypeFaceMedium());
        // The positive button takes the red colour key and the negative button the blue text key.
        button.setTextColor(which == DialogInterface.BUTTON_POSITIVE ? getThemedColor(Theme.key_color_red) : getThemedColor(Theme.key_windowBackgroundWhiteBlueText4));
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(AndroidUtilities.dp(36));
        button.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        button.setBackground(Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), 0, 0));
        // The listener receives this dialog and the BUTTON_ constant. dismiss runs after it, and
        // also runs when no listener was given.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            }
            dismiss();
        });
        return button;
    }

    /** Makes a message dialog with a title, a message and up to two buttons. */
    public static class Builder {

        private final AlertDialog alertDialog;

        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            // Progress style 0 makes the message card rather than the spinner.
            alertDialog = new AlertDialog(context, 0, resourcesProvider);
        }

        public Builder setTitle(CharSequence title) {
            alertDialog.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            alertDialog.message = message;
            return this;
        }

        /** A button that reports {@link DialogInterface#BUTTON_POSITIVE} to the listener and closes the dialog. */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.positiveButtonText = text;
            alertDialog.positiveButtonListener = listener;
            return this;
        }

        /** A button that reports {@link DialogInterface#BUTTON_NEGATIVE} (if there is a listener) and closes the dialog. */
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.negativeButtonText = text;
            alertDialog.negativeButtonListener = listener;
            return this;
        }

        /**
         * Returns the single dialog this Builder made, so each Builder yields one dialog and later
         * setter calls change that same dialog.
         */
        public AlertDialog create() {
            return alertDialog;
        }
    }
}
