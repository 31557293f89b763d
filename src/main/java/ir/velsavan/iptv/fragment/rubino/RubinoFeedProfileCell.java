/*
 * Builds one suggested-profile card from an inflated layout: a circular avatar, a bold username, a
 * plain name, a follow button and a close icon whose click handler the owning list attaches.
 * setData stores the profile object and paints every view from it, ending with setButton, which
 * picks the button's text and background from the follow state held in the Rubino core. Calling
 * setData again with the same object refreshes the card. As an impression cell it gives the base
 * class an ImpressionDataObject of profile id and track id, plus visibility thresholds, and leaves
 * addToCollection empty for owners to override.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import syviRel.ServiceLocator;

import androidx.core.content.ContextCompat;

import app.rbmain.a.R;

import ir.jallavan.common.utils.AndroidUtilities;
import ir.jallavan.rubinonew.model.ImpressionDataObject;
import ir.jallavan.rubinonew.model.RubinoSuggestedProfileObject;
import ir.jallavan.rubinonew.ui.cells.RubinoBaseImpressionCell;
import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.presenter.MainClickHandler;

import org.melriria.messenger.LocaleController;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.Theme;

public class RubinoFeedProfileCell extends RubinoBaseImpressionCell {

    /**
     * Holds the last object passed to setData that had a profile. It is null until then, and every
     * click handler checks for that.
     */
    public RubinoSuggestedProfileObject profileObject;

    public ImageView userImageView;
    public ImageView closeImageView;
    TextView nameTextView;
    TextView userNameTextView;
    View buttonView;
    TextView buttonText;

    private Context context;

    GradientDrawable shape;

    public RubinoFeedProfileCell(Context context) {
        super(context, 1);
        this.context = context;
        // Inflates straight into this cell with attachToRoot true, so the findViewById calls below
        // search its children.
        LayoutInflater.from(context).inflate(R.layout.rubino_feed_profile_cell, this, true);

        // mutate gives this cell its own copy of the drawable, so setting the stroke and color
        // does not change the shared resource.
        shape = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable.rubino_shape_white_border).mutate();
        shape.setStroke(AndroidUtilities.dp(1), Theme.getColor(Theme.key_rubinoFollowingBorderColor));
        shape.setColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        userImageView = findViewById(R.id.userImageView);
        closeImageView = findViewById(R.id.closeImageView);
        // Multiplying by the theme's black color tints the close icon for the current theme.
        closeImageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.MULTIPLY));
        nameTextView = (TextView) findViewById(R.id.textViewName);
        View containerView = findViewById(R.id.container);
        userNameTextView = (TextView) findViewById(R.id.textViewUserName);
        buttonText = (TextView) findViewById(R.id.textViewButton);
        buttonView = findViewById(R.id.button);
        // onFollowClick is a field initializer, so it is already set when the constructor body
        // runs here.
        buttonView.setOnClickListener(onFollowClick);


        nameTextView.setSingleLine(true);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        userNameTextView.setSingleLine(true);
        userNameTextView.setEllipsize(TextUtils.TruncateAt.END);

        userNameTextView.setTypeface(Theme.getRubinoTypeFaceBold());
        nameTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        buttonText.setTypeface(Theme.getRubinoTypeFaceBold());

        userNameTextView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        buttonText.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        nameTextView.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));

        // Tapping the card body opens the profile with its track id; the null checks keep a cell
        // not yet bound from doing anything.
        containerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileObject != null)
                    if (profileObject.getProfile() != null) {
                        MainClickHandler handler = new MainClickHandler();
                        handler.onRubinoProfileClick(profileObject.getProfile(), profileObject.getProfile().getTrack_id());
                    }
            }
        });

    }

    public void setData(RubinoSuggestedProfileObject profileObject) {
        // A null object, or one without a profile, is ignored, and the cell keeps showing what it
        // had before.
        if (profileObject != null && profileObject.getProfile() != null) {
            this.profileObject = profileObject;
            // A missing avatar URL still goes through GlideHelper with null, so a recycled cell
            // swaps its old image for the grey placeholder.
            if (profileObject.getProfile().getThumbnail_avatar_url() != null)
                GlideHelper.loadCircle(context, userImageView, profileObject.getProfile().getThumbnail_avatar_url(), R.drawable.rubino_grey_avatar_placeholder);
            else
                GlideHelper.loadCircle(context, userImageView, null, R.drawable.rubino_grey_avatar_placeholder);

            // The span is built on the profile only if needed, then that spannable is set as the
            // username.
            profileObject.getProfile().createUsernameSpanIfNeeded();
            userNameTextView.setText(profileObject.getProfile().getUsernameSpannableString());

            if (profileObject.getProfile().getName() != null && !profileObject.getProfile().getName().isEmpty()) {
                nameTextView.setVisibility(VISIBLE);
                nameTextView.setText(profileObject.getProfile().getName());
            } else {
                // INVISIBLE rather than GONE keeps the name's slot, so cards with and without a
                // name keep the same layout.
                nameTextView.setVisibility(INVISIBLE);
            }

            setButton();
        }
    }

    /**
     * A pending follow request takes priority over followed, and both use the bordered white shape
     * with black text. A profile that is not followed gets the theme button background and white
     * text.
     */
    private void setButton() {
        if (profileObject != null && profileObject.getProfile() != null) {
            if (ServiceLocator.getInstance(UserConfig.selectedAccount).getRubinoCore().isProfileFollowRequested(profileObject.getProfile())) {
                buttonText.setText(LocaleController.getString(R.string.request_send));
                buttonText.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
                buttonView.setBackground(shape);
            } else {
                if (profileObject.getProfile().isFollowed()) {
                    buttonText.setText(LocaleController.getString(R.string.following));
                    buttonText.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
                    buttonView.setBackground(shape);
                } else {
                    buttonText.setText(LocaleController.getString(R.string.follow));
                    buttonView.setBackground(Theme.createRubinoButtonBackgroudDrawable(context));
                    buttonText.setTextColor(Color.WHITE);
                }
            }
        } else {
            // With no profile only the label is cleared; the background and text color stay as
            // they were.
            buttonText.setText("");
        }
    }

    View.OnClickListener onFollowClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (profileObject != null && profileObject.getProfile() != null) {
                // This only asks the core to follow or unfollow. The label changes when setData
                // runs again, for example through updateItem in the list views.
                ServiceLocator.getInstance(UserConfig.selectedAccount).getRubinoCore().doFollowUnfollowAction(profileObject.getProfile(), null, profileObject.getProfile().getTrack_id());
            }
        }
    };

    @Override
    public boolean isImpressionEnable() {
        return true;
    }

    @Override
    public ImpressionDataObject getImpressionData() {
        // Without an id there is nothing to key the impression by, so null is returned.
        if (profileObject != null && profileObject.getProfile() != null && profileObject.getProfile().getId() != null) {
            return new ImpressionDataObject(profileObject.getProfile().getId(), profileObject.getProfile().getTrack_id());
        } else {
            return null;
        }
    }

    /**
     * Left empty here. The list in RubinoFeedHorizontalListViewWrapper overrides it to collect
     * impressions, while cells in RubinoFeedHorizontalListView keep this no-op.
     */
    @Override
    public void addToCollection(ImpressionDataObject impressionDataObject) {

    }

    /**
     * These are the thresholds the base impression class reads: 0.7 from getMinPercent and 1500
     * from getMinDuration.
     */
    @Override
    public float getMinPercent() {
        return 0.7f;
    }

    @Override
    public float getMinDuration() {
        return 1500;
    }

}
