/*
 * Each public method checks its inputs, builds its views in code with LayoutHelper parameters and
 * hands them to an AlertDialog or BottomSheet builder. The link and QR methods show their dialog
 * themselves, while the collaborator and schedule methods return an unshown builder for the caller
 * to show. The schedule sheet counts days from local midnight today. On click it rebuilds the
 * chosen time from three pickers and formats it as text for the delegate. The QR sheet turns a
 * ZXing bit matrix into an ARGB pixel array and then a Bitmap.
 */
package org.melriria.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.IDN;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.rbmain.a.R;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.browser.Browser;
import org.melriria.ui.ActionBar.AlertDialog;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.Theme;

/**
 * Builds the app's small dialogs: confirming an external link, a post's QR code, a post's
 * collaborators and picking a post's publish time.
 */
public class AlertsCreator {

    /**
     * Receives the picked publish time, written as "yyyy/MM/dd HH:mm".
     */
    public interface ScheduleDatePickerDelegate {
        /**
         * Called from the button's click before the sheet closes. The text uses ASCII digits and
         * the device's default time zone.
         */
        void didSelectDate(String date);
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private AlertsCreator() {
    }

    /**
     * Opens the url in the browser. When ask is set, a dialog shows the url first and the link
     * opens only on "Open"; with punycode the host is shown in its ASCII (punycode) form so a
     * look-alike domain can be told apart. tryTelegraph is passed on to the browser.
     */
    public static void showOpenUrlAlert(BaseFragment fragment, String url, boolean punycode, boolean tryTelegraph, boolean ask) {
        // Without an activity or a url nothing happens: no dialog and no browser.
        if (fragment == null || fragment.getParentActivity() == null || TextUtils.isEmpty(url)) {
            return;
        }
        Context context = fragment.getParentActivity();
        if (!ask) {
            // With ask unset the link opens at once, with no dialog.
            Browser.openUrl(context, url, true, tryTelegraph);
            return;
        }
        String shownUrl = url;
        if (punycode) {
            // getHost returns null for a string with no scheme, such as a bare "example.com"; such
            // a url is shown unchanged.
            String host = Uri.parse(url).getHost();
            if (host != null) {
                try {
                    // For example, "bücher.example" is shown as "xn--bcher-kva.example".
                    // String.replace swaps every occurrence of the host text. Only the displayed
                    // string changes; Open still uses the original url. ALLOW_UNASSIGNED lets
                    // unassigned code points through instead of throwing.
                    shownUrl = url.replace(host, IDN.toASCII(host, IDN.ALLOW_UNASSIGNED));
                } catch (IllegalArgumentException ignore) {
                    // A host that IDN cannot convert is shown as written.
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, fragment.getResourceProvider());
        builder.setTitle(context.getString(R.string.OpenUrlAlertTitle));
        builder.setMessage(context.getString(R.string.OpenUrlAlertText, shownUrl));
        // The button opens url, not shownUrl, so the punycode form is only for the reader's eyes.
        builder.setPositiveButton(context.getString(R.string.OpenUrlAlertOpen), (dialog, which) -> Browser.openUrl(context, url, true, tryTelegraph));
        builder.setNegativeButton(context.getString(R.string.OpenUrlAlertCancel), null);
        fragment.showDialog(builder.create());
    }

    /**
     * A sheet with the QR code of the post's share link and the link under it. A post without a
     * share link shows nothing.
     */
    public static void showQrCodeDialog(Context context, RubinoNewPostObject postObject) {
        // The share link lives on the inner post, so a missing post object or inner post ends here
        // silently.
        if (context == null || postObject == null || postObject.getPost() == null) {
            return;
        }
        String shareUrl = postObject.getPost().getShare_url();
        // An empty link would give a useless code, so no sheet is shown.
        if (TextUtils.isEmpty(shareUrl)) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(16));

        ImageView qrImageView = new ImageView(context);
        // The bitmap is made at dp(220) pixels to match the 220 dp view, so it is not scaled. If
        // encoding fails, createQrBitmap returns null and the image view stays empty.
        qrImageView.setImageBitmap(createQrBitmap(shareUrl, AndroidUtilities.dp(220)));
        // Screen readers announce the link instead of an unlabeled image.
        qrImageView.setContentDescription(shareUrl);
        layout.addView(qrImageView, LayoutHelper.createLinear(220, 220, Gravity.CENTER_HORIZONTAL));

        TextView urlTextView = new TextView(context);
        urlTextView.setText(shareUrl);
        urlTextView.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));
        urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        urlTextView.setGravity(Gravity.CENTER);
        // Selectable text lets the user copy the link shown under the code.
        urlTextView.setTextIsSelectable(true);
        layout.addView(urlTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));

        // No resources provider is passed, so the sheet uses the app's current theme colours. It
        // is shown here, unlike the builders the other two methods return.
        new BottomSheet.Builder(context, false, null)
                .setTitle(context.getString(R.string.QrCodeDialogTitle))
                .setCustomView(layout)
                .show();
    }

    /**
     * A sheet listing the post's collaborators (avatar, name and username). A null list gives an
     * empty sheet.
     */
    public static BottomSheet.Builder createCollabDialog(Context context, List<RubinoProfileObject> collaborators, Theme.ResourcesProvider resourcesProvider) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(8));
        if (collaborators != null) {
            for (RubinoProfileObject profile : collaborators) {
                // Null entries are skipped, so each drawn row has a profile.
                if (profile == null) {
                    continue;
                }
                FrameLayout row = new FrameLayout(context);

                AvatarDrawable avatarDrawable = new AvatarDrawable();
                // The placeholder colour is seeded from the hash of the profile's id, so the same
                // collaborator gets the same colour in every sheet.
                avatarDrawable.setInfo(profile.getId().hashCode(), profile.getName(), null);
                BackupImageView avatarView = new BackupImageView(context);
                avatarView.setRoundRadius(AndroidUtilities.dp(20));
                // The thumbnail URL loads with the "50_50" filter. A null URL leaves only the
                // initials placeholder.
                avatarView.setImage(profile.getThumbnail_avatar_url(), "50_50", avatarDrawable);
                // The 40 dp avatar sits 16 dp from the start. The text columns begin at 68 dp,
                // which is 16 + 40 + 12 of spacing.
                row.addView(avatarView, LayoutHelper.createFrameRelatively(40, 40, Gravity.START | Gravity.CENTER_VERTICAL, 16, 8, 16, 8));

                TextView nameView = new TextView(context);
                // An empty or null name falls back to the username, so the first line is not
                // blank.
                nameView.setText(!TextUtils.isEmpty(profile.getName()) ? profile.getName() : profile.getUsername());
                nameView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack, resourcesProvider));
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                nameView.setTypeface(Theme.getRubinoTypeFaceBold());
                nameView.setSingleLine();
                nameView.setEllipsize(TextUtils.TruncateAt.END);
                // The name is placed 10 dp from the top of the 56 dp row, and the username below
                // it at 32 dp.
                row.addView(nameView, LayoutHelper.createFrameRelatively(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START | Gravity.TOP, 68, 10, 16, 0));

                TextView usernameView = new TextView(context);
                // A null username leaves this line empty but keeps the row's height.
                usernameView.setText(profile.getUsername() != null ? "@" + profile.getUsername() : "");
                usernameView.setTextColor(Theme.getColor(Theme.key_dialogTextGray2, resourcesProvider));
                usernameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                usernameView.setSingleLine();
                usernameView.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(usernameView, LayoutHelper.createFrameRelatively(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.START | Gravity.TOP, 68, 32, 16, 0));

                layout.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));
            }
        }
        // It is returned unshown, so callers can adjust it before showing it.
        return new BottomSheet.Builder(context, false, resourcesProvider)
                .setTitle(context.getString(R.string.CollabDialogTitle))
                .setCustomView(layout);
    }

    /**
     * A sheet to pick a publish time within the next year: a day, an hour and a minute. It starts
     * at currentDate (milliseconds), or an hour from now when null. The button reports the picked
     * time to the delegate and closes the sheet.
     */
    public static BottomSheet.Builder createRubinoPostScheduleDialog(Context context, String title, String description, String buttonText, Long currentDate, ScheduleDatePickerDelegate delegate, Theme.ResourcesProvider resourcesProvider) {
        BottomSheet.Builder builder = new BottomSheet.Builder(context, false, resourcesProvider);
        builder.setTitle(title);

        // Today at local midnight is the base both for the day index and for the time built on
        // click, so seconds and milliseconds always end up zero.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar start = Calendar.getInstance();
        if (currentDate != null) {
            start.setTimeInMillis(currentDate);
        } else {
            // For example, at 14:20 the sheet starts on 15:20 today. At 23:30 it starts at 00:30
            // on day 1.
            start.add(Calendar.HOUR_OF_DAY, 1);
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), AndroidUtilities.dp(16));

        if (!TextUtils.isEmpty(description)) {
            TextView descriptionView = new TextView(context);
            descriptionView.setText(description);
            descriptionView.setTextColor(Theme.getColor(Theme.key_dialogTextGray2, resourcesProvider));
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            layout.addView(descriptionView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 8));
        }

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(pickers, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // Entry 0 is today and entry 364 is 364 days later.
        int days = 365;
        String[] dayNames = new String[days];
        // Labels show the abbreviated weekday, day and month in the device's language.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        // The loop works on a clone so today stays at midnight for the index and the click
        // handler.
        Calendar day = (Calendar) today.clone();
        for (int i = 0; i < days; i++) {
            dayNames[i] = dayFormat.format(day.getTime());
            // Calendar.add carries into the next month and year, so the labels run on past the
            // year's end.
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        NumberPicker dayPicker = new NumberPicker(context);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(days - 1);
        dayPicker.setDisplayedValues(dayNames);
        // Without wrapping, scrolling past the last day does not jump back to today.
        dayPicker.setWrapSelectorWheel(false);
        // Whole days between midnight and the start time, truncated. A start 1.5 days after
        // midnight gives 129600000 / 86400000 = 1.
        long dayIndex = (start.getTimeInMillis() - today.getTimeInMillis()) / (24L * 60 * 60 * 1000);
        // A start in the past gives a negative index and is clamped to 0 (today). One more than a
        // year ahead is clamped to 364.
        dayPicker.setValue((int) Math.max(0, Math.min(days - 1, dayIndex)));
        pickers.addView(dayPicker, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 0.5f));

        // Hours and minutes come straight from the start time; only the day needs the index
        // arithmetic.
        NumberPicker hourPicker = createTwoDigitPicker(context, 23, start.get(Calendar.HOUR_OF_DAY));
        pickers.addView(hourPicker, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 0.25f));

        NumberPicker minutePicker = createTwoDigitPicker(context, 59, start.get(Calendar.MINUTE));
        pickers.addView(minutePicker, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 0.25f));

        TextView button = new TextView(context);
        button.setText(buttonText);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_rubinoBlueBackground, resourcesProvider)));
        // The time is rebuilt from the picker values on click, not kept from the start time, so
        // whatever the user scrolled to is used.
        button.setOnClickListener(v -> {
            Calendar picked = (Calendar) today.clone();
            // Adding days to a clone of midnight gives the chosen day even across month or year
            // ends.
            picked.add(Calendar.DAY_OF_YEAR, dayPicker.getValue());
            picked.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
            picked.set(Calendar.MINUTE, minutePicker.getValue());
            if (delegate != null) {
                // Locale.US keeps the digits ASCII on any device language. Day 2 with 9 and 5
                // picked gives that date followed by " 09:05".
                delegate.didSelectDate(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(picked.getTime()));
            }
            builder.create().dismiss();
        });
        layout.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 12, 0, 0));

        // The custom view is set once all its children, including the button, are added.
        builder.setCustomView(layout);
        return builder;
    }

    /** A picker of 0..maxValue shown with two digits, set to value. */
    private static NumberPicker createTwoDigitPicker(Context context, int maxValue, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        // Values are padded to two digits, so 5 shows as "05".
        picker.setFormatter(v -> String.format(Locale.US, "%02d", v));
        // The range is set before the value, so the value falls inside 0..maxValue.
        picker.setValue(value);
        return picker;
    }

    /** The QR code of a text, black on white, {@code size} pixels square. */
    private static Bitmap createQrBitmap(String text, int size) {
        try {
            // ZXing returns a matrix of the requested size with the code's modules scaled to fit.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            // Row-major pixels. At density 2, size is 440, giving 193600 ints.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // BitMatrix.get takes the column first and then the row, while the array index
                    // is y * size + x.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // The failure is logged and null is returned; the caller's ImageView then shows no
            // image.
            FileLog.e(e);
            return null;
        }
    }
}
