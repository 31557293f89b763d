package ir.jallavan.ai.ui;

import static org.melriria.messenger.AndroidUtilities.dp;
import static org.melriria.ui.Components.LayoutHelper.MATCH_PARENT;
import static org.melriria.ui.Components.LayoutHelper.WRAP_CONTENT;
import static org.melriria.ui.Components.LayoutHelper.createFrame;
import static org.melriria.ui.Components.LayoutHelper.createLinear;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.rbmain.a.R;
import ir.jallavan.LoadListener;
import ir.jallavan.ai.model.SessionObject;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBarMenuSubItem;
import org.melriria.ui.ActionBar.ActionBarPopupWindow;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.Components.Bulletin;
import org.melriria.ui.Components.ChatScrimPopupContainerLayout;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RadialProgressView;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.SizeNotifierFrameLayout;
import org.melriria.ui.Components.ViewHelper;

public class AiActivity extends RubinoBaseFragment implements NotificationCenter.NotificationCenterDelegate {


    private AiDrawerLayout drawerLayoutContainer;
    private SizeNotifierFrameLayout frameLayoutContainer;
    private RecyclerListView chatListView;

    private BottomSheetProvider bottomSheetProvider = new BottomSheetProvider();
    private final MessageColorsProvider resourcesProvider = new MessageColorsProvider();

    private AiChatAdapter sideMenuAdapter;

    public ActionBarPopupWindow scrimPopupWindow;

    private MessageObject selectedObject;

    private boolean isStreaming;
    private AnimatorSet animatorSet;
    private int lastDeleteSessionReqId = -1;
    private int lastEditSessionReqId = -1;
    private boolean scrimPopupWindowHideDimOnDismiss = true;
    private ActionBarMenuSubItem[] scrimPopupWindowItems;
    private int scrimPopupX;
    private int scrimPopupY;
    private AiEnterView aiEnterView;


// <editor-fold defaultstate="collapsed" desc="Edit Name">
    private void editNameSession(final SessionObject session, String newName, final Runnable onDone) {
        // Only one rename request may be in flight; -1 means none is pending. Both outcomes reset
        // the id and run onDone, so onDone must not be null.
        if (session == null || lastEditSessionReqId >= 0) return;

        lastEditSessionReqId = getAiController().editName(session, newName, new LoadListener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                lastEditSessionReqId = -1;
                onDone.run();
            }

            @Override
            public void onError(Exception error) {
                lastEditSessionReqId = -1;
                onDone.run();
            }
        });
    }


    /**
     * Builds the delete confirmation sheet. If the sheet is hidden while a delete is pending, the
     * request is cancelled in the hide listener below.
     */
    private void showDeleteSessionBottomSheet(final SessionObject sessionObject) {
        if (sessionObject == null) return;

        Context context = getContext();

        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(dp(16), dp(16), dp(16), dp(8));

        //title
        TextView titleTextView = ViewHelper.createAiTextView(context, 20, Color.WHITE);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setText("حذف گفتگو");
        contentView.addView(titleTextView, createLinear(MATCH_PARENT, WRAP_CONTENT));

        //text
        TextView textView = ViewHelper.createAiTextView(context, 14, Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setText(String.format("آیا گفتگوی “%s” حذف شود؟\nدر صورت حذف دیگر قادر به بازیابی آن نخواهید بود.", sessionObject.title));
        contentView.addView(textView, createLinear(MATCH_PARENT, WRAP_CONTENT, 8, 24, 8, 0));

        //options layout
        LinearLayout optionsLayout = new LinearLayout(context);
        optionsLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentView.addView(optionsLayout, createLinear(MATCH_PARENT, WRAP_CONTENT, 0, 26, 0, 0));


        //delete
        final FrameLayout deleteLayout = new FrameLayout(context);

        deleteLayout.setBackground(Theme.createRoundRectDrawable(dp(8), Color.parseColor("#FF5E6E")));
        final TextView deleteTextView = ViewHelper.createAiTextView(context, 16, Color.parseColor("#0A0D1F"));
        deleteTextView.setGravity(Gravity.CENTER);
        deleteTextView.setText("حذف");
        deleteTextView.setPadding(0, dp(8), 0, dp(8));
        deleteLayout.addView(deleteTextView, createFrame(MATCH_PARENT, WRAP_CONTENT));

        final RadialProgressView progressView = new RadialProgressView(context);
        progressView.setAlpha(0f);
        progressView.setSize(dp(20));
        progressView.setProgressColor(Color.WHITE);
        deleteLayout.addView(progressView, createFrame(24, 24, Gravity.CENTER));

        // Tapping delete fades the label out and the spinner in over 200 ms. The delete request is
        // sent only when that animation ends.
        deleteTextView.setOnClickListener(v -> {
            // Animator.cancel() still delivers onAnimationEnd, so a repeated tap can reach
            // deleteSession twice. The in-flight guard there keeps this to one request.
            if (animatorSet != null) {
                animatorSet.cancel();
            }

            animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(deleteTextView, View.ALPHA, 0f),
                    ObjectAnimator.ofFloat(progressView, View.ALPHA, 1f)
            );
            animatorSet.setDuration(200);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    deleteSession(sessionObject, () -> {
                        dismissCurrentDialog();
                    });
                }
            });
            animatorSet.start();

        });
        optionsLayout.addView(deleteLayout, createLinear(0, WRAP_CONTENT, 1f, 0, 0, 4, 0));



        //cancel
        final TextView cancelTextView = ViewHelper.createAiTextView(context, 16, Color.parseColor("#0A0D1F"));
        cancelTextView.setBackground(Theme.createRoundRectDrawable(dp(8), Color.parseColor("#81B3FF")));
        cancelTextView.setGravity(Gravity.CENTER);
        cancelTextView.setText("انصراف");
        cancelTextView.setOnClickListener(v -> {
            dismissCurrentDialog();
        });
        cancelTextView.setPadding(0, dp(8), 0, dp(8));
        optionsLayout.addView(cancelTextView, createLinear(0, WRAP_CONTENT, 1f, 4, 0, 0, 0));



        //bottomSheet
        final BottomSheet.Builder builder = new BottomSheet.Builder(context, false, bottomSheetProvider);
        builder.setCustomView(contentView);
        builder.setDimBehind(true);
        final BottomSheet dialog = builder.create();
        // Hiding the sheet cancels a pending delete and resets the id, so a later delete is not
        // blocked by the guard.
        dialog.setOnHideListener(dialogInterface -> {
            if (lastDeleteSessionReqId >= 0) {
                getAiController().cancelRequest(lastDeleteSessionReqId);
                lastDeleteSessionReqId = -1;
            }
        });
        showDialog(dialog);
    }

    /**
     * onDone runs on success and on error. Only success goes on to check the selected session, and
     * it does so after onDone has dismissed the sheet.
     */
    private void deleteSession(SessionObject sessionObject, final Runnable onDone) {
        if (sessionObject == null || lastDeleteSessionReqId >= 0) return;

        lastDeleteSessionReqId = getAiController().deleteSession(sessionObject, new LoadListener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                lastDeleteSessionReqId = -1;

                onDone.run();
                checkCurrentSessionObjectOnDelete(sessionObject);
            }

            @Override
            public void onError(Exception error) {
                lastDeleteSessionReqId = -1;
                onDone.run();
            }
        });
    }

    /**
     * Sessions are matched by session_id. If the deleted session is the one selected in the side
     * menu, the default session is opened. An empty id, no selection or a different id leaves the
     * selection as it is.
     */
    private void checkCurrentSessionObjectOnDelete(SessionObject sessionObject) {
        if (sessionObject == null || TextUtils.isEmpty(sessionObject.session_id)) return;

        int currentSessionIndex = sideMenuAdapter.getSelectedItemPosition();
        if (currentSessionIndex < 0) return;

        SessionObject currentSessionObject = sideMenuAdapter.getItem(currentSessionIndex);
        if (currentSessionObject == null || !sessionObject.session_id.equals(currentSessionObject.session_id)) return;

        openDefaultSession();
    }
// </editor-fold>


    @Override
    protected org.melriria.ui.ActionBar.ActionBar createActionBar(Context context) {
        Theme.createAiMessageResources(context);

        org.melriria.ui.ActionBar.ActionBar actionBar = super.createActionBar(context);
        actionBar.setAddToContainer(false);
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setItemsColor(Color.WHITE, false);
        actionBar.setBackgroundColor(Color.parseColor("#0DFFFFFF"));
        actionBar.addViewWithTopMargin(createLogoActionBar(), createFrame(WRAP_CONTENT, 54, Gravity.CENTER_HORIZONTAL | Gravity.TOP));


        ImageView imageViewClose = new ImageView(getContext());
        imageViewClose.setImageResource(R.drawable.ic_ai_close_with_bg);
        actionBar.addViewWithTopMargin(imageViewClose, createFrame(54, 54, Gravity.LEFT | Gravity.TOP, 12, 0, 0, 0));
        imageViewClose.setPadding(dp(6), dp(6), dp(6), dp(6));
        // Sends item id -1 to the action bar's own click handler instead of closing the screen
        // directly.
        imageViewClose.setOnClickListener(view -> actionBar.getActionBarMenuOnItemClick().onItemClick(-1));
        imageViewClose.setContentDescription(LocaleController.getString("AccDescrGoBack", R.string.AccDescrGoBack));

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.ic_ai_other_with_bg);
        imageView.setOnClickListener(view -> {
            if (drawerLayoutContainer.isDrawerOpened()) {
                drawerLayoutContainer.closeDrawer(false);
            } else {
                drawerLayoutContainer.openDrawer(false);
            }
        });
        imageView.setPadding(dp(6), dp(6), dp(6), dp(6));
        actionBar.addViewWithTopMargin(imageView, createFrame(54, 54, Gravity.RIGHT | Gravity.TOP, 0, 0, 12, 0));
        imageView.setContentDescription(LocaleController.getString("AccDescrGoBack", R.string.AccDescrGoBack));

        return actionBar;
    }


    private View createLogoActionBar() {
        TextView logo = new TextView(getContext());
        logo.setText(LocaleController.getString("AiAssistant", R.string.AiAssistant));
        logo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        logo.setPadding(0, dp(8), 0, 0);
        logo.setTypeface(Theme.getAiTypeFaceBold());
        logo.setTextColor(Color.WHITE);
        return logo;
    }

    /**
     * Opens the context menu only for outgoing messages that are not errors and whose streamed
     * text is not in progress. Copy is always offered. Edit is offered only while no response is
     * streaming.
     */
    private void createMenu(View view, float x, float y) {
        if (!(view instanceof AiChatMessageCell)) return;

        AiChatMessageCell messageCell = (AiChatMessageCell) view;
        MessageObject message = messageCell.getMessageObject();
        if (message == null || message.streamTextStarted || message.isAiErrorMessage() || !message.isOut()) return;

        selectedObject = message;


        ArrayList<Integer> icons = new ArrayList<>();
        ArrayList<CharSequence> items = new ArrayList<>();
        ArrayList<Integer> options = new ArrayList<>();

        items.add(LocaleController.getString("Copy", R.string.Copy));
        options.add(1);
        icons.add(R.drawable.msg_copy);


        if (message.isOut() && !isStreaming) {
            items.add(LocaleController.getString("Edit", R.string.Edit));
            options.add(2);
            icons.add(R.drawable.msg_edit);
        }


        // A second long-press while a menu is open only closes that menu. The item lists built
        // above are then discarded.
        if (scrimPopupWindow != null) {
            closeMenu();
            scrimPopupWindowItems = null;
            return;
        }


        // backgroundPaddings and popupRect are the same Rect. They hold the paddings of
        // popup_fixed_alert, which are used for positioning even though the visible background is
        // replaced below.
        Rect backgroundPaddings = new Rect();
        ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(getParentActivity(), R.drawable.popup_fixed_alert, resourcesProvider);
        final Rect popupRect = backgroundPaddings;
        Drawable shadowDrawable = getParentActivity().getResources().getDrawable(R.drawable.popup_fixed_alert).mutate();
        shadowDrawable.getPadding(popupRect);
        popupLayout.setBackground(Theme.createRoundRectDrawable(dp(16), Color.parseColor("#2B3769")));
        scrimPopupWindowItems = new ActionBarMenuSubItem[items.size()];
        for (int a = 0, N = items.size(); a < N; a++) {
            ActionBarMenuSubItem cell = new ActionBarMenuSubItem(getParentActivity(), a == 0, a == N - 1, resourcesProvider);
            cell.setTextAndIcon(items.get(a), icons.get(a));
            Integer option = options.get(a);
            scrimPopupWindowItems[a] = cell;
            cell.setTextColor(Color.WHITE);
            cell.setIconColor(Color.WHITE);
            cell.getTextView().setTypeface(Theme.getAiTypeFaceRegular());
            cell.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            popupLayout.addView(cell);
            // Copies the loop index so the lambda can capture it. The options list is indexed in
            // step with the cells.
            int i = a;
            cell.setOnClickListener(v -> {
                if (selectedObject != null && i < options.size()) {
                    processSelectedOption(options.get(i));
                }
            });
        }


        ChatScrimPopupContainerLayout scrimPopupContainerLayout = new ChatScrimPopupContainerLayout(fragmentView.getContext()) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back closes the menu on the first key event only, ignoring auto-repeats. The
                // event is still passed on.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    closeMenu();
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // A touch-down that no child consumed counts as a tap outside the popup.
                boolean result = super.dispatchTouchEvent(ev);
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!result) {
                        closeMenu();
                    }
                }

                return result;
            }
        };
        scrimPopupContainerLayout.setOnTouchListener(new View.OnTouchListener() {

            private int[] pos = new int[2];

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The popup content's window rectangle is compared with the touch point. A down
                // outside it closes the menu, as does ACTION_OUTSIDE, which is delivered because
                // the window is outside-touchable.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (scrimPopupWindow != null && scrimPopupWindow.isShowing()) {
                        View contentView = scrimPopupWindow.getContentView();
                        contentView.getLocationInWindow(pos);
                        Rect rect = new Rect(pos[0], pos[1], pos[0] + contentView.getMeasuredWidth(), pos[1] + contentView.getMeasuredHeight());
                        if (!rect.contains((int) event.getX(), (int) event.getY())) {
                            closeMenu();
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                    closeMenu();
                }
                return false;
            }
        });
        scrimPopupContainerLayout.addView(popupLayout, LayoutHelper.createLinearRelatively(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT));
        scrimPopupContainerLayout.setPopupWindowLayout(popupLayout);


        scrimPopupWindow = new ActionBarPopupWindow(scrimPopupContainerLayout, LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT) {
            @Override
            public void dismiss() {
                super.dismiss();
                // Only the current popup clears the field and undims. A previous popup finishing
                // its dismiss late must not clear a newer one.
                if (scrimPopupWindow != this) {
                    return;
                }

                scrimPopupWindow = null;

                // When the flag is false, the undim is skipped for this one dismissal and the flag
                // is reset to true.
                if (scrimPopupWindowHideDimOnDismiss) {
                    dimBehindView(false);
                } else {
                    scrimPopupWindowHideDimOnDismiss = true;
                }

                if (aiEnterView != null && aiEnterView.getEditField() != null) {
                    aiEnterView.getEditField().setAllowDrawCursor(true);
                }
            }
        };
        scrimPopupWindow.setPauseNotifications(true);
        scrimPopupWindow.setDismissAnimationDuration(220);
        scrimPopupWindow.setOutsideTouchable(true);
        scrimPopupWindow.setClippingEnabled(true);
        scrimPopupWindow.setAnimationStyle(R.style.PopupContextAnimation);
        scrimPopupWindow.setFocusable(true);
        // Measures with an upper bound of 1000 dp so the measured width and height are available
        // for placement before the window is shown.
        scrimPopupContainerLayout.measure(View.MeasureSpec.makeMeasureSpec(dp(1000), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(dp(1000), View.MeasureSpec.AT_MOST));
        scrimPopupWindow.setInputMethodMode(ActionBarPopupWindow.INPUT_METHOD_NOT_NEEDED);
        scrimPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        scrimPopupWindow.getContentView().setFocusableInTouchMode(true);
        popupLayout.setFitItems(true);


        // Puts the popup's right edge about 28 dp left of the touch point, then keeps it 6 dp
        // inside the list on both sides. At density 1 with view left 0, touch x 300, width 200 and
        // left padding 0, this gives 300 - 200 - 28 = 72.
        int popupX = view.getLeft() + (int) x - scrimPopupContainerLayout.getMeasuredWidth() + backgroundPaddings.left - dp(28);
        if (popupX < dp(6)) {
            popupX = dp(6);
        } else if (popupX > chatListView.getMeasuredWidth() - dp(6) - scrimPopupContainerLayout.getMeasuredWidth()) {
            popupX = chatListView.getMeasuredWidth() - dp(6) - scrimPopupContainerLayout.getMeasuredWidth();
        }
        // On tablets the fragment can be offset within the window, so its window x is added.
        if (AndroidUtilities.isTablet()) {
            int[] location = new int[2];
            fragmentView.getLocationInWindow(location);
            popupX += location[0];
        }


        int totalHeight = frameLayoutContainer.getHeight();
        // The 48 dp is a margin added to the menu's height before the fit checks.
        int menuHeight = scrimPopupContainerLayout.getMeasuredHeight() + dp(48);
        int popupY;
        int keyboardHeight = frameLayoutContainer.measureKeyboardHeight();
        // Keyboard heights of 20 dp or less are ignored. Larger ones are added to the available
        // height.
        if (keyboardHeight > dp(20)) {
            totalHeight += keyboardHeight;
        }
        // If the menu fits, it starts at the touch y. When its height without shadow paddings
        // exceeds 240 dp, it is moved up by the excess (300 dp gives 60 dp). It is then kept at
        // least 24 dp below the list top and 8 dp above the bottom. A menu that does not fit is
        // pinned to the top: 0 in bubble mode, otherwise below the status bar.
        if (menuHeight < totalHeight) {
            popupY = (int) (chatListView.getY() + view.getTop() + y);
            if (menuHeight - popupRect.top - popupRect.bottom > dp(240)) {
                popupY += dp(240) - menuHeight;
            }
            if (popupY < chatListView.getY() + dp(24)) {
                popupY = (int) (chatListView.getY() + dp(24));
            } else if (popupY > totalHeight - menuHeight - dp(8)) {
                popupY = totalHeight - menuHeight - dp(8);
            }
        } else {
            popupY = inBubbleMode ? 0 : AndroidUtilities.statusBarHeight;
        }


        scrimPopupX = popupX;
        scrimPopupY = popupY;
        // Limits the popup to the space below its top edge.
        scrimPopupContainerLayout.setMaxHeight(totalHeight - scrimPopupY);
        final int finalPopupX = popupX;
        final int finalPopupY = popupY;
        final Runnable showScrimAction = () -> {
            // The popup may have been dismissed or already shown by the time this runs, and a
            // window can only be shown while the activity is running.
            if (scrimPopupWindow != null && fragmentView != null && !scrimPopupWindow.isShowing()) {
                if (AndroidUtilities.isActivityRunning(getParentActivity())) {
                    scrimPopupWindow.showAtLocation(frameLayoutContainer, Gravity.LEFT | Gravity.TOP, finalPopupX, finalPopupY);
                    // After 420 ms, focus and accessibility focus move to the first item, if the
                    // menu still has items by then.
                    AndroidUtilities.runOnUIThread(() -> {
                        if (scrimPopupWindowItems != null && scrimPopupWindowItems.length > 0) {
                            View view1 = scrimPopupWindowItems[0];
                            if (view1 != null) {
                                view1.requestFocus();
                                scrimPopupWindowItems[0].performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                                scrimPopupWindowItems[0].sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        }
                    }, 420);
                }
            }
        };
        showScrimAction.run();
        chatListView.stopScroll();
        // Dims everything except the pressed cell. The input cursor is hidden while the menu is
        // open and restored in dismiss().
        dimBehindView(view, true);

        if (aiEnterView != null && aiEnterView.getEditField() != null) {
            aiEnterView.getEditField().setAllowDrawCursor(false);
        }
    }


    /**
     * Option codes 1 (Copy) and 2 (Edit) match the values added in createMenu. The menu is closed
     * in every case, and Edit also clears the selection.
     */
    private void processSelectedOption(int option) {

        if (selectedObject == null || getParentActivity() == null) {
            return;
        }


        switch (option) {
            case 1:// Copy
                copyMessageText(selectedObject);
                break;
            case 2:// Edit
                startEditingMessageObject(selectedObject);
                selectedObject = null;
                break;
        }

        closeMenu(true);
    }

    private void copyMessageText(MessageObject message) {
        if (message == null) return;

        // A caption, when present, is copied instead of the message text.
        if (message.caption != null) {
            AndroidUtilities.addToClipboard(message.caption);
        } else {
            AndroidUtilities.addToClipboard(message.messageText);
        }
        showToastMessage("پیام کپی شد");
    }

    /**
     * Null or empty text is skipped without a toast.
     */
    private void copyMessageText(CharSequence messageText) {
        if (messageText == null || TextUtils.isEmpty(messageText)) return;

        AndroidUtilities.addToClipboard(messageText);
        showToastMessage("پیام کپی شد");
    }

    private void showToastMessage(String message) {
        if (TextUtils.isEmpty(message)) return;

        AiBulletinLayout messageBulletin = new AiBulletinLayout(getContext(), resourcesProvider);
        messageBulletin.textView.setText(message);
        messageBulletin.forceWideScreenWidth();
        // The bulletin stays on screen for 1500 ms.
        Bulletin.make(this, messageBulletin, 1500).show();
    }


    private void closeMenu() {
        closeMenu(true);
    }


}
