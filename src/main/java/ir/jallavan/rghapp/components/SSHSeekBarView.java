/*
 * Builds a centred column with the numeric value above an Android SeekBar, and a bottom row of two
 * equal-width buttons, Cancel and Done. The SeekBar itself runs from 0 to max minus min, and
 * getProgress adds min back, so the label and the delegate see values in the caller's range. Until
 * setValue is called, min is 0 and values are raw slider positions. The label follows every
 * change, but the delegate hears only changes the user makes; the buttons just forward taps to the
 * action listener.
 */
package ir.jallavan.rghapp.components;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.rbmain.a.R;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * The strength slider of a filter or adjustment: the value between min and max in the middle,
 * a slider, and Cancel / Done at the bottom.
 */
public class SSHSeekBarView extends FrameLayout {

    /**
     * Receives the value in the caller's min..max range, not the raw slider position.
     */
    public interface SeekBarDelegate {
        void onProgressChanged(int value);
    }

    public interface OnActionClickedListener {
        void onDoneClicked();

        void onCancelClicked();
    }

    private final SeekBar seekBar;
    private final TextView valueTextView;
    private SeekBarDelegate seekBarDelegate;
    private OnActionClickedListener actionListener;
    private int min;

    public SSHSeekBarView(Context context) {
        super(context);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        valueTextView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        valueTextView.setGravity(Gravity.CENTER);
        column.addView(valueTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Reads through getProgress so the label shows the offset value; slider position
                // 30 with min -50 shows -20.
                valueTextView.setText(String.valueOf(getProgress()));
                // Changes made by setValue arrive with fromUser false and update only the label,
                // so setting a value from code does not echo back to the delegate.
                if (fromUser && seekBarDelegate != null) {
                    seekBarDelegate.onProgressChanged(getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        column.addView(seekBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 12, 24, 0));
        addView(column, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = createButton(context, LocaleController.getString("Cancel", R.string.Cancel));
        // Taps are ignored while no listener is set.
        cancel.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onCancelClicked();
            }
        });
        TextView done = createButton(context, LocaleController.getString("Done", R.string.Done));
        done.setOnClickListener(v -> {
            if (actionListener != null) {
                actionListener.onDoneClicked();
            }
        });
        buttons.addView(cancel, LayoutHelper.createLinear(0, 48, 1f));
        buttons.addView(done, LayoutHelper.createLinear(0, 48, 1f));
        addView(buttons, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.BOTTOM));
    }

    private static TextView createButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
        return button;
    }

    public void setSeekBarDelegate(SeekBarDelegate delegate) {
        seekBarDelegate = delegate;
    }

    public void setOnActionClickedListener(OnActionClickedListener listener) {
        actionListener = listener;
    }

    /** Shows value on a slider running from min to max. */
    public void setValue(int value, int min, int max) {
        // min is stored before setProgress, because setProgress can fire onProgressChanged, which
        // reads getProgress.
        this.min = min;
        // Clamped to 0 so a max below min gives an empty range instead of a negative maximum.
        seekBar.setMax(Math.max(0, max - min));
        // Values above max are cut to max, and values below min end at 0 through the outer clamp.
        // E.g. min -100, max 100 and value 20 give a slider max of 200 and progress 120.
        seekBar.setProgress(Math.max(0, Math.min(value, max) - min));
        // Set directly as well, since setProgress fires no callback when the position does not
        // change.
        valueTextView.setText(String.valueOf(getProgress()));
    }

    public int getProgress() {
        // Converts back to the caller's range: raw 120 with min -100 returns 20.
        return seekBar.getProgress() + min;
    }
}
