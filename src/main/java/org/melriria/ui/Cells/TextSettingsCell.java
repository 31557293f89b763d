/*
 * Builds one settings row as a horizontal LinearLayout whose five children are always added in the
 * same order: icon, title, value, arrow and close button. Only the title starts visible; the
 * setters show or hide the others, so callers decide which optional parts appear. The title and
 * the divider flag are set together through setTextAndValue, and onDraw paints the divider from
 * that flag. The layout direction is taken from LocaleController.isRTL, so start and end margins
 * and the arrow's rotation flip together with the app's language.
 */
package org.melriria.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.rbmain.a.R;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;

/**
 * A settings row: an optional icon, a title, a value at the end, and either an arrow (the row
 * opens something) or a close button (the row's choice can be cleared).
 */
public class TextSettingsCell extends LinearLayout {

    public final ImageView imageView;
    private final TextView textView;
    private final TextView valueTextView;
    private final ImageView nextImageView;
    private final ImageView closeImageView;
    /**
     * Read only by onDraw and written only by setTextAndValue, so setText is the other way to
     * change it.
     */
    private boolean needDivider;

    public TextSettingsCell(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // An explicit direction makes the start/end margins and the title's view-start alignment
        // follow the app's locale flag instead of the inherited direction.
        setLayoutDirection(LocaleController.isRTL ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        setPadding(AndroidUtilities.dp(21), 0, AndroidUtilities.dp(16), 0);
        setMinimumHeight(AndroidUtilities.dp(50));
        // A LinearLayout without a background skips onDraw unless this is cleared, and then the
        // divider would never be painted.
        setWillNotDraw(false);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setVisibility(GONE);
        // Width and height are already pixels, but the margins are dp, so the icon gets 0 px
        // before it and dp(16) after it.
        addView(imageView, createParams(AndroidUtilities.dp(24), AndroidUtilities.dp(24), 0, 16));

        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        // Zero width with weight 1 gives the title all the space the fixed-size and wrap-content
        // siblings leave, and a longer title is ellipsized at its end.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        valueTextView = new TextView(context);
        valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        valueTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteValueText));
        valueTextView.setSingleLine(true);
        valueTextView.setEllipsize(TextUtils.TruncateAt.END);
        valueTextView.setVisibility(GONE);
        addView(valueTextView, createParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 8, 0));

        nextImageView = new ImageView(context);
        nextImageView.setImageResource(R.drawable.ic_rubino_settings_arrow_left);
        // The drawable points left; it is turned to point toward the end side.
        nextImageView.setRotation(LocaleController.isRTL ? 0 : 180);
        nextImageView.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
        nextImageView.setVisibility(GONE);
        addView(nextImageView, createParams(AndroidUtilities.dp(24), AndroidUtilities.dp(24), 4, 0));

        closeImageView = new ImageView(context);
        closeImageView.setImageResource(R.drawable.ic_close_white);
        closeImageView.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
        closeImageView.setVisibility(GONE);
        addView(closeImageView, createParams(AndroidUtilities.dp(24), AndroidUtilities.dp(24), 4, 0));
    }

    public TextView getTextView() {
        return textView;
    }

    public TextView getValueTextView() {
        return valueTextView;
    }

    public ImageView getCloseImageView() {
        return closeImageView;
    }

    public void setText(CharSequence text, boolean divider) {
        setTextAndValue(text, null, divider);
    }

    /** The value shows at the end of the row; null or empty hides it. */
    public void setTextAndValue(CharSequence text, CharSequence value, boolean divider) {
        textView.setText(text);
        valueTextView.setText(value);
        // TextUtils.isEmpty is true for both null and "", so either value takes the view out of
        // the layout, and the title then gets its width.
        valueTextView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
        needDivider = divider;
        // A text change redraws the children, but a new divider flag only shows after this row is
        // redrawn.
        invalidate();
    }

    public void setIcon(int resId) {
        imageView.setImageResource(resId);
        imageView.setVisibility(VISIBLE);
    }

    /** Sets the icon's width and height in pixels. */
    public void setIconSize(int size) {
        // The cast holds because the icon was added with LinearLayout params from createParams;
        // its margins stay unchanged and only the size is replaced.
        LayoutParams params = (LayoutParams) imageView.getLayoutParams();
        params.width = size;
        params.height = size;
        imageView.setLayoutParams(params);
    }

    public void showNextIcon(boolean show) {
        nextImageView.setVisibility(show ? VISIBLE : GONE);
    }

    public void showCloseIcon(boolean show) {
        closeImageView.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (needDivider) {
            // setPadding sets left and right rather than start and end, so the line runs from 21
            // dp on the left to 16 dp short of the right edge even in RTL. It is drawn at height -
            // 1 so that it stays inside the view's bounds.
            canvas.drawLine(getPaddingLeft(), getHeight() - 1, getWidth() - getPaddingRight(), getHeight() - 1, Theme.getDividerPaint());
        }
    }

    /** Row child params with margins (in dp) on the start and end side, centred vertically (TextCheckCell uses it too). */
    static LayoutParams createParams(int width, int height, int marginStart, int marginEnd) {
        // Width and height are used exactly as given, so pass pixels or WRAP_CONTENT. Only the
        // margins go through dp; for example, 8 becomes AndroidUtilities.dp(8).
        LayoutParams params = new LayoutParams(width, height);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMarginStart(AndroidUtilities.dp(marginStart));
        params.setMarginEnd(AndroidUtilities.dp(marginEnd));
        return params;
    }
}
