/*
 * Lays out one row of avatar, username, an optional name and a remove button, bound either to a
 * search-result profile or to an existing tag. Both setProfile overloads go through bind, which
 * records currentProfile; isEnable, and so the row's alpha, depend on it. The remove button
 * reports the bound tag to the delegate.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.rbmain.a.R;
import ir.jallavan.rghapp.rubinoPostSlider.PostTagObject;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.velsavan.iptv.helper.GlideHelper;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * A profile row of the tag-people screen: avatar, username and name. A search result row is
 * dimmed when the profile does not allow tags; a tagged row has a remove button.
 */
public class ProfileInTagPeopleCell extends LinearLayout {

    /**
     * Told of the tag whose row's remove button was tapped.
     */
    public interface Delegate {
        void onRemoveClick(PostTagObject postTagObject);
    }

    private final ImageView avatarImageView;
    private final TextView usernameTextView;
    private final TextView nameTextView;
    private final ImageView removeImageView;
    private RubinoProfileObject currentProfile;
    /**
     * Non-null only for a tagged row. The click listener ignores taps while it is null, so a
     * search row reports no removal.
     */
    private PostTagObject currentTag;
    private Delegate delegate;

    public ProfileInTagPeopleCell(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));

        avatarImageView = new ImageView(context);
        addView(avatarImageView, LayoutHelper.createLinear(44, 44, Gravity.CENTER_VERTICAL));

        LinearLayout textContainer = new LinearLayout(context);
        textContainer.setOrientation(VERTICAL);
        usernameTextView = new TextView(context);
        usernameTextView.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        usernameTextView.setTypeface(Theme.getRubinoTypeFaceBold());
        usernameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        usernameTextView.setSingleLine(true);
        usernameTextView.setEllipsize(TextUtils.TruncateAt.END);
        textContainer.addView(usernameTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        nameTextView = new TextView(context);
        nameTextView.setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));
        nameTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        nameTextView.setSingleLine(true);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        textContainer.addView(nameTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // A width of zero with weight 1 makes the text column take all the space between the
        // avatar and the remove button.
        addView(textContainer, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 12, 0, 12, 0));

        removeImageView = new ImageView(context);
        removeImageView.setImageResource(R.drawable.msg_close);
        removeImageView.setColorFilter(Theme.getColor(Theme.key_rubinoGrayColor));
        removeImageView.setScaleType(ImageView.ScaleType.CENTER);
        // Stays hidden until setProfile(PostTagObject) is called after a delegate has been set.
        removeImageView.setVisibility(GONE);
        removeImageView.setOnClickListener(v -> {
            if (delegate != null && currentTag != null) {
                delegate.onRemoveClick(currentTag);
            }
        });
        addView(removeImageView, LayoutHelper.createLinear(36, 36, Gravity.CENTER_VERTICAL));
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * A search result row.
     */
    public void setProfile(RubinoProfileObject profile) {
        currentTag = null;
        bind(profile);
        removeImageView.setVisibility(GONE);
        // A profile that does not allow tags, or a null profile, shows at half opacity, since
        // isEnable requires a profile.
        setAlpha(isEnable() ? 1f : 0.5f);
    }

    /**
     * A row of a profile already tagged; its remove button reports the tag.
     */
    public void setProfile(PostTagObject tag) {
        currentTag = tag;
        bind(tag != null ? tag.profileObject : null);
        // When the tag has no profile object, its profile id fills the username so the row is not
        // blank.
        if (currentProfile == null && tag != null) {
            usernameTextView.setText(tag.profileId);
        }
        // The delegate must be set before this call for the button to show; setting it later does
        // not change the button's visibility.
        removeImageView.setVisibility(delegate != null ? VISIBLE : GONE);
        // A tagged row is always at full opacity, whatever the profile's tag setting.
        setAlpha(1f);
    }

    private void bind(RubinoProfileObject profile) {
        currentProfile = profile;
        usernameTextView.setText(profile != null ? profile.getUsername() : "");
        String name = profile != null ? profile.getName() : null;
        nameTextView.setText(name);
        // The name line is hidden for a null or empty name, leaving the username alone in the text
        // column.
        nameTextView.setVisibility(TextUtils.isEmpty(name) ? GONE : VISIBLE);
        // The avatar is loaded as a circle with a placeholder drawable; a null profile passes a
        // null url.
        GlideHelper.loadCircle(getContext(), avatarImageView, profile != null ? profile.getThumbnail_avatar_url() : null, R.drawable.rubino_profile_placeholder);
    }

    public RubinoProfileObject getCurrentRubinoProfileObject() {
        return currentProfile;
    }

    /**
     * False when the profile of the row does not allow being tagged.
     */
    public boolean isEnable() {
        // A null profile counts as not allowing tags.
        return currentProfile != null && currentProfile.isEnableForTag();
    }
}
