/*
 * Builds a bottom sheet for a video: a one-line title, then a share row and a copy row. shareText
 * computes the text both rows use once, when the sheet is built. Tapping a row passes that text to
 * MainClickHandler and then dismisses the sheet. The layout, with the sheet's shadowDrawable as
 * its background, becomes the sheet's containerView.
 */
package ir.jallavan.vod.ui.customViews;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

import app.rbmain.a.R;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.velsavan.iptv.presenter.MainClickHandler;

/**
 * Shares a video: a sheet with the video's title and two rows, one handing its text (title and
 * link) to other apps, one copying it.
 */
public class VodShareMediaDialog extends BottomSheet {

    public VodShareMediaDialog(int account, Activity activity, VodMediaEntity media, Theme.ResourcesProvider resourcesProvider) {
        super(activity, false, resourcesProvider);
        currentAccount = account;
        // Computed once here and captured by both row actions, so later changes to media are not
        // seen.
        String text = shareText(media);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(shadowDrawable);
        layout.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));

        TextView titleView = new TextView(activity);
        // A null media or null title shows an empty title line instead of failing.
        titleView.setText(media != null && media.getTitle() != null ? media.getTitle() : "");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(getThemedColor(Theme.key_dialogTextGray2));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        titleView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        layout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        layout.addView(createRow(activity, LocaleController.getString("VodShareWith", R.string.VodShareWith), () ->
                MainClickHandler.getInstance().shareStringOrLink(text)));
        layout.addView(createRow(activity, LocaleController.getString("VodCopyLink", R.string.VodCopyLink), () ->
                MainClickHandler.getInstance().onCopyClicked(text)));
        containerView = layout;
    }

    /** A row that runs action and closes the sheet when tapped. */
    private TextView createRow(Activity activity, CharSequence title, Runnable action) {
        TextView row = new TextView(activity);
        row.setText(title);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setTextColor(getThemedColor(Theme.key_dialogTextBlack));
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        row.setMinHeight(AndroidUtilities.dp(48));
        row.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        // The selector background gives the row a pressed highlight in the theme's list selector
        // color.
        row.setBackground(Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), 0, 0));
        row.setOnClickListener(v -> {
            // The action runs first, then the sheet closes, on every tap.
            action.run();
            dismiss();
        });
        return row;
    }

    /** The title, then the link on its own line when the video has one. */
    static String shareText(VodMediaEntity media) {
        if (media == null) {
            return "";
        }
        String title = media.getTitle() != null ? media.getTitle() : "";
        // TextUtils.isEmpty treats a null link and an empty link alike, and either gives the bare
        // title.
        if (TextUtils.isEmpty(media.getShareUrl())) {
            return title;
        }
        // Examples: title "Film" with link "L" gives "Film\nL"; an empty title with link "L" gives
        // just "L", with no leading newline.
        return title.isEmpty() ? media.getShareUrl() : title + "\n" + media.getShareUrl();
    }
}
