/*
 * Shows one profile as a list row: username, display name and a circular avatar, with an optional
 * checkbox and action buttons laid over its left edge. Callers bind it through setProfile for
 * plain profile lists or through setMessageProfile for message-owner rows (types 31 and 291). Both
 * bind methods first hide every optional control, then reveal only those that match the type and
 * status, and shift the text column right to clear them. Row and avatar clicks go to a
 * SelectedListener when one is set; for type 0 with no listener, a click opens the profile through
 * MainClickHandler instead. A disabled row is drawn at 30% alpha.
 */
package ir.jallavan.rubinonew.ui.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import syviRel.ServiceLocator;

import app.rbmain.a.R;

import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.MessageOwnerActionEnum;
import ir.jallavan.rubinonew.model.api.MessageProfile;
import ir.jallavan.rubinonew.model.api.MessageProfileStatusEnum;
import ir.velsavan.iptv.UIView.InsStoryAvatarView;
import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.presenter.MainClickHandler;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.CheckBox2;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.ViewHelper;

public class RubinoProfileCell extends FrameLayout {
    public View textContainer;

    public TextView textView1;
    public TextView textView2;
    public InsStoryAvatarView userImageView;
    public ImageView imageViewTrashBin;
    public ImageView imageViewHashtag;
    public ImageView postImageView;
    public TextView followOrUnblockButton;
    public TextView followingOrRequestedButton;
    public TextView defaultButton;
    public TextView acceptButton;
    public TextView denyButton;
    public TextView deleteButton;

    public RubinoProfileObject currentProfile;
    public Context mContext;
    public CheckBox2 checkBox;
    private boolean hasCheckBox;
    /**
     * Set by each bind call and read by the click handlers; the code branches on the values 0, 2,
     * 3, 31 and 291.
     */
    private int type;
    /**
     * Captured once at construction from the selected account, so this cell keeps using that
     * account even if the selection changes later; setMessageProfile uses it to look up the user's
     * own profile.
     */
    int currentAccount = UserConfig.selectedAccount;
    boolean isClickConsumed = false;
    boolean isTextBold = false;

    public View container;

    /**
     * When false, onUserClickListener returns at once, so row and avatar clicks do nothing,
     * including checkbox toggling and listener callbacks.
     */
    public boolean controllClick = true;
    /**
     * Chooses between full opacity and 0.3 alpha when a bind call ends.
     */
    private boolean isEnable = true;
    private final Paint grayscalePaint = new Paint();
    private final ColorMatrix cm = new ColorMatrix();

    /**
     * Callbacks fired by row clicks, the trash bin, and the delete, accept and deny buttons; the
     * cell passes along whatever currentProfile holds at click time.
     */
    public interface SelectedListener {
        void onItemSelected(RubinoProfileObject currentProfile, boolean isSelected);

        void onItemDeleted(RubinoProfileObject profile);

        void onMessageOwnerActionSelected(RubinoProfileObject profile, MessageOwnerActionEnum action);
    }

    private SelectedListener selectedListener;

    /**
     * isTextBold picks the medium typeface instead of the regular one for both text lines; the
     * follow buttons always use bold.
     */
    public RubinoProfileCell(Context context, boolean isTextBold) {
        super(context);
        mContext = context;
        this.isTextBold = isTextBold;

        // With a null parent, the root's own layout_ attributes are ignored, and addView gives it
        // FrameLayout's default params.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.rubino_profile_or_hashtag_row, null, false);
        addView(rootView);

        textView1 = rootView.findViewById(R.id.textView1);
        textView1.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        textView2 = rootView.findViewById(R.id.textView2);
        textView2.setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));

        textContainer = rootView.findViewById(R.id.textContainer);

        userImageView = rootView.findViewById(R.id.imageViewUser);
        imageViewTrashBin = rootView.findViewById(R.id.imageViewTrashBin);

        // These views are added after the inflated root, so they are drawn above it at the left
        // edge, where the text column's left margin leaves room for them.
        createCheckBoxButton();
        createDeleteButton();
        createDefaultButton();
        createAcceptTextButton();
        createDenyTextButton();

        imageViewTrashBin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedListener != null) {
                    selectedListener.onItemDeleted(currentProfile);
                }
            }
        });

        imageViewHashtag = rootView.findViewById(R.id.imageViewHashtag);
        imageViewHashtag.setColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_ATOP);
        // The cast requires the layout to give this view a GradientDrawable background; any other
        // type throws ClassCastException here.
        GradientDrawable shapeDrawable = (GradientDrawable) imageViewHashtag.getBackground();
        shapeDrawable.setStroke(AndroidUtilities.dp(0.65f), Theme.getColor(Theme.key_rubinoGrayColor));
        imageViewHashtag.setVisibility(GONE);

        postImageView = rootView.findViewById(R.id.imageViewPost);

        followOrUnblockButton = rootView.findViewById(R.id.followButton);
        followOrUnblockButton.setBackground(Theme.createRubinoButtonBackgroudDrawable(mContext));
        followOrUnblockButton.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
        followingOrRequestedButton = rootView.findViewById(R.id.followingButton);
        followingOrRequestedButton.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));

        // mutate() gives this button its own drawable state, so the stroke set next does not
        // change other drawables loaded from the same resource;
        // ApplicationLoader.applicationActivity must be non-null when a cell is built.
        GradientDrawable s = (GradientDrawable) ApplicationLoader.applicationActivity.getResources().getDrawable(R.drawable.rubino_shape_white_border).mutate();
        s.setStroke(AndroidUtilities.dp(1), Theme.getColor(Theme.key_rubinoFollowingBorderColor));
        followingOrRequestedButton.setBackground(s);
        followingOrRequestedButton.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));

        container = rootView.findViewById(R.id.container);

        if (isTextBold) {
            textView1.setTypeface(Theme.getRubinoTypeFaceMedium());
            textView2.setTypeface(Theme.getRubinoTypeFaceMedium());
        } else {
            textView1.setTypeface(Theme.getRubinoTypeFaceRegular());
            textView2.setTypeface(Theme.getRubinoTypeFaceRegular());
        }
        followOrUnblockButton.setTypeface(Theme.getRubinoTypeFaceBold());
        followingOrRequestedButton.setTypeface(Theme.getRubinoTypeFaceBold());

        // The container and the avatar share one listener, so tapping either one has the same
        // effect.
        container.setOnClickListener(onUserClickListener);
        userImageView.setOnClickListener(onUserClickListener);
        followOrUnblockButton.setVisibility(GONE);
        followingOrRequestedButton.setVisibility(View.GONE);

        // Saturation 0 makes the matrix map every color to its gray level, and the paint carries
        // that filter.
        cm.setSaturation(0);
        grayscalePaint.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    public void setSelectedListener(SelectedListener listener) {
        selectedListener = listener;
    }

    /**
     * Runs in this order: guard checks, then the type-specific action, then the listener callback.
     * For type 2 with a checkbox, the box is toggled before the callback, so the listener gets the
     * new state: an unchecked box becomes checked and onItemSelected(profile, true) fires. Without
     * a checkbox the flag is always false. For type 0 with a listener set, no navigation happens;
     * only the callback fires.
     */
    View.OnClickListener onUserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!controllClick) {
                return;
            }
            // No click is handled while no activity is registered.
            if (ApplicationLoader.applicationActivity == null) {
                return;
            }
            if (type == 0 && currentProfile != null && selectedListener == null) {
                MainClickHandler clickHandler = new MainClickHandler();
                clickHandler.onRubinoProfileClick(currentProfile, currentProfile.getTrack_id());
            } else if (type == 2) {
                if (hasCheckBox) {
                    checkBox.setChecked(!checkBox.isChecked(), true);
                }
            }

            if (selectedListener != null) {
                selectedListener.onItemSelected(currentProfile, (hasCheckBox && checkBox.isChecked()));
            }
        }
    };

    /**
     * The box is 22dp square, 16dp from the left and vertically centered; it stays hidden until
     * setProfile sees hasCheckBox.
     */
    private void createCheckBoxButton() {
        checkBox = new CheckBox2(mContext, 22);
        checkBox.setDrawBackgroundAsArc(10);
        checkBox.setColor(Theme.key_chat_attachCheckBoxBackground, Theme.key_dialogTextGray3, Theme.key_chat_attachCheckBoxCheck);
        checkBox.setVisibility(View.GONE);
        checkBox.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
        addView(checkBox, LayoutHelper.createFrame(22, 22, Gravity.LEFT | Gravity.CENTER_VERTICAL, 16, 0, 0, 0));
    }

    private void createDeleteButton() {
        deleteButton = ViewHelper.createTextViewRubino(mContext, 14, Color.RED, false);
        deleteButton.setBackground(Theme.createRubinoFollowBackground());
        deleteButton.setVisibility(View.GONE);
        deleteButton.setText(LocaleController.getString(R.string.rubinoUnsetAdmin));
        deleteButton.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        addView(deleteButton, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 16, 0, 0, 0));
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedListener != null) {
                    // Message-owner rows (type 291) report removal as an owner action; every other
                    // type reports a plain delete. Nothing happens when no listener is set.
                    if (type == 291) {
                        selectedListener.onMessageOwnerActionSelected(currentProfile, MessageOwnerActionEnum.Remove);
                    } else {
                        selectedListener.onItemDeleted(currentProfile);
                    }
                }
            }
        });
    }

    /**
     * No click listener is attached here; setMessageProfile only relabels this button and, for the
     * waiting state, clears its listener.
     */
    private void createDefaultButton() {
        defaultButton = ViewHelper.createTextViewRubino(mContext, 14, Theme.getColor(Theme.key_chats_actionBackground), false);
        defaultButton.setBackground(Theme.createRubinoFollowBackground());
        defaultButton.setVisibility(View.GONE);
        defaultButton.setText(LocaleController.getString(R.string.rubino_default));
        defaultButton.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        addView(defaultButton, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 16, 0, 0, 0));
    }

    private void createAcceptTextButton() {
        acceptButton = ViewHelper.createTextViewRubino(mContext, 14, Theme.getColor(Theme.key_rubinoWhiteText), false);
        acceptButton.setBackground(Theme.createRubinoButtonBackgroudDrawable(mContext));
        acceptButton.setGravity(Gravity.CENTER);
        acceptButton.setVisibility(GONE);
        acceptButton.setText(LocaleController.getString(R.string.AcceptCall));
        acceptButton.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        // Accept is 72dp wide at 16dp, and deny sits at 104dp (16 + 72 + 16, leaving a 16dp gap).
        // The text margin of 184dp used for waiting rows is 104 + 72 + 8, which clears both
        // buttons.
        addView(acceptButton, LayoutHelper.createFrame(72, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 16, 0, 0, 0));

        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the delete handler, this calls the listener directly, so a listener must
                // be set before accept or deny is shown.
                selectedListener.onMessageOwnerActionSelected(currentProfile, MessageOwnerActionEnum.Accept);
            }
        });
    }

    private void createDenyTextButton() {
        denyButton = ViewHelper.createTextViewRubino(mContext, 14, Theme.getColor(Theme.key_rubinoBlackColor), false);
        denyButton.setGravity(Gravity.CENTER);
        denyButton.setBackground(Theme.createRubinoFollowBackground());
        denyButton.setVisibility(GONE);
        denyButton.setText(LocaleController.getString(R.string.cancel2));
        denyButton.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        addView(denyButton, LayoutHelper.createFrame(72, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL, 104, 0, 0, 0));

        denyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedListener.onMessageOwnerActionSelected(currentProfile, MessageOwnerActionEnum.Deny);
            }
        });
    }

    /**
     * Not deletable and enabled.
     */
    public void setProfile(RubinoProfileObject currentProfile, int type) {
        setProfile(currentProfile, type, false, true);
    }

    /**
     * Not deletable, with the given enabled state.
     */
    public void setProfile(RubinoProfileObject currentProfile, int type, boolean isEnable) {
        setProfile(currentProfile, type, false, isEnable);
    }

    /**
     * Every optional control is hidden first, so nothing shown by an earlier bind stays visible;
     * the profile must be non-null, since makeData is called on it.
     */
    public void setProfile(RubinoProfileObject currentProfile, int type, boolean isDeletable, boolean isEnable) {
        this.type = type;

        imageViewHashtag.setVisibility(GONE);
        imageViewTrashBin.setVisibility(GONE);

        defaultButton.setVisibility(GONE);
        acceptButton.setVisibility(GONE);
        denyButton.setVisibility(GONE);
        deleteButton.setVisibility(GONE);

        currentProfile.makeData();
        this.currentProfile = currentProfile;

        // Only type 3 with isDeletable shows the delete button; the 128dp margin moves the text
        // past it. Every other case resets the margin to 16dp.
        if (type == 3) {
            if (isDeletable) {
                ((LayoutParams) textContainer.getLayoutParams()).leftMargin = AndroidUtilities.dp(128);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                ((LayoutParams) textContainer.getLayoutParams()).leftMargin = AndroidUtilities.dp(16);
                deleteButton.setVisibility(GONE);
            }
        } else {
            ((LayoutParams) textContainer.getLayoutParams()).leftMargin = AndroidUtilities.dp(16);
            deleteButton.setVisibility(View.GONE);
        }

        // The checkbox takes priority: with one present, the delete button is hidden even for a
        // deletable type-3 row.
        if (hasCheckBox) {
            checkBox.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        } else {
            checkBox.setVisibility(View.GONE);
        }

        // A null username or name is shown as an empty string.
        textView1.setText(currentProfile.getUsernameSpannableString() != null ? currentProfile.getUsernameSpannableString() : "");
        textView2.setText(currentProfile.getName() != null ? currentProfile.getName() : "");

        userImageView.setVisibility(View.VISIBLE);

        // The placeholder drawable is passed to GlideHelper along with the avatar URL.
        GlideHelper.loadCircle(mContext, userImageView, currentProfile.getThumbnail_avatar_url(), R.drawable.rubino_profile_placeholder);

        this.isEnable = isEnable;
        setAlpha(this.isEnable ? 1.0f : 0.3f);
    }


    /**
     * Only types 31 and 291 assign currentProfile; for any other type the previous profile stays
     * bound. Checkbox visibility is not changed here, and isEnable keeps its last value unless no
     * profile ends up bound.
     */
    public void setMessageProfile(MessageProfile profile, int type) {
        this.type = type;

        imageViewHashtag.setVisibility(GONE);
        imageViewTrashBin.setVisibility(GONE);

        defaultButton.setVisibility(GONE);
        acceptButton.setVisibility(GONE);
        denyButton.setVisibility(GONE);
        deleteButton.setVisibility(GONE);
        ((LayoutParams) textContainer.getLayoutParams()).leftMargin = AndroidUtilities.dp(16);

        // For type 31, a missing message profile or inner profile falls back to the user's own
        // current profile from the account's Rubino core; makeData is called only on a profile
        // that came with the message.
        if (type == 31) {
            if (profile != null && profile.getProfile() != null) {
                profile.getProfile().makeData();
                this.currentProfile = profile.getProfile();
            } else {
                this.currentProfile = ServiceLocator.getInstance(currentAccount).getRubinoCore().getMyCurrentProfile();
            }
        } else if (type == 291) {
            if (profile != null && profile.getProfile() != null) {
                profile.getProfile().makeData();
                this.currentProfile = profile.getProfile();
            } else {
                this.currentProfile = null;
            }
        }

        // Type 31 states: Waiting shows the relabeled default button with its listener cleared and
        // the text at 128dp; Accepted shows the trash bin, whose click reports onItemDeleted; no
        // profile shows the default label. Any other status adds no control.
        if (type == 31) {
            if (profile != null) {
                if (profile.getStatus() == MessageProfileStatusEnum.Waiting) {
                    ((LayoutParams) textContainer.getLayoutParams()).leftMargin = AndroidUtilities.dp(128);
                    defaultButton.setText(LocaleController.getString(R.string.rubino_waiting_to_approve));
                    defaultButton.setOnClickListener(null);
                    defaultButton.setVisibility(View.VISIBLE);
                } else if (profile.getStatus() == MessageProfileStatusEnum.Accepted) {
                    imageViewTrashBin.setVisibility(View.VISIBLE);
                }
            } else {
                ((LayoutParams) textContainer.getLayoutParams()).leftMargin = AndroidUtilities.dp(128);
                defaultButton.setText(LocaleController.getString(R.string.rubino_default));
                defaultButton.setVisibility(View.VISIBLE);
            }
        } else if (type == 291) {
            // Type 291 states: Waiting shows accept and deny with the text at 184dp; Accepted
            // shows the delete button, which reports the Remove action through its type-291
            // branch, with the text at 128dp.
            if (profile != null) {
                if (profile.getStatus() == MessageProfileStatusEnum.Waiting) {
                    ((LayoutParams) textContainer.getLayoutParams()).leftMargin = AndroidUtilities.dp(184);
                    acceptButton.setVisibility(VISIBLE);
                    denyButton.setVisibility(VISIBLE);
                } else if (profile.getStatus() == MessageProfileStatusEnum.Accepted) {
                    ((LayoutParams) textContainer.getLayoutParams()).leftMargin = AndroidUtilities.dp(128);
                    deleteButton.setVisibility(VISIBLE);
                }
            } else {
                deleteButton.setVisibility(GONE);
            }
        }
        // Reached with null only for type 291 with no profile, or when no profile was ever bound.
        if (currentProfile != null) {

            textView1.setText(currentProfile.getUsernameSpannableString() != null ? currentProfile.getUsernameSpannableString() : "");
            textView2.setText(currentProfile.getName() != null ? currentProfile.getName() : "");

            userImageView.setVisibility(View.VISIBLE);
            GlideHelper.loadCircle(mContext, userImageView, currentProfile.getThumbnail_avatar_url(), R.drawable.rubino_profile_placeholder);
        } else {
            // INVISIBLE rather than GONE keeps the avatar's space, so the empty row keeps its
            // layout.
            userImageView.setVisibility(View.INVISIBLE);
            textView1.setText("");
            textView2.setText("");
            // An empty row is always drawn at full opacity, and any buttons shown above are hidden
            // again.
            isEnable = true;

            defaultButton.setVisibility(GONE);
            acceptButton.setVisibility(GONE);
            denyButton.setVisibility(GONE);
            deleteButton.setVisibility(GONE);
        }

        setAlpha(isEnable ? 1.0f : 0.3f);
    }

    /**
     * Takes effect at the next setProfile call, because that is the only place that shows or hides
     * the checkbox.
     */
    public void setHasCheckBox(boolean hasCheckBox) {
        this.hasCheckBox = hasCheckBox;
    }
}
