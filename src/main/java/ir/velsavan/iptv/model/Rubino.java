package ir.velsavan.iptv.model;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.Theme;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.api.GetProfileByUsernameOutput;
import ir.velsavan.iptv.presenter.MainClickHandler;
import syviRel.ServiceLocator;

/**
 * Shared pieces of the social network screens: the items of its bottom-up menus, the kinds of
 * posts and profile permissions, and the @mention, #hashtag and web link styling of texts.
 */
public class Rubino {

    private static final Pattern MENTION = Pattern.compile("(?<![\\w@])@([\\w.]+)");
    private static final Pattern HASHTAG = Pattern.compile("(?<![\\w#])#([\\w]+)");

    /** How a post is shown: as an ordinary post or as a reel. */
    public enum ShowType {
        Simple,
        Reels
    }

    /** What the owner of a profile may do with it. */
    public enum ProfilePermissionsEnum {
        AddPost,
        AddComment,
        AddStory,
        AddProfile,
        AddLive
    }

    /**
     * Makes every @username in s open that profile when tapped, and colours every #hashtag.
     * trackId is passed on to the opened profile.
     */
    public static void addMentionAndHashtags(Spannable s, String trackId) {
        addMentionAndHashtags(s, trackId, Theme.getColor(Theme.key_rubinoBlueBackground));
    }

    /** The same, drawing the mentions and hashtags in color. */
    public static void addMentionAndHashtags(Spannable s, String trackId, int color) {
        if (s == null) {
            return;
        }
        Matcher mention = MENTION.matcher(s);
        while (mention.find()) {
            s.setSpan(new MentionSpan(mention.group(1), trackId, color), mention.start(), mention.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Matcher hashtag = HASHTAG.matcher(s);
        while (hashtag.find()) {
            s.setSpan(new ForegroundColorSpan(color), hashtag.start(), hashtag.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** Makes every web address in s open in the browser when tapped. */
    public static void addLink(Spannable s) {
        if (s == null) {
            return;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(s);
        while (matcher.find()) {
            String url = matcher.group();
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            s.setSpan(new URLSpan(url), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Taps the clickable part (username, mention, link) of textView's text at x, y (view
     * coordinates), if there is one; then runs onClicked when it is not null. Returns whether a
     * clickable part was tapped.
     */
    public static boolean checkUserNameOrHashtagClick(TextView textView, float x, float y, Runnable onClicked) {
        Layout layout = textView.getLayout();
        if (layout == null || !(textView.getText() instanceof Spanned)) {
            return false;
        }
        int px = (int) x - textView.getTotalPaddingLeft() + textView.getScrollX();
        int py = (int) y - textView.getTotalPaddingTop() + textView.getScrollY();
        int line = layout.getLineForVertical(py);
        if (px < layout.getLineLeft(line) || px > layout.getLineRight(line)) {
            return false;
        }
        int offset = layout.getOffsetForHorizontal(line, px);
        ClickableSpan[] spans = ((Spanned) textView.getText()).getSpans(offset, offset, ClickableSpan.class);
        if (spans.length == 0) {
            return false;
        }
        spans[0].onClick(textView);
        if (onClicked != null) {
            onClicked.run();
        }
        return true;
    }

    /** An @username that opens the profile with that username. */
    private static class MentionSpan extends ClickableSpan {
        private final String username;
        private final String trackId;
        private final int color;

        MentionSpan(String username, String trackId, int color) {
            this.username = username;
            this.trackId = trackId;
            this.color = color;
        }

        @Override
        public void onClick(View widget) {
            ServiceLocator.getInstance(UserConfig.selectedAccount).getRubinoCore().getProfileByUsername(username, trackId, null, false, new LoadListener<GetProfileByUsernameOutput>() {
                @Override
                public void onDidLoad(GetProfileByUsernameOutput output) {
                    if (output != null && output.getProfile() != null) {
                        MainClickHandler.getInstance().onRubinoProfileClick(output.getProfile(), trackId);
                    }
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color);
            ds.setUnderlineText(false);
        }
    }

    /**
     * One row of a bottom-up menu: its text, icon and colour (0 for the defaults) and what a tap
     * does. The dialog showing the row is kept in parentDialog.
     */
    public static class AlertItem {
        public String text;
        public int iconId;
        public int color;
        public View.OnClickListener onClickListener;
        public Dialog parentDialog;

        public AlertItem(String text, int iconId, View.OnClickListener onClickListener) {
            this(text, iconId, 0, onClickListener);
        }

        public AlertItem(String text, int iconId, int color, View.OnClickListener onClickListener) {
            this.text = text;
            this.iconId = iconId;
            this.color = color;
            this.onClickListener = onClickListener;
        }
    }

    /** A title line in bold. */
    public static class AlertBoldItem extends AlertItem {
        public AlertBoldItem(String text) {
            super(text, 0, null);
        }
    }

    /** A plain text line; needDivider draws a line under it. */
    public static class AlertTextViewItem extends AlertItem {
        public boolean needDivider;

        public AlertTextViewItem(String text, boolean needDivider) {
            super(text, 0, null);
            this.needDivider = needDivider;
        }
    }

    /** A row with an icon and a text. */
    public static class AlertTextIconItem extends AlertItem {
        public AlertTextIconItem(String text, int iconId, View.OnClickListener onClickListener) {
            super(text, iconId, onClickListener);
        }

        public AlertTextIconItem(String text, int iconId, int color, View.OnClickListener onClickListener) {
            super(text, iconId, color, onClickListener);
        }
    }

    /** A title with a value under it; needDivider draws a line under the row. */
    public static class AlertTextValueItem extends AlertItem {
        public String value;
        public boolean needDivider;

        public AlertTextValueItem(String title, String value, boolean needDivider) {
            super(title, 0, null);
            this.value = value;
            this.needDivider = needDivider;
        }
    }

    /** A title and a value beside an icon drawable; needDivider draws a line under the row. */
    public static class AlertTextValueIconItem extends AlertItem {
        public String value;
        public Drawable icon;
        public boolean needDivider;

        public AlertTextValueIconItem(String title, String value, Drawable icon, boolean needDivider) {
            super(title, 0, null);
            this.value = value;
            this.icon = icon;
            this.needDivider = needDivider;
        }
    }

    /**
     * One choice of a group where one row is checked: title, optional subtitle and icon. A tap
     * checks the row; hasMore marks a row whose tap also opens more (its onClickListener).
     */
    public static class AlertRadioItemWithIcon extends AlertItem {
        public String subtitle;
        public Drawable icon;
        public boolean hasMore;
        public boolean isChecked;

        public AlertRadioItemWithIcon(String title, String subtitle, Drawable icon, boolean hasMore, boolean isChecked, View.OnClickListener onClickListener) {
            super(title, 0, onClickListener);
            this.subtitle = subtitle;
            this.icon = icon;
            this.hasMore = hasMore;
            this.isChecked = isChecked;
        }
    }

    /**
     * A full-width button; backgroundColor 0 is the default colour. bottomSpace leaves room under
     * it.
     */
    public static class ButtonItem extends AlertItem {
        public int backgroundColor;
        public boolean bottomSpace;

        public ButtonItem(String text, boolean bottomSpace) {
            this(text, 0, bottomSpace);
        }

        public ButtonItem(String text, int backgroundColor, boolean bottomSpace) {
            super(text, 0, null);
            this.backgroundColor = backgroundColor;
            this.bottomSpace = bottomSpace;
        }
    }

    /** A thin line between rows. */
    public static class DividerItem extends AlertItem {
        public DividerItem() {
            super(null, 0, null);
        }
    }

    /** One icon button (icon over a short text) of an AlertIconButtonsList. */
    public static class AlertIconButtonItem extends AlertItem {
        public AlertIconButtonItem(String text, int iconId, View.OnClickListener onClickListener) {
            super(text, iconId, onClickListener);
        }
    }

    /** A row of icon buttons side by side. */
    public static class AlertIconButtonsList extends AlertItem {
        public ArrayList<AlertIconButtonItem> buttonItems;

        public AlertIconButtonsList(ArrayList<AlertIconButtonItem> buttonItems) {
            super(null, 0, null);
            this.buttonItems = buttonItems;
        }
    }
}
