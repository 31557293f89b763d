package org.melriria.ui.Components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;

/**
 * What a list shows while it has no rows: a spinner while loading, or a line of text once
 * showTextView is called. The content sits in the centre, or near the top unless set to centre.
 */
public class EmptyTextProgressView extends FrameLayout {

    private final TextView textView;
    private final RadialProgressView progressView;
    private boolean showAtCenter;

    public EmptyTextProgressView(Context context) {
        super(context);
        progressView = new RadialProgressView(context);
        addView(progressView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        textView.setTextColor(Theme.getColor(Theme.key_dialogTextGray));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(AndroidUtilities.dp(20), 0, AndroidUtilities.dp(20), 0);
        textView.setVisibility(INVISIBLE);
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        setShowAtCenter(false);
    }

    public void showTextView() {
        textView.setVisibility(VISIBLE);
        progressView.setVisibility(INVISIBLE);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /**
     * Off places the text a third of the way down instead of in the middle.
     */
    public void setShowAtCenter(boolean value) {
        showAtCenter = value;
        LayoutParams params = (LayoutParams) textView.getLayoutParams();
        params.gravity = value ? Gravity.CENTER : Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        textView.setLayoutParams(params);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!showAtCenter) {
            View child = textView;
            int y = (bottom - top) / 3 - child.getMeasuredHeight() / 2;
            child.layout(child.getLeft(), Math.max(0, y), child.getRight(), Math.max(0, y) + child.getMeasuredHeight());
        }
    }
}
