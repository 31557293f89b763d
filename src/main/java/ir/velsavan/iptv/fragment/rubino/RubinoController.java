package ir.velsavan.iptv.fragment.rubino;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import app.rbmain.a.R;
import io.reactivex.disposables.CompositeDisposable;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.ProfileActionEnum;
import ir.jallavan.rubinonew.model.api.RemoveProfileOutput;
import ir.jallavan.rubinonew.model.api.UpdateProfileInput;
import ir.velsavan.iptv.UIView.UILinearLayout;
import ir.velsavan.iptv.dialog.JustLinearLayoutDialog;
import ir.velsavan.iptv.fragment.SetRubinoUserNameFragment;
import ir.velsavan.iptv.helper.DimensionHelper;
import ir.velsavan.iptv.helper.SpanHelper;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.BaseController;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.LaunchActivity;

/**
 * The social network's screen-level helper of one account: centred confirmation dialogs, the
 * verified badge, follow and unfollow with their confirmations, and the profile and post actions
 * that start from a dialog. The data work is handed on to {@link RubinoCore}.
 */
public class RubinoController extends BaseController {

    private static final RubinoController[] Instance = new RubinoController[UserConfig.MAX_ACCOUNT_COUNT];

    public static RubinoController getInstance(int num) {
        RubinoController localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (RubinoController.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new RubinoController(num);
                }
            }
        }
        return localInstance;
    }

    public RubinoController(int num) {
        super(num);
    }

    /**
     * A centred dialog with the message and one action button in red; withCancel adds a cancel
     * button. The action closes the dialog, then runs the listener.
     */
    public static void showRubinoCenterDialog(boolean withCancel, CharSequence message, String buttonText, View.OnClickListener listener) {
        showRubinoCenterDialog(withCancel, true, null, message, buttonText, listener, Theme.getColor(Theme.key_color_red), Theme.getColor(Theme.key_rubinoBlackColor), null, null);
    }

    /**
     * A centred dialog over the screen on top: an optional title, the message in messageColor, the
     * action button in buttonColor and, withCancel, a cancel button (cancelText, or "Cancel").
     * Each button closes the dialog, then runs its listener. cancelable lets back and a tap outside
     * close it. Nothing is shown without an activity.
     */
    public static Dialog showRubinoCenterDialog(boolean withCancel, boolean cancelable, String title, CharSequence message, String buttonText, View.OnClickListener listener, int buttonColor, int messageColor, String cancelText, View.OnClickListener cancelListener) {
        Dialog dialog = createCenterDialog(withCancel, cancelable, title, message, buttonText, listener, buttonColor, messageColor, cancelText, cancelListener);
        if (dialog != null) {
            showDialog(dialog);
        }
        return dialog;
    }

    private static Dialog createCenterDialog(boolean withCancel, boolean cancelable, String title, CharSequence message, String buttonText, View.OnClickListener listener, int buttonColor, int messageColor, String cancelText, View.OnClickListener cancelListener) {
        LaunchActivity activity = ApplicationLoader.applicationActivity;
        if (activity == null) {
            return null;
        }
        UILinearLayout layout = new UILinearLayout();
        layout.createView(activity);
        JustLinearLayoutDialog dialog = new JustLinearLayoutDialog(activity, layout.view);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);

        layout.linearLayout.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
        layout.linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.linearLayout.getLayoutParams().width = (int) Math.min(AndroidUtilities.dp(300), DimensionHelper.getScreenWidth(activity) * 0.75f);

        if (title != null) {
            TextView titleView = createText(activity, title, Theme.getColor(Theme.key_rubinoBlackColor), 16);
            titleView.setTypeface(Theme.getRubinoTypeFaceBold());
            layout.linearLayout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 16, 0, 0));
        }
        TextView messageView = createText(activity, message, messageColor, 14);
        layout.linearLayout.addView(messageView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, title != null ? 0 : 16, 0, 8));

        layout.linearLayout.addView(createDivider(activity), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 1));
        TextView button = createText(activity, buttonText, buttonColor, 16);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
        layout.linearLayout.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        if (withCancel) {
            layout.linearLayout.addView(createDivider(activity), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 1));
            TextView cancelButton = createText(activity, cancelText != null ? cancelText : LocaleController.getString(R.string.Cancel), Theme.getColor(Theme.key_rubinoBlackColor), 16);
            cancelButton.setOnClickListener(v -> {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            });
            layout.linearLayout.addView(cancelButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        return dialog;
    }

    private static TextView createText(LaunchActivity activity, CharSequence text, int color, int sizeSp) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTypeface(Theme.getRubinoTypeFaceRegular());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(14), AndroidUtilities.dp(20), AndroidUtilities.dp(14));
        return textView;
    }

    private static View createDivider(LaunchActivity activity) {
        View view = new View(activity);
        view.setBackgroundColor(Theme.getColor(Theme.key_dialogTextGray2));
        view.setAlpha(0.1f);
        return view;
    }

    /** Shows the dialog over the screen on top, or on its own when there is no screen. */
    private static void showDialog(Dialog dialog) {
        BaseFragment fragment = LaunchActivity.getLastFragment2();
        if (fragment != null) {
            fragment.showDialog(dialog);
        } else {
            dialog.show();
        }
    }

    /**
     * The badge after a name: a filled circle with a check, blue for verified, green for a seller;
     * light draws a white circle with a coloured check (for dark backgrounds). verticalAlignment
     * is an ImageSpan alignment. Null when neither badge is asked for.
     */
    public ImageSpan getImageSpanVerifyOrSale(boolean verified, boolean sale, boolean light, int sizeDp, int verticalAlignment) {
        if (!verified && !sale) {
            return null;
        }
        int color = verified ? Theme.getColor(Theme.key_rubinoBlueBackground) : Theme.getColor(Theme.key_color_green);
        BadgeDrawable drawable = new BadgeDrawable(light ? 0xffffffff : color, light ? color : 0xffffffff);
        drawable.setBounds(0, 0, AndroidUtilities.dp(sizeDp), AndroidUtilities.dp(sizeDp));
        return new ImageSpan(drawable, verticalAlignment);
    }

    /** A filled circle with a check mark inside. */
    private static class BadgeDrawable extends Drawable {

        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        BadgeDrawable(int circleColor, int checkColor) {
            circlePaint.setColor(circleColor);
            checkPaint.setColor(checkColor);
            checkPaint.setStyle(Paint.Style.STROKE);
            checkPaint.setStrokeCap(Paint.Cap.ROUND);
            checkPaint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float size = Math.min(bounds.width(), bounds.height());
            float cx = bounds.exactCenterX();
            float cy = bounds.exactCenterY();
            canvas.drawCircle(cx, cy, size / 2f, circlePaint);
            checkPaint.setStrokeWidth(size * 0.12f);
            path.reset();
            path.moveTo(cx - size * 0.22f, cy);
            path.lineTo(cx - size * 0.05f, cy + size * 0.17f);
            path.lineTo(cx + size * 0.24f, cy - size * 0.15f);
            canvas.drawPath(path, checkPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            circlePaint.setAlpha(alpha);
            checkPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            circlePaint.setColorFilter(colorFilter);
            checkPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** The cached profile of id in the older form the post screens read (e.g. store_id), or null. */
    public ir.velsavan.iptv.model.RubinoProfileObject getInstantProfileInfoIfExistFromMap(String profileId) {
        if (profileId == null) {
            return null;
        }
        RubinoProfileObject profile = getRubinoCore().getProfileFromMap(profileId);
        return profile != null ? profile.createOldProfile() : null;
    }

    public RubinoProfileObject getMyCurrentProfile() {
        return getRubinoCore().getMyCurrentProfile();
    }

    public String getMyDefaultProfileID() {
        return getRubinoCore().getMyDefaultProfileId();
    }

    /** Copies the post's link, or shares it (directly to a chat with direct). */
    public void shareOrCopyPost(boolean copy, boolean direct, CompositeDisposable compositeDisposable, RubinoNewPostObject post) {
        if (post == null) {
            return;
        }
        getRubinoCore().shareOrCopyPost(post, copy, direct, false);
    }

    /** Sets the bookmark flag on the cached copy of the post, if there is one. */
    public void updatePostBookmarkInMap(String postId, boolean bookmarked) {
        if (postId == null) {
            return;
        }
        RubinoNewPostObject post = getRubinoCore().getPostIfExists(postId);
        if (post != null && post.isBookmarked() != bookmarked) {
            post.setBookmarked(bookmarked);
        }
    }

    /**
     * The follow button of a profile: follows (or requests) a profile not followed, and otherwise
     * unfollows it. Unfollowing a private profile needs a confirmation first: its dialog is
     * returned for the caller to show; otherwise the action is sent at once and null returned.
     */
    public Dialog onFollowButtonInProfileClicked(RubinoProfileObject profile, String postTrackId, String profileTrackId) {
        if (profile == null) {
            return null;
        }
        if (!profile.isFollowed() && !profile.isFollowRequested()) {
            getRubinoCore().doFollowUnfollowAction(profile, postTrackId, profileTrackId, ProfileActionEnum.Follow);
            return null;
        }
        return unfollowWithDialogIfNeeded(profile, postTrackId, profileTrackId, null);
    }

    /**
     * Unfollows the profile (or withdraws the follow request); a private profile asks first. The
     * runnable, if any, runs once the unfollow was sent.
     */
    public void unFollowClickWithDialogIfNeeded(RubinoProfileObject profile, String postTrackId, String profileTrackId, Runnable onUnfollowed) {
        if (profile == null) {
            return;
        }
        Dialog dialog = unfollowWithDialogIfNeeded(profile, postTrackId, profileTrackId, onUnfollowed);
        if (dialog != null) {
            showDialog(dialog);
        }
    }

    private Dialog unfollowWithDialogIfNeeded(RubinoProfileObject profile, String postTrackId, String profileTrackId, Runnable onUnfollowed) {
        Runnable unfollow = () -> {
            getRubinoCore().doFollowUnfollowAction(profile, postTrackId, profileTrackId, ProfileActionEnum.Unfollow);
            if (onUnfollowed != null) {
                onUnfollowed.run();
            }
        };
        if (!profile.isPrivate()) {
            unfollow.run();
            return null;
        }
        String question = LocaleController.formatString(R.string.rubinoUnfollowQuestion, profile.getUsernameLowerCase());
        SpannableString text = SpanHelper.makeWithColorAndRelativeSize(question, Theme.getColor(Theme.key_rubinoBlackColor), 1.2f);
        return createCenterDialog(true, true, null, text, LocaleController.getString(R.string.rubinoUnfollow), v -> unfollow.run(),
                Theme.getColor(Theme.key_color_red), Theme.getColor(Theme.key_rubinoBlackColor), null, null);
    }

    /** Opens the screen where the user picks a username, unless it is already on top. */
    public void showRubinoSetUsernameActivity() {
        LaunchActivity activity = ApplicationLoader.applicationActivity;
        if (activity == null || activity.getLastFragment() instanceof SetRubinoUserNameFragment) {
            return;
        }
        activity.presentFragment(new SetRubinoUserNameFragment(null));
    }

    /** Removes the current profile's avatar and tells the app about the change. */
    public void deleteProfilePhoto() {
        Set<String> updated = new HashSet<>();
        updated.add("avatar_file");
        UpdateProfileInput input = new UpdateProfileInput();
        input.setAvatar_file(null);
        input.setUpdated_parameters(updated);
        getRubinoCore().updateCurrentProfile(input, new LoadListener<RubinoProfileObject>() {
            @Override
            public void onDidLoad(RubinoProfileObject output) {
                if (output != null) {
                    getRubinoCore().onMyRubinoProfileUpdated(output, updated);
                }
            }

            @Override
            public void onError(Exception e) {
                if (ApplicationLoader.applicationActivity != null) {
                    ToastiLikeSnack.showL(ApplicationLoader.applicationActivity, LocaleController.getString(R.string.error_on_edit_details));
                }
            }
        });
    }

    /**
     * Asks, then deletes one of the user's pages; the core then switches to the default page and
     * posts rubinoProfileDeleted.
     */
    public void deleteProfilePage(String profileId, String username) {
        if (profileId == null) {
            return;
        }
        String question = LocaleController.formatString(R.string.rubinoDeletePageQuestion, username != null ? username : "");
        showRubinoCenterDialog(true, new SpannableString(question), LocaleController.getString(R.string.rubinoDeletePage), v ->
                getRubinoCore().removeProfile(profileId, new LoadListener<RemoveProfileOutput>() {
                    @Override
                    public void onDidLoad(RemoveProfileOutput result) {
                        // The core has already switched pages and told the screens.
                    }

                    @Override
                    public void onError(Exception e) {
                        if (ApplicationLoader.applicationActivity != null) {
                            ToastiLikeSnack.showL(ApplicationLoader.applicationActivity, LocaleController.getString(R.string.rubino_error));
                        }
                    }
                }));
    }
}
