/*
 * Shows a padded bar of up to three pill-shaped chips: a support-mode chip, an image-generation
 * chip and a style chooser, all hidden at first. showSupportMode toggles the support chip, while
 * showImageStyleMode toggles the generation and style chips together. Taps on the two close icons
 * and on the style chip are passed to the StylesDelegate set through setDelegate; while no
 * delegate is set, those taps do nothing.
 */
package ir.jallavan.ai.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.rbmain.a.R;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.ViewHelper;

public class AiContextView extends FrameLayout {
    private StylesDelegate delegate;
    private final StyleView supportModeView;
    private final StyleView generateImageView;
    private final StyleView styleImageView;
    /**
     * Mode flags start false, matching the chips' initial GONE state.
     */
    private boolean supportMode;
    private boolean imageStyleMode;

    public AiContextView(Context context) {
        super(context);

        setBackgroundColor(Color.parseColor("#0DFFFFFF"));
        setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));

        supportModeView = new StyleView(context);
        addView(supportModeView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        supportModeView.setData("حالت پشتیبانی", context.getResources().getDrawable(R.drawable.close_white), context.getResources().getDrawable(R.drawable.ic_ai_support), v -> {
            if (delegate != null) delegate.onCloseSupportMode();
        });
        supportModeView.setVisibility(GONE);

        generateImageView = new StyleView(context);
        addView(generateImageView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        generateImageView.setData("تولید تصویر", context.getResources().getDrawable(R.drawable.close_white), context.getResources().getDrawable(R.drawable.ic_ai_image_edit), v -> {
            if (delegate != null) delegate.onCloseStyleImageMode();
        });
        generateImageView.setVisibility(GONE);

        styleImageView = new StyleView(context);
        // The right margin moves the style chip left of the generation chip, since both are
        // aligned to the right edge.
        addView(styleImageView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 174, 0));
        // No close listener is given, so the drop-down icon itself has no listener; the whole
        // chip's click opens the styles menu instead, anchored to the chip.
        styleImageView.setData("انتخاب استایل", context.getResources().getDrawable(R.drawable.ic_ai_drop_down), context.getResources().getDrawable(R.drawable.ic_ai_style), null);
        styleImageView.setOnClickListener(view -> {
            if (delegate != null) delegate.openStylesMenu(styleImageView);
        });
        styleImageView.setVisibility(GONE);
    }

    public void setSelectedStyleTitle(String title) {
        // A null or empty title restores the default label.
        if (TextUtils.isEmpty(title)) {
            styleImageView.setTitle("انتخاب استایل");
        } else {
            styleImageView.setTitle(title);
        }
    }

    public void showSupportMode(boolean show) {
        // Repeating the current state returns early, so visibility changes only on a real toggle.
        if (show == this.supportMode) return;
        this.supportMode = show;
        supportModeView.setVisibility(show ? VISIBLE : GONE);
    }

    public void showImageStyleMode(boolean show) {
        // One flag drives both image chips, so they are always shown or hidden together.
        if (show == this.imageStyleMode) return;
        this.imageStyleMode = show;
        generateImageView.setVisibility(show ? VISIBLE : GONE);
        styleImageView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDelegate(StylesDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * A rounded chip that places the action icon at the right edge, the logo left of it and the
     * title left of both.
     */
    private class StyleView extends FrameLayout {
        private final ImageView closeImageView;
        private final ImageView logoImageView;
        private final TextView textView;

        public StyleView(Context context) {
            super(context);
            setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(32), Color.parseColor("#14FFFFFF")));
            setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));

            closeImageView = new ImageView(context);
            closeImageView.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
            closeImageView.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#81B3FF"), PorterDuff.Mode.MULTIPLY));
            addView(closeImageView, LayoutHelper.createFrame(28, 28, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

            logoImageView = new ImageView(context);
            logoImageView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
            logoImageView.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#81B3FF"), PorterDuff.Mode.MULTIPLY));
            // The 30 right margin clears the 28-wide action icon.
            addView(logoImageView, LayoutHelper.createFrame(24, 24, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 30, 0));

            textView = ViewHelper.createAiTextView(context, 14, Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.parseColor("#81B3FF"));
            // The 66 right margin keeps the title clear of both icons.
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 8, 0, 66, 2));
        }

        public void setData(String title, Drawable close, Drawable logo, OnClickListener listener) {
            setTitle(title);
            closeImageView.setImageDrawable(close);
            logoImageView.setImageDrawable(logo);
            // The listener is set only when given; a null listener leaves any earlier one in
            // place.
            if (listener != null) closeImageView.setOnClickListener(listener);
        }

        public void setTitle(String title) {
            textView.setText(title);
        }
    }

    /**
     * Receives chip taps: opening the styles menu from an anchor view, and closing image-style or
     * support mode.
     */
    public interface StylesDelegate {
        void openStylesMenu(View anchor);

        void onCloseStyleImageMode();

        void onCloseSupportMode();
    }
}
