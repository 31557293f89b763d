package ir.jallavan.ai.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.rbmain.a.R;
import ir.jallavan.ai.model.Reference;
import ir.jallavan.ai.model.SessionObject;
import ir.jallavan.ai.ui.components.AiActionBarMenuSubItem;
import ir.jallavan.ai.ui.components.AiContextView;
import ir.jallavan.ai.ui.components.AiSelectStylePopupWindow;
import ir.jallavan.ai.ui.components.AiStylesPopupLayout;
import ir.jallavan.ai.ui.components.RefrencesBottomSheet;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.Emoji;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MediaDataController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.SharedConfig;
import org.melriria.ui.ActionBar.ActionBarPopupWindow;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.SimpleTextView;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.Components.AnimatedEmojiSpan;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RadialProgressView;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.SizeNotifierFrameLayout;
import org.melriria.ui.Components.ViewHelper;

public class AiActivity extends RubinoBaseFragment implements NotificationCenter.NotificationCenterDelegate {

    private String sessionId;

    private AiDrawerLayout drawerLayoutContainer;
    private RecyclerListView sideMenu;
    private FrameLayout sideMenuContainer;
    private SizeNotifierFrameLayout frameLayoutContainer;
    private View welcomeView;
    private FrameLayout progressView;
    private AiEnterView aiEnterView;
    private ImageView replyCloseImageView;
    private ImageView replyIconImageView;
    private SimpleTextView replyNameTextView;
    private SimpleTextView replyObjectTextView;
    private AiContextView fragmentContextView;

    private AnimatorSet animatorSet;
    private MessageObject editingMessageObject;
    private boolean waitingForSendingMessageLoad;
    private boolean animateProgressViewTo;
    private boolean isStreaming;
    /**
     * Set to 1 while the edit panel is shown and 0 once it is hidden.
     */
    private int fieldPanelShown;

    private BottomSheetProvider bottomSheetProvider = new BottomSheetProvider();

    private String selectedStyle;
    private AiSelectStylePopupWindow stylesPopupWindow;
    private AiStylesPopupLayout stylesPopupLayout;
    private ActionBarPopupWindow popupWindow;
    private ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout;
    private Rect popupRect;

    /**
     * -1 means no saved position. Pinning or unpinning sets it to 0.
     */
    private int savedScrollPosition = -1;
    /**
     * -1 means no rename request is pending.
     */
    private int lastEditSessionReqId = -1;

    private boolean fragmentOpened;

    private final MessageColorsProvider resourcesProvider = new MessageColorsProvider();

    /**
     * The default session is reported as null rather than by its stored id.
     */
    private String getCurrentSessionId() {
        return isDefaultSession() ? null : sessionId;
    }

    /**
     * Nothing happens for a null message or a fragment with no parent activity.
     */
    private void startEditingMessageObject(MessageObject messageObject) {
        if (messageObject == null || getParentActivity() == null) {
            return;
        }
        aiEnterView.setVisibility(View.VISIBLE);
        showFieldPanelForEdit(true, messageObject);
        aiEnterView.setAllowStickersAndGifs(true, false, false, true);

        updateVisibleRows();
    }

    public void showFieldPanelForEdit(boolean show, MessageObject messageObject) {
        showFieldPanel(show, messageObject, true);
    }

    /**
     * Showing requires a non-null message, and a null one leaves the panel unchanged. Hiding only
     * acts if an edit is in progress or the top view is visible.
     */
    public void showFieldPanel(boolean show, MessageObject messageObject, boolean animated) {
        if (aiEnterView == null) {
            return;
        }

        if (show) {
            if (messageObject == null) {
                return;
            }
            fieldPanelShown = 1;
            editingMessageObject = messageObject;
            aiEnterView.setEditingMessageObject(editingMessageObject, false);
            aiEnterView.setForceShowSendButton(false, false);
            replyCloseImageView.setContentDescription(LocaleController.getString("AccDescrCancelEdit", R.string.AccDescrCancelEdit));
            replyIconImageView.setImageResource(R.drawable.group_edit);
            replyIconImageView.setContentDescription(LocaleController.getString("AccDescrEditing", R.string.AccDescrEditing));
            replyNameTextView.setText(LocaleController.getString("EditMessage", R.string.EditMessage));
            if (messageObject.messageText != null || messageObject.caption != null) {
                String name;
                // When a message has both a caption and text, the caption wins.
                if (messageObject.caption != null) {
                    name = messageObject.caption.toString();
                } else {
                    name = messageObject.messageText.toString();
                }
                // The preview is cut to 150 characters before newlines are flattened and emoji are
                // replaced, which bounds the work done on long messages.
                if (name.length() > 150) {
                    name = name.substring(0, 150);
                }
                name = name.replace('\n', ' ');
                Spannable text = new SpannableStringBuilder(Emoji.replaceEmoji(name, replyObjectTextView.getPaint().getFontMetricsInt(), AndroidUtilities.dp(14), false));
                MediaDataController.addTextStyleRuns(messageObject.messageOwner.entities, (messageObject.caption != null ? messageObject.caption : messageObject.messageText).toString(), text, -1);
                if (messageObject.messageOwner != null)
                    text = MessageObject.replaceAnimatedEmoji(text, messageObject.messageOwner.entities, replyObjectTextView.getPaint().getFontMetricsInt());
                replyObjectTextView.setText(AnimatedEmojiSpan.cloneSpans(text));
            }

            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) replyNameTextView.getLayoutParams();
            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) replyObjectTextView.getLayoutParams();
            // Modified layout params are reassigned so the views request a new layout with the
            // 52dp right margin.
            layoutParams2.rightMargin = layoutParams1.rightMargin = AndroidUtilities.dp(52);
            replyNameTextView.setLayoutParams(layoutParams1);
            replyObjectTextView.setLayoutParams(layoutParams2);

            aiEnterView.showTopView(true, true);
        } else {
            fieldPanelShown = 0;
            if (editingMessageObject != null || aiEnterView.isTopViewVisible()) {
                // While streaming, the send button stays forced on after the edit panel closes.
                aiEnterView.setForceShowSendButton(isStreaming, animated);
                // The top view is kept open while a sent message is still awaited.
                if (!waitingForSendingMessageLoad) {
                    aiEnterView.hideTopView(animated);
                }

                aiEnterView.setEditingMessageObject(null, false);
                editingMessageObject = null;
            }
        }
    }

    private void showProgressView(boolean show) {
        if (progressView == null) {
            return;
        }
        // Showing progress hides the welcome view, and nothing in this method brings it back when
        // progress is hidden.
        if (show) {
            welcomeView.setVisibility(View.GONE);
        }
        // Without an opened fragment or with animations off, visibility is set directly.
        // animateProgressViewTo is still updated so that later animated calls compare against the
        // real state.
        if (!fragmentOpened || !SharedConfig.animationsEnabled()) {
            animateProgressViewTo = show;
            progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        // Repeated requests for the state already targeted are ignored, so a running fade is not
        // restarted from the beginning.
        if (show == animateProgressViewTo) {
            return;
        }
        animateProgressViewTo = show;
        if (show) {
            // The reset to transparent and 0.3 scale happens only when the view is not already
            // visible. Reversing a hide that is still running therefore grows from the current
            // alpha and scale.
            if (progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
                progressView.setAlpha(0f);
                progressView.setScaleX(0.3f);
                progressView.setScaleY(0.3f);
            }
            // The listener is cleared before cancelling because a cancelled ViewPropertyAnimator
            // still calls onAnimationEnd. Without this, a pending hide listener would set the view
            // INVISIBLE right after this show starts.
            progressView.animate().setListener(null).cancel();
            progressView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
        } else {
            progressView.animate().setListener(null).cancel();
            progressView.animate().alpha(0f).scaleX(0.3f).scaleY(0.3f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    }

    /**
     * Nothing is shown for a null session. An already open session popup is closed before the new
     * one is built.
     */
    private void showPopup(SessionObject session, View parent, View view, int gravity) {
        if (session == null) {
            return;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (popupLayout == null) {
            popupRect = new Rect();
            popupLayout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(getContext(), resourcesProvider);
            popupLayout.setAnimationEnabled(true);
            popupLayout.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Color.parseColor("#2B3769")));
            // A touch that starts outside the layout's hit rect dismisses the popup. Returning
            // false lets the event continue to its normal handlers.
            popupLayout.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        v.getHitRect(popupRect);
                        if (!popupRect.contains((int) event.getX(), (int) event.getY())) {
                            popupWindow.dismiss();
                        }
                    }
                }
                return false;
            });
            popupLayout.setDispatchKeyEventListener(keyEvent -> {
                // Only the first back-key event dismisses the popup, so a held key does not act
                // repeatedly.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0 && popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            });
            popupLayout.setFitItems(true);
        }
        // The layout is reused, but its items are rebuilt on every show so the pin label matches
        // the session's current state.
        popupLayout.removeInnerViews();

        // edit name
        AiActionBarMenuSubItem editNameSubItem = new AiActionBarMenuSubItem(getContext());
        editNameSubItem.setTextAndIcon("ویرایش نام", R.drawable.ic_ai_edit);
        editNameSubItem.setTextColor(Color.WHITE);
        editNameSubItem.setIconColor(Color.WHITE);
        popupLayout.addView(editNameSubItem, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editNameSubItem.setOnClickListener(v->{
            showEditNameBottomSheet(session);
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        });

        // pin
        AiActionBarMenuSubItem togglePinSubItem = new AiActionBarMenuSubItem(getContext());
        if (session.is_pinned) {
            togglePinSubItem.setTextAndIcon("خارج از سنجاق", R.drawable.ic_ai_unpin);
        } else {
            togglePinSubItem.setTextAndIcon("سنجاق کردن", R.drawable.ic_ai_pin);
        }
        togglePinSubItem.setTextColor(Color.WHITE);
        togglePinSubItem.setIconColor(Color.WHITE);
        popupLayout.addView(togglePinSubItem, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        togglePinSubItem.setOnClickListener(v->{
            savedScrollPosition = 0;
            // A true result is treated as a refusal of the pin change and is reported with a
            // toast. The popup is dismissed in either case.
            final boolean err = getAiController().setPinActionOnSession(session.session_id, !session.is_pinned);
            if (err) {
                showToastMessage("نمی توانید بیشتر از ۱۰ چت را پین کنید.");
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        });

        // delete
        AiActionBarMenuSubItem deleteSubItem = new AiActionBarMenuSubItem(getContext());
        deleteSubItem.setTextAndIcon("حذف", R.drawable.ic_ai_delete);
        deleteSubItem.setTextColor(Color.parseColor("#FF5E6E"));
        deleteSubItem.setIconColor(Color.parseColor("#FF5E6E"));
        deleteSubItem.setOnClickListener(v->{
            showDeleteSessionBottomSheet(session);
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        });
        popupLayout.addView(deleteSubItem, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The window is created once and then reused. Dismissing it empties the layout, and the
        // next show repopulates it.
        if (popupWindow == null) {
            popupWindow = new ActionBarPopupWindow(popupLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationEnabled(true);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setClippingEnabled(true);
            popupWindow.setInputMethodMode(ActionBarPopupWindow.INPUT_METHOD_NOT_NEEDED);
            popupWindow.setSoftInputMode(0);
            popupWindow.getContentView().setFocusableInTouchMode(true);
            popupWindow.setOnDismissListener(
                () -> popupLayout.removeInnerViews()
            );
        }
        // The popup is measured before showing so its height is known for placement. Width is
        // capped at 300dp and height at 1000dp.
        popupLayout.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(300), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(1000), View.MeasureSpec.AT_MOST));
        popupWindow.setFocusable(true);
        // The item's left edge is relative to the side menu, so the container's x offset is added.
        int popupX = (int) (view.getLeft() + sideMenuContainer.getX());
        int popupY = 0;
        int finalHeight = drawerLayoutContainer.getHeight();
        // The measured popup height gets 48dp of margin added before it is compared with the
        // available height.
        int totalHeight = popupLayout.getMeasuredHeight() + AndroidUtilities.dp(48);
        int keyboardHeight = drawerLayoutContainer.measureKeyboardHeight();
        // Keyboard heights of 20dp or less count as no keyboard. A larger height is added to the
        // available height.
        if (keyboardHeight > AndroidUtilities.dp(20)) {
            finalHeight += keyboardHeight;
        }
        if (totalHeight < finalHeight) {
            // keep the popup next to the item, clamped between the menu top and the screen bottom
            popupY = (int) (sideMenu.getY() + view.getTop());
            // Clamp example at density 1: if sideMenu.getY() is 100, view.getTop() is 1800,
            // finalHeight is 2000 and totalHeight is 300, the lower bound is 2000 - 300 - 8 =
            // 1692, so popupY becomes 1692.
            if (popupY < sideMenu.getY() + AndroidUtilities.dp(12)) {
                popupY = (int) (sideMenu.getY() + AndroidUtilities.dp(12));
            } else if (popupY > (finalHeight - totalHeight - AndroidUtilities.dp(8))) {
                popupY = finalHeight - totalHeight - AndroidUtilities.dp(8);
            }
        } else {
            // A popup too tall for the available height is placed at the top, below the status
            // bar, except in bubble mode where it stays at 0.
            if (!inBubbleMode) popupY = AndroidUtilities.statusBarHeight;
        }

        popupWindow.showAtLocation(parent, gravity, popupX, popupY);
        ActionBarPopupWindow.startAnimation(popupLayout);
    }

    private void showStylesMenu(View attachTo) {
        // Either popup is dismissed first, so at most one popup is on screen.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (stylesPopupWindow != null && stylesPopupWindow.isShowing()) {
            stylesPopupWindow.dismiss();
        }
        if (stylesPopupLayout == null) {
            // Both popup layouts' touch listeners read this field at touch time. Only one of the
            // two popups is open at a time, so one Rect serves both.
            popupRect = new Rect();
            stylesPopupLayout = new AiStylesPopupLayout(getContext());
            stylesPopupLayout.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (stylesPopupWindow != null && stylesPopupWindow.isShowing()) {
                        v.getHitRect(popupRect);
                        if (!popupRect.contains((int) event.getX(), (int) event.getY())) {
                            stylesPopupWindow.dismiss();
                        }
                    }
                }
                return false;
            });
            stylesPopupLayout.setDelegate(styleTitle -> {
                // An empty style title is ignored, and the popup stays open.
                if (TextUtils.isEmpty(styleTitle)) {
                    return;
                }
                fragmentContextView.setSelectedStyleTitle(styleTitle);
                selectedStyle = styleTitle;
                if (stylesPopupWindow != null) {
                    stylesPopupWindow.dismiss();
                }
            });
        }
        if (stylesPopupWindow == null) {
            stylesPopupWindow = new AiSelectStylePopupWindow(stylesPopupLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            stylesPopupWindow.setAnimationStyle(R.style.PopupAnimation);
            stylesPopupWindow.setOutsideTouchable(true);
            stylesPopupWindow.setClippingEnabled(true);
            stylesPopupWindow.setInputMethodMode(ActionBarPopupWindow.INPUT_METHOD_NOT_NEEDED);
            stylesPopupWindow.setSoftInputMode(0);
            stylesPopupWindow.getContentView().setFocusableInTouchMode(true);
            stylesPopupWindow.setOnDismissListener(
                    () -> dimBehindView(attachTo, false)
            );
        }
        stylesPopupLayout.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(1000), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(1000), View.MeasureSpec.AT_MOST));
        stylesPopupWindow.setFocusable(true);
        int popupX = attachTo.getLeft();
        // The styles popup opens 4dp below the context view, aligned with the anchor's left edge.
        int popupY = fragmentContextView.getBottom() + AndroidUtilities.dp(4);

        stylesPopupWindow.showAtLocation(frameLayoutContainer, Gravity.TOP | Gravity.LEFT, popupX, popupY);
        // The anchor is dimmed after the popup is shown. The window's dismiss listener removes the
        // dim.
        dimBehindView(attachTo, 0.5F);
    }

    private void showReferencesBottomSheet(ArrayList<Reference> mydata) {
        showDialog(new RefrencesBottomSheet(this, currentAccount, mydata));
    }

    private void showEditNameBottomSheet(SessionObject session) {
        if (session == null) {
            return;
        }
        final Context context = getContext();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(
                AndroidUtilities.dp(16), AndroidUtilities.dp(16),
                AndroidUtilities.dp(16), AndroidUtilities.dp(8)
        );

        final EditTextBoldCursor editText = new EditTextBoldCursor(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        editText.setTextColor(Color.WHITE);
        editText.setBackgroundDrawable(Theme.createRoundRectDrawableWithBorder(AndroidUtilities.dp(8), 0, Color.parseColor("#4DFFFFFF"), AndroidUtilities.dp(1)));
        editText.setTypeface(Theme.getAiTypeFaceRegular());
        editText.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        editText.setCursorColor(Color.WHITE);
        editText.setCursorSize(AndroidUtilities.dp(20));
        editText.setCursorWidth(1.5f);
        editText.setText(session.title);
        editText.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(16), AndroidUtilities.dp(10));
        // Posting defers showing the keyboard and setting the cursor until the field is attached.
        editText.post(() -> {
            AndroidUtilities.showKeyboard(editText);
            if (editText.getText() != null && !TextUtils.isEmpty(editText.getText())) {
                editText.setSelection(editText.getText().length() - 1);
            }
        });
        layout.addView(editText, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout btnTextViewContainer = new FrameLayout(context);

        RadialProgressView progressView = new RadialProgressView(context);
        progressView.setAlpha(0);
        progressView.setSize(AndroidUtilities.dp(20));
        progressView.setProgressColor(Color.WHITE);
        btnTextViewContainer.addView(progressView, LayoutHelper.createFrame(24, 24, Gravity.CENTER));

        TextView btnTextView = ViewHelper.createAiTextView(context, 16, Color.parseColor("#0A0D1F"));
        btnTextView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Color.parseColor("#81B3FF")));
        btnTextView.setGravity(Gravity.CENTER);
        btnTextView.setText("تایید");
        btnTextView.setOnClickListener(v->{dismissCurrentDialog();});
        btnTextView.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        btnTextView.setOnClickListener(v->{
            // An empty or unchanged name closes the sheet without sending a request.
            if (editText.getText() == null || TextUtils.isEmpty(editText.getText()) || editText.getText().toString().equals(session.title)) {
                dismissCurrentDialog();
                return;
            }
            if (animatorSet != null) {
                animatorSet.cancel();
            }
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(btnTextView, View.ALPHA, 0),
                    ObjectAnimator.ofFloat(progressView, View.ALPHA, 1)
            );
            animatorSet.setDuration(200);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The rename request starts only after the button has faded into the progress
                    // indicator, and the sheet is dismissed from the request's callback.
                    editNameSession(session, editText.getText().toString(), ()->{
                       dismissCurrentDialog();
                    });
                }
            });
            animatorSet.start();
        });
        btnTextViewContainer.addView(btnTextView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(btnTextViewContainer, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 16f, 0f, 0f));

        BottomSheet.Builder builder = new BottomSheet.Builder(context, true, bottomSheetProvider);
        builder.setCustomView(layout);
        builder.setDimBehind(true);
        BottomSheet dialog = builder.create();

        // Hiding the sheet cancels a rename request still in flight and resets the id to -1.
        dialog.setOnHideListener(dialog1 -> {
            if (lastEditSessionReqId >= 0) {
                getAiController().cancelRequest(lastEditSessionReqId);
                lastEditSessionReqId = -1;
            }
        });

        showDialog(dialog);
    }
}
