/*
 * A reusable list row that shows one item, either a profile, a hashtag, a location or a search
 * term, and reacts to taps on it. The int `type` picks the kind and is set by whichever binder ran
 * last. The constructor inflates and styles the layout and wires the listeners. Each binder then
 * stores its item, resets the top padding and calls setButtons, which picks the one trailing
 * control (follow, requested or block button, checkbox, close or arrow icon) and the text margin.
 * Taps on the row or the buttons go to the `Delegate`, to screen navigation, or to follow and
 * block actions on the account's core, and the button taps are gated by `isEnable`. Call
 * setHasCheckBox before binding, because setButtons reads that flag.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.rbmain.a.R;

import ir.jallavan.rubinonew.model.ImpressionDataObject;
import ir.jallavan.rubinonew.model.RubinoHashtagObject;
import ir.jallavan.rubinonew.model.RubinoLocationObject;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.ProfileActionEnum;
import ir.jallavan.rubinonew.ui.RubinoAdminAccessActivity;
import ir.jallavan.rubinonew.ui.cells.RubinoBaseImpressionCell;
import ir.velsavan.iptv.UIView.InsStoryAvatarView;
import ir.velsavan.iptv.UIView.UILinearLayout;
import ir.velsavan.iptv.dialog.JustLinearLayoutDialog;
import ir.velsavan.iptv.helper.DimensionHelper;
import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.helper.SpanHelper;
import ir.velsavan.iptv.model.Rubino;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.util.ArrayList;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.CheckBox;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.LaunchActivity;

/**
 * Extends the impression cell base, but reports impressions as disabled and gives impression data
 * only for plain profile rows. Most views are public fields so callers can restyle them after
 * construction.
 */
public class NewProfileOrHashtagCell extends RubinoBaseImpressionCell {
    public ImageView closeImageView;
    public View container;
    public Context mContext;
    public TextView textView1;
    public TextView textView2;
    public View textContainer;
    public ImageView imageViewHashtag;
    public RubinoProfileObject currentProfile;
    public RubinoHashtagObject currentHashtag;
    public RubinoLocationObject currentLocation;
    public String currentSearch;
    public InsStoryAvatarView userImageView;
    public TextView followOrUnfollowButton;
    public TextView requestedButton;
    public TextView blockOrUnblockButton;
    /**
     * When false, onItemClickListener returns at once, so taps on the row and the avatar do
     * nothing. The trailing buttons are not affected.
     */
    public boolean controlClick = true;
    /**
     * Row kind as the click handlers read it: 0 is a profile, 1 a hashtag, 2 a profile whose row
     * toggles the checkbox, 3 a location, 4 a search term and 5 a profile that opens the admin
     * access screen. setProfile takes any value from its caller, while the other binders fix their
     * own.
     */
    public int type;
    /**
     * The account is captured once, when the cell is built. Every follow and block action uses
     * this account even if the selected account changes later.
     */
    int currentAccount = UserConfig.selectedAccount;
    /**
     * Set to true by each button handler just before it acts.
     */
    boolean isClickConsumed = false;
    /**
     * Starts from the constructor argument. The hashtag, location and search binders set it to
     * false, and no shown code sets it back to true.
     */
    boolean hasButton = false;
    boolean hasDelete = false;
    boolean hasArrow = false;
    boolean isTextBold = false;
    /**
     * Chooses which button set setButtons builds for a profile row: follow/unfollow,
     * block/unblock, or follow only.
     */
    private RubinoProfileButtonMode buttonMode;
    private boolean hasCheckBox;
    /**
     * Comes from isEnableForTag on the bound profile. It is forced to true by the other binders
     * and when the profile is null. While false, every button handler does nothing, and the row is
     * dimmed to 0.30 alpha.
     */
    private boolean isEnable = true;
    /**
     * Set to zero saturation in the constructor, which makes it a greyscale matrix.
     */
    private final ColorMatrix cm = new ColorMatrix();
    private ImageView arrowImageView;
    private Delegate delegate;
    private CheckBox checkBox;

    /**
     * hasDelete and hasArrow reserve a 32dp text inset for the close or arrow icon. setButtons
     * shows the close icon in preference to the arrow when both flags are set.
     */
    public NewProfileOrHashtagCell(Context context, boolean _hasButton, boolean isTextBold, boolean hasDelete, RubinoProfileButtonMode buttonMode, boolean hasArrow) {
        super(context, 0);

        mContext = context;
        this.buttonMode = buttonMode;

        hasButton = _hasButton;
        this.hasDelete = hasDelete;
        this.hasArrow = hasArrow;
        this.isTextBold = isTextBold;

        // Inflated with no parent, then added as the only layout child of this cell. The checkbox
        // is added after it, so the checkbox draws on top.
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.new_rubino_profile_or_hashtag_row, null, false);
        addView(view);

        textView1 = view.findViewById(R.id.textView1);
        textView2 = view.findViewById(R.id.textView2);
        {
            textView1.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
            textView2.setTextColor(Theme.getColor(Theme.key_rubinoGrayColor));
        }
        textContainer = view.findViewById(R.id.textContainer);
        userImageView = view.findViewById(R.id.imageViewUser);
        {
            createCheckBoxButton();
        }

        closeImageView = view.findViewById(R.id.closeImageView);
        arrowImageView = view.findViewById(R.id.arrowImageView);
        {
            imageViewHashtag = view.findViewById(R.id.imageViewHashtag);
            imageViewHashtag.setColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_ATOP);
            // The cast requires the hashtag icon's background in the layout to be a
            // GradientDrawable. Any other drawable type throws ClassCastException here.
            GradientDrawable gradientDrawable = (GradientDrawable) imageViewHashtag.getBackground();
            // Draws a thin gray 0.65dp ring around the hashtag or location icon.
            gradientDrawable.setStroke(AndroidUtilities.dp(0.65f), Theme.getColor(Theme.key_rubinoGrayColor));
        }
        followOrUnfollowButton = (TextView) view.findViewById(R.id.followButton);
        {
            requestedButton = (TextView) view.findViewById(R.id.requestedButton);
            requestedButton.setText(LocaleController.getString(R.string.rubinoIsRequested));
            requestedButton.setPadding(0, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4));
            blockOrUnblockButton = (TextView) view.findViewById(R.id.blockOrUnblockButton);
            blockOrUnblockButton.setPadding(0, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4));
        }
        container = view.findViewById(R.id.container);

        textView2.setTypeface(Theme.getRubinoTypeFaceRegular());
        if (isTextBold) {
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView1.setTypeface(Theme.getRubinoTypeFaceBold());
        } else {
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView1.setTypeface(Theme.getRubinoTypeFaceRegular());
        }
        followOrUnfollowButton.setTypeface(Theme.getRubinoTypeFaceBold());
        requestedButton.setTypeface(Theme.getRubinoTypeFaceBold());
        blockOrUnblockButton.setTypeface(Theme.getRubinoTypeFaceBold());


        // These listener fields are instance initializers. Java runs them before this constructor
        // body, so they are already non-null here. setButtons later replaces the follow button's
        // listener according to the profile's state.
        container.setOnClickListener(onItemClickListener);
        userImageView.setOnClickListener(onItemClickListener);
        followOrUnfollowButton.setOnClickListener(onFollowClick);

        // Sets an initial left margin for the text: 128dp when a button is expected, 32dp for a
        // delete or arrow icon, otherwise 16dp. For example, with hasButton false and hasDelete
        // true the margin is 32dp, which is 64px at density 2. setButtons works this margin out
        // again on every bind.
        if (hasButton) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
            params.leftMargin = AndroidUtilities.dp(128);
        } else {
            if (hasDelete || hasArrow) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
                params.leftMargin = AndroidUtilities.dp(32);
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
                params.leftMargin = AndroidUtilities.dp(16);
            }
        }


        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        closeImageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoGrayColor), PorterDuff.Mode.MULTIPLY));
        // Reports the item this row currently holds. Types 0, 2 and 5 map to currentProfile, 1 to
        // currentHashtag, 3 to currentLocation and 4 to currentSearch, and any other type passes
        // null. Items from earlier binds stay in their fields, so `type` alone decides which one
        // is sent.
        closeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    Object object = null;
                    if (type == 0 || type == 5)
                        object = currentProfile;
                    else if (type == 1)
                        object = currentHashtag;
                    else if (type == 2)
                        object = currentProfile;
                    else if (type == 3)
                        object = currentLocation;
                    else if (type == 4)
                        object = currentSearch;
                    delegate.onItemDeleted(object);
                }
            }
        });

        // The arrow icon is tinted gray with MULTIPLY. It stays hidden unless setButtons finds
        // hasArrow set and hasDelete unset.
        arrowImageView.setImageResource(R.drawable.ic_arrow_left_white);
        arrowImageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon), PorterDuff.Mode.MULTIPLY));

    }

    @Override
    public boolean isImpressionEnable() {
        return false;
    }

    /**
     * Returns an impression only for type 0 rows whose profile has a non-null id, built from that
     * id and the profile's track id. Every other row returns null.
     */
    @Override
    public ImpressionDataObject getImpressionData() {
        if (type == 0) {
            if (currentProfile != null && currentProfile.getId() != null) {
                return new ImpressionDataObject(currentProfile.getId(), currentProfile.getTrack_id());
            }
        }
        return null;
    }

    @Override
    public void addToCollection(ImpressionDataObject impressionDataObject) {

    }

    /**
     * A fixed threshold returned to the impression base class.
     */
    @Override
    public float getMinPercent() {
        return 0.7f;
    }

    /**
     * A fixed duration threshold returned to the impression base class.
     */
    @Override
    public float getMinDuration() {
        return 1500f;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Shortcut for rows with neither a delete icon nor an arrow.
     */
    public NewProfileOrHashtagCell(Context context, boolean _hasButton, boolean isTextBold, RubinoProfileButtonMode buttonMode) {
        this(context, _hasButton, isTextBold, false, buttonMode, false);
    }

    /**
     * Builds a 22dp round checkbox, starts it hidden and pins it 16dp from the left edge, centred
     * vertically. setButtons shows it only when hasCheckBox is set and no follow or block button
     * applies, and then moves the text to 128dp.
     */
    private void createCheckBoxButton() {
        checkBox = new CheckBox(mContext, R.drawable.round_check2);
        checkBox.setSize(22);
        checkBox.setDrawBackground(true);
        checkBox.setColor(Theme.getColor(Theme.key_checkboxSquareBackground), Theme.getColor(Theme.key_checkboxSquareCheck));
        checkBox.setVisibility(GONE);
        checkBox.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
        addView(checkBox, LayoutHelper.createFrame(22, 22, Gravity.CENTER_VERTICAL | Gravity.LEFT, 16, 0, 0, 0));
    }

    /**
     * Follows only when the row is enabled and the profile is not already followed. A second tap
     * on a stale row whose profile now reads followed is ignored.
     */
    View.OnClickListener onFollowClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEnable) {
                if (currentProfile != null && !currentProfile.isFollowed()) {
                    isClickConsumed = true;
                    AccountInstance.getInstance(currentAccount).getRubinoCore().doFollowUnfollowAction(currentProfile, null, currentProfile.getTrack_id(), ProfileActionEnum.Follow);
                }
            }
        }
    };
    /**
     * The reverse of onFollowClick: it acts only when the profile currently reads as followed, and
     * it sends Unfollow.
     */
    View.OnClickListener onUnfollowClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEnable) {
                if (currentProfile != null && currentProfile.isFollowed()) {
                    isClickConsumed = true;
                    AccountInstance.getInstance(currentAccount).getRubinoCore().doFollowUnfollowAction(currentProfile, null, currentProfile.getTrack_id(), ProfileActionEnum.Unfollow);
                }
            }
        }
    };
    /**
     * Does not block at once. It opens the bottom sheet confirmation, and the block action runs
     * from that sheet's button.
     */
    View.OnClickListener onBlockClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEnable) {
                if (currentProfile != null && !currentProfile.isBlocked()) {
                    isClickConsumed = true;
                    showBlockProfileDialog(currentProfile);
                }
            }
        }
    };
    /**
     * Builds the dialog text as the title, a blank line and then the description. Only the title
     * range, from 0 to titleStr.length(), is made bold, black and 1.3 times larger.
     */
    View.OnClickListener onUnblockClick = new OnClickListener() {
        @Override
        public void onClick(View v1) {
            if (isEnable) {
                if (currentProfile != null && currentProfile.isBlocked()) {
                    isClickConsumed = true;
                    String titleStr = LocaleController.formatString("UnBlockUserTitle", R.string.UnBlockUserTitle, currentProfile.getUsernameLowerCase());
                    // The description starts with the locale's non-breaking space constant, which
                    // comes before the formatted unblock text.
                    String description = LocaleController.persianNoneBreakSpace + LocaleController.formatString("unblock_description", R.string.unblock_description, currentProfile.getUsernameLowerCase());
                    SpannableString dialogText = new SpannableString(titleStr + "\n\n" + description);
                    dialogText = SpanHelper.makeBoldWithColorAndRelativeSize(dialogText, 0, titleStr.length(), Theme.getColor(Theme.key_rubinoBlackColor), 1.3f);

                    // The lambda acts on the profile shown when the dialog opened, even if the
                    // cell is rebound before the confirm button is pressed.
                    final RubinoProfileObject shownProfile = currentProfile;
                    showUnblockCenterDialog(dialogText, v -> {
                        AccountInstance.getInstance(currentAccount).getRubinoCore().doBlockUnblockAction(shownProfile);
                    });
                }
            }
        }
    };

    /**
     * Hands the cancel-request flow to RubinoController, passing the profile and its track id.
     * Unlike the other buttons, it checks only that a profile is bound and not its follow state.
     */
    View.OnClickListener onCancelRequestClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isEnable) {
                if (currentProfile != null) {
                    isClickConsumed = true;
                    RubinoController.getInstance(currentAccount).unFollowClickWithDialogIfNeeded(currentProfile, null, currentProfile.getTrack_id(), null);
                }
            }
        }
    };
    /**
     * Does nothing unless both the application activity and its last fragment exist. Each type
     * then needs its own item to be non-null. A type 0 row both opens the profile and notifies the
     * delegate, while type 2 only toggles the checkbox, with animation, when hasCheckBox is set.
     */
    View.OnClickListener onItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (controlClick == false)
                return;
            if (ApplicationLoader.applicationActivity != null && ApplicationLoader.applicationActivity.getLastFragment() != null) {
                if (type == 0 && currentProfile != null) {
                    MainClickHandler mainClickHandler = new MainClickHandler();
                    mainClickHandler.onRubinoProfileClick(currentProfile, currentProfile.getTrack_id());
                    if (delegate != null) {
                        delegate.onProfileClick(currentProfile);
                    }
                } else if (type == 5 && currentProfile != null) {
                    ApplicationLoader.applicationActivity.getLastFragment().presentFragment(new RubinoAdminAccessActivity(currentProfile, true));
                } else if (type == 1 && currentHashtag != null) {
                    if (delegate != null) {
                        delegate.onHashtagSelected(currentHashtag.getContent());
                    }
                } else if (type == 3 && currentLocation != null) {
                    if (delegate != null) {
                        delegate.onLocationSelected(currentLocation);
                    }
                } else if (type == 4 && currentSearch != null) {
                    if (delegate != null) {
                        delegate.onSearchClick(currentSearch);
                    }
                } else if (type == 2 && hasCheckBox) {
                    checkBox.setChecked(!checkBox.isChecked(), true);
                }
            }
        }
    };

    /**
     * The parameter hides the field of the same name, so the block button acts on the profile
     * passed in here even if the cell is rebound while the sheet is open. The one-slot array lets
     * the button's listener reach the dialog, which is assigned only after the items are built.
     */
    private void showBlockProfileDialog(RubinoProfileObject currentProfile) {
        final RubinoBottomUpAlert[] dialog = new RubinoBottomUpAlert[1];
        ArrayList<Rubino.AlertItem> items = new ArrayList<>();
        Drawable icon1 = ContextCompat.getDrawable(mContext, R.drawable.ic_turn_off_commenting);
        Drawable icon2 = ContextCompat.getDrawable(mContext, R.drawable.mute_rubino);
        Drawable icon3 = ContextCompat.getDrawable(mContext, R.drawable.more_options);

        // SRC_IN replaces each icon's colour with black while keeping its shape.
        icon1.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_IN));
        icon2.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_IN));
        icon3.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_IN));

        // Three rows of explanation, each with an empty first text and a false flag, followed by
        // the block confirmation button.
        Rubino.AlertTextValueIconItem item1 = new Rubino.AlertTextValueIconItem("", LocaleController.getString(R.string.rubinoBlockDescription1), icon1, false);
        Rubino.AlertTextValueIconItem item2 = new Rubino.AlertTextValueIconItem("", LocaleController.getString(R.string.rubinoBlockDescription2), icon2, false);
        Rubino.AlertTextValueIconItem item3 = new Rubino.AlertTextValueIconItem("", LocaleController.getString(R.string.rubinoBlockDescription3), icon3, false);
        Rubino.ButtonItem item4 = new Rubino.ButtonItem(LocaleController.getString("block", R.string.block), true);
        items.add(item1);
        items.add(item2);
        items.add(item3);
        items.add(item4);

        dialog[0] = RubinoBottomUpAlert.createRubinoDialogItems(ApplicationLoader.applicationActivity.getLastFragment(), LocaleController.formatString("BlockUserTitle", R.string.BlockUserTitle, currentProfile.getUsernameLowerCase()), items);

        item4.onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the block action first, then closes the sheet.
                AccountInstance.getInstance(currentAccount).getRubinoCore().doBlockUnblockAction(currentProfile);
                dialog[0].dismiss();
            }
        };
        ApplicationLoader.applicationActivity.getLastFragment().showDialog(dialog[0]);
    }

    /**
     * Builds a centred confirmation dialog with a title, a divider, the confirm button, a divider
     * and a cancel button, in that order. It returns silently when there is no application
     * activity. onBLockButtonClick runs only after the dialog has been dismissed.
     */
    public void showUnblockCenterDialog(SpannableString text, View.OnClickListener onBLockButtonClick) {
        LaunchActivity activity = ApplicationLoader.applicationActivity;
        if (activity == null)
            return;

        UILinearLayout uiLinearLayout = new UILinearLayout();
        uiLinearLayout.createView(activity);
        JustLinearLayoutDialog unblockProfileDialog = new JustLinearLayoutDialog(activity, uiLinearLayout.view);

        uiLinearLayout.linearLayout.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
        // Clears whatever the helper layout holds, so the dialog contains only the views added
        // below.
        uiLinearLayout.linearLayout.removeAllViews();
        uiLinearLayout.linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The width is the smaller of 300dp and 73.3% of the screen width. For example, a
        // 1080px-wide screen at density 3 gives min(900, 792), which is 792px.
        uiLinearLayout.linearLayout.getLayoutParams().width = (int) Math.min(AndroidUtilities.dp(300), DimensionHelper.getScreenWidth(activity) * 0.73333335f);

        TextView title = new TextView(activity);
        title.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        title.setTypeface(Theme.getRubinoTypeFaceRegular());
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(16), AndroidUtilities.dp(20), AndroidUtilities.dp(16));
        title.setText(text);

        // In LayoutHelper, -1 and -2 are match-parent and wrap-content, so the title fills the
        // width with a 24dp top margin.
        uiLinearLayout.linearLayout.addView(title, LayoutHelper.createLinear(-1, -2, 0, 24, 0, 0));
        uiLinearLayout.linearLayout.addView(createDivider(), LayoutHelper.createLinear(-1, 1, 0, 24, 0, 0));

        TextView blockButton = new TextView(activity);
        blockButton.setTextColor(Theme.getColor(Theme.key_chats_actionBackground));
        blockButton.setTypeface(Theme.getRubinoTypeFaceRegular());
        blockButton.setGravity(Gravity.CENTER);
        blockButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        blockButton.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));
        blockButton.setText(LocaleController.getString(R.string.rubinoUnBlock));
        blockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the callback runs, so the callback sees it already
                // dismissed.
                if (unblockProfileDialog != null) {
                    unblockProfileDialog.dismiss();
                }

                if (onBLockButtonClick != null) {
                    onBLockButtonClick.onClick(v);
                }
            }
        });

        uiLinearLayout.linearLayout.addView(blockButton);
        uiLinearLayout.linearLayout.addView(createDivider(), LayoutHelper.createFrame(-1, 1));


        TextView cancelButton = new TextView(activity);
        cancelButton.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        cancelButton.setTypeface(Theme.getRubinoTypeFaceRegular());
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        cancelButton.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(14), AndroidUtilities.dp(16), AndroidUtilities.dp(14));
        cancelButton.setText(LocaleController.getString(R.string.rubinoActionCancel));
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unblockProfileDialog != null) {
                    unblockProfileDialog.dismiss();
                }
            }
        });
        uiLinearLayout.linearLayout.addView(cancelButton);
        unblockProfileDialog.show();
    }

    /**
     * Returns a gray view at 10% alpha. Its height comes from the caller's layout params, which
     * are 1 in every use here.
     */
    private View createDivider() {
        View view = new View(mContext);
        view.setBackgroundColor(Theme.getColor(Theme.key_dialogTextGray2));
        view.setAlpha(0.1f);
        return view;
    }

    /**
     * Binds the profile as type 0, then overrides what setButtons chose for the close icon and
     * margin. With canRemove the margin becomes 32dp and the close icon shows. Otherwise the
     * margin is 16dp and the icon is hidden, which replaces even the 128dp used when a button or
     * checkbox shows.
     */
    public void setProfile(RubinoProfileObject rubinoProfileObject, boolean addTopScroll, boolean canRemove) {

        setProfile(rubinoProfileObject, 0, addTopScroll);
        if (canRemove) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
            params.leftMargin = AndroidUtilities.dp(32);
            closeImageView.setVisibility(VISIBLE);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
            params.leftMargin = AndroidUtilities.dp(16);
            closeImageView.setVisibility(GONE);
        }
    }

    public void setProfile(RubinoProfileObject rubinoProfileObject) {
        setProfile(rubinoProfileObject, 0, false);
    }

    /**
     * The `type` and currentProfile fields must be set before setButtons, because that method
     * reads both. The hashtag icon is hidden here since it is shared with the hashtag, location
     * and search rows. Unlike the other binders, this one dims only the avatar and the two texts,
     * not the whole cell.
     */
    public void setProfile(RubinoProfileObject profileObject, int type, boolean addTopScroll) {
        setTopPadding(addTopScroll);

        this.type = type;
        textView2.setVisibility(View.VISIBLE);
        imageViewHashtag.setVisibility(View.GONE);
        this.currentProfile = profileObject;
        setButtons();

        if (currentProfile != null) {
            textView1.setText(currentProfile.getUsernameSpannableString() != null ? currentProfile.getUsernameSpannableString() : "");
            textView2.setText(currentProfile.getName() != null ? currentProfile.getName() : "");
            userImageView.setVisibility(View.VISIBLE);
            // The image is loaded as a circle from the thumbnail avatar URL, with the profile
            // placeholder shown meanwhile.
            GlideHelper.loadCircle(mContext, userImageView, currentProfile.getThumbnail_avatar_url(), R.drawable.rubino_profile_placeholder);
            isEnable = currentProfile.isEnableForTag();

        } else {
            // INVISIBLE rather than GONE keeps the avatar's space, so the empty row keeps its
            // layout.
            userImageView.setVisibility(View.INVISIBLE);
            textView1.setText("");
            textView2.setText("");
            isEnable = true;
        }

        userImageView.setAlpha(isEnable ? 1 : 0.30f);
        textView1.setAlpha(isEnable ? 1 : 0.30f);
        textView2.setAlpha(isEnable ? 1 : 0.30f);
    }

    /**
     * Fixes type to 1, which setButtons treats as a row with no follow or block button. The cell's
     * own alpha is reset to 1 because isEnable is forced to true.
     */
    public void setHashtag(RubinoHashtagObject hashtagObject, boolean addTopScroll) {
        setTopPadding(addTopScroll);
        this.type = 1;
        textView2.setVisibility(View.VISIBLE);
        isEnable = true;
        userImageView.setVisibility(View.GONE);
        hasButton = false;

        this.currentHashtag = hashtagObject;
        setButtons();

        if (currentHashtag != null) {
            // For example, content "food" is shown as "#food", with the post count string below
            // it.
            textView1.setText("#" + currentHashtag.getContent());
            textView2.setText(currentHashtag.getPostCountString());
            imageViewHashtag.setImageResource(R.drawable.rubino_hashtag);
            imageViewHashtag.setVisibility(View.VISIBLE);
        } else {
            imageViewHashtag.setVisibility(View.INVISIBLE);
            textView1.setText("");
            textView2.setText("");
        }

        setAlpha(isEnable ? 1 : 0.30f);
    }

    /**
     * Same flow as setHashtag, but with type 3, the location icon and the subtitle hidden.
     */
    public void setLocationObject(RubinoLocationObject locationObject, boolean addTopScroll) {
        setTopPadding(addTopScroll);
        this.type = 3;
        textView2.setVisibility(View.GONE);
        isEnable = true;
        userImageView.setVisibility(View.GONE);
        hasButton = false;

        this.currentLocation = locationObject;
        setButtons();

        if (currentLocation != null) {
            textView1.setText(currentLocation.getTitle());
            textView2.setText("");
            imageViewHashtag.setImageResource(R.drawable.rubino_location);
            imageViewHashtag.setVisibility(View.VISIBLE);
        } else {
            imageViewHashtag.setVisibility(View.INVISIBLE);
            textView1.setText("");
            textView2.setText("");
        }

        setAlpha(isEnable ? 1 : 0.30f);
    }

    /**
     * A null or empty term shows the localized search placeholder instead. The canRemove handling
     * runs after setButtons, so it replaces the close icon state and margin that setButtons set.
     */
    public void setSearch(String search, boolean addTopScroll, boolean canRemove) {
        setTopPadding(addTopScroll);
        textView2.setVisibility(View.GONE);
        textView2.setText("");
        this.type = 4;
        isEnable = true;
        userImageView.setVisibility(View.GONE);
        hasButton = false;

        this.currentSearch = search;
        setButtons();

        imageViewHashtag.setImageResource(R.drawable.menu_search);
        imageViewHashtag.setVisibility(View.VISIBLE);

        if (currentSearch != null && !currentSearch.isEmpty()) {
            textView1.setText(currentSearch);
        } else {
            textView1.setText(LocaleController.getString(R.string.rubinoSearch));
        }

        if (canRemove) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
            params.leftMargin = AndroidUtilities.dp(32);
            closeImageView.setVisibility(VISIBLE);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
            params.leftMargin = AndroidUtilities.dp(16);
            closeImageView.setVisibility(GONE);
        }

        setAlpha(isEnable ? 1 : 0.30f);
    }

    /**
     * The padding is reset to zero when the flag is false. Without this, a recycled cell would
     * keep a 4dp top gap from an earlier bind.
     */
    private void setTopPadding(boolean addTopScroll) {
        if (addTopScroll) {
            setPadding(0, AndroidUtilities.dp(4), 0, 0);
        } else {
            setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Hides the close and arrow icons, then takes one of two paths. Types 1, 2, 3 and 5 take the
     * first path, as do a null profile, the user's own profile or hasButton false. That path shows
     * the checkbox with a 128dp margin if enabled, or else the delete icon (preferred) or arrow
     * with 32dp, or else nothing with 16dp. Any other row hides everything, reserves 128dp and
     * shows at most one button for buttonMode.
     */
    public void setButtons() {
        // New background drawables are made on each call. The followed style is shared by the
        // followed, requested and block buttons, and at most one of them is visible.
        Drawable followedBtnDrawable = Theme.createRubinoFollowBackground();
        Drawable followBtnDrawable = Theme.createRubinoButtonBackgroudDrawable(mContext);

        closeImageView.setVisibility(GONE);
        arrowImageView.setVisibility(GONE);

        if ((type == 2 || type == 3 || type == 5 || type == 1) || (currentProfile == null || currentProfile.isMyCurrentProfile() || !hasButton)) {
            followOrUnfollowButton.setVisibility(View.GONE);
            requestedButton.setVisibility(View.GONE);
            blockOrUnblockButton.setVisibility(View.GONE);

            if (hasCheckBox) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
                params.leftMargin = AndroidUtilities.dp(128);
                checkBox.setVisibility(VISIBLE);
            } else {
                if (hasDelete || hasArrow) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
                    params.leftMargin = AndroidUtilities.dp(32);

                    if (hasDelete) {
                        closeImageView.setVisibility(VISIBLE);
                    } else if (hasArrow) {
                        arrowImageView.setVisibility(VISIBLE);
                    }

                } else {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
                    params.leftMargin = AndroidUtilities.dp(16);
                }
                checkBox.setVisibility(GONE);
            }
        } else {
            followOrUnfollowButton.setVisibility(View.GONE);
            requestedButton.setVisibility(View.GONE);
            blockOrUnblockButton.setVisibility(View.GONE);
            checkBox.setVisibility(GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textContainer.getLayoutParams();
            params.leftMargin = AndroidUtilities.dp(128);

            // A followed profile shows the followed label, which unfollows. A pending request
            // shows the requested button, which cancels. Any other profile shows the follow
            // action.
            if (buttonMode == RubinoProfileButtonMode.FOLLOW_UNFOLLOW) {
                if (currentProfile.isFollowed()) {
                    followOrUnfollowButton.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
                    followOrUnfollowButton.setBackgroundDrawable(followedBtnDrawable);
                    followOrUnfollowButton.setVisibility(View.VISIBLE);
                    followOrUnfollowButton.setText(LocaleController.getString(R.string.rubinoIsFollowed));
                    followOrUnfollowButton.setOnClickListener(onUnfollowClick);
                } else if (currentProfile.isFollowRequested()) {
                    requestedButton.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
                    requestedButton.setBackgroundDrawable(followedBtnDrawable);
                    requestedButton.setVisibility(View.VISIBLE);
                    requestedButton.setOnClickListener(onCancelRequestClick);
                } else {
                    if (!currentProfile.isFollowed()) {
                        followOrUnfollowButton.setTextColor(Theme.getColor(Theme.key_rubinoWhiteText));
                        followOrUnfollowButton.setBackgroundDrawable(followBtnDrawable);
                        followOrUnfollowButton.setText(LocaleController.getString(R.string.rubinoFollowAction));
                        followOrUnfollowButton.setVisibility(View.VISIBLE);
                        followOrUnfollowButton.setOnClickListener(onFollowClick);
                    }
                }
            } else if (buttonMode == RubinoProfileButtonMode.BLOCK_UNBLOCK) {
                // The block button is always visible in this mode. Only its label and listener
                // change with isBlocked.
                blockOrUnblockButton.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
                blockOrUnblockButton.setBackgroundDrawable(followedBtnDrawable);
                blockOrUnblockButton.setVisibility(View.VISIBLE);

                if (currentProfile.isBlocked()) {
                    blockOrUnblockButton.setText(LocaleController.getString(R.string.rubinoUnBlock));
                    blockOrUnblockButton.setOnClickListener(onUnblockClick);
                } else {
                    if (!currentProfile.isBlocked()) {
                        blockOrUnblockButton.setText(LocaleController.getString(R.string.rubinoBlock));
                        blockOrUnblockButton.setOnClickListener(onBlockClick);
                    }
                }
            } else if (buttonMode == RubinoProfileButtonMode.FOLLOW) {
                // Follow-only mode shows the button just for profiles that are neither followed
                // nor requested. Otherwise no button appears, while the 128dp margin stays
                // reserved.
                if (!currentProfile.isFollowed() && !currentProfile.isFollowRequested()) {
                    followOrUnfollowButton.setTextColor(Theme.getColor(Theme.key_rubinoWhiteText));
                    followOrUnfollowButton.setBackgroundDrawable(followBtnDrawable);
                    followOrUnfollowButton.setText(LocaleController.getString(R.string.rubinoFollowAction));
                    followOrUnfollowButton.setVisibility(View.VISIBLE);
                    followOrUnfollowButton.setOnClickListener(onFollowClick);
                }
            }
        }
    }

    /**
     * Only stores the flag. It takes effect the next time a binder calls setButtons.
     */
    public void setHasCheckBox(boolean hasCheckBox) {
        this.hasCheckBox = hasCheckBox;
    }

    /**
     * Callbacks for the owner of the list. Each one is invoked only when a delegate has been set,
     * and onItemDeleted receives whichever object the close icon maps from the current type.
     */
    public interface Delegate {
        void onProfileClick(RubinoProfileObject rubinoProfileObject);

        void onHashtagSelected(String content);

        void onItemDeleted(Object item);

        void onLocationSelected(RubinoLocationObject item);

        void onSearchClick(String search);
    }


}
