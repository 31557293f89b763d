package ir.velsavan.iptv.UIView;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A caption shown on a few lines with an ellipsis; toggling shows it whole and back. */
public class ExpandableTextView extends FrameLayout {

    private final TextView textView;
    private int collapsedLines = 2;
    private boolean expanded;

    public ExpandableTextView(Context context) {
        super(context);
        textView = new TextView(context);
        addView(textView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        applyLines();
    }

    public TextView getTextView() {
        return textView;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Shows the caption on at most {@code lines} lines. */
    public void collapse(int lines) {
        collapsedLines = lines;
        expanded = false;
        applyLines();
    }

    public void toggleCaptionView() {
        expanded = !expanded;
        applyLines();
    }

    private void applyLines() {
        textView.setMaxLines(expanded ? Integer.MAX_VALUE : collapsedLines);
        textView.setEllipsize(expanded ? null : TextUtils.TruncateAt.END);
    }
}
