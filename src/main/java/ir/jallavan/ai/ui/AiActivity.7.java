package ir.jallavan.ai.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.AiListItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.rbmain.a.R;
import ir.jallavan.ai.ui.components.AiContextView;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBarAnimationType;
import org.melriria.ui.ActionBar.ActionBarPopupWindow;
import org.melriria.ui.ActionBar.AlertDialog;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Cells.ChatActionCell;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.Components.Bulletin;
import org.melriria.ui.Components.CubicBezierInterpolator;
import org.melriria.ui.Components.RecyclerAnimationScrollHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.SizeNotifierFrameLayout;
import org.melriria.ui.LaunchActivity;
import org.melriria.ui.PhotoViewer;

public class AiActivity extends RubinoBaseFragment implements NotificationCenter.NotificationCenterDelegate {
    private AiEnterView aiEnterView;
    private boolean paused = true;
    private boolean fragmentOpened;
    private boolean invalidateChatListViewTopPadding;
    private boolean canShowPagedownButton;


    private final ArrayList<MessageObject> messages = new ArrayList<>();
    private final MessageColorsProvider resourcesProvider = new MessageColorsProvider();
    private ChatListAdapter chatListAdapter;
    private RecyclerListView chatListView;
    private AiListItemAnimator chatListItemAnimator;
    private LinearLayoutManager chatLayoutManager;
    private ChatActivityTextSelectionHelper textSelectionHelper;
    private FrameLayout pagedownButton;

    private ValueAnimator pagedownButtonAnimation;
    private float pagedownButtonEnterProgress;
    private boolean pagedownButtonShowedByScroll;


    private AnimatorSet scrimAnimatorSet;
    public ActionBarPopupWindow scrimPopupWindow;
    private boolean scrimPopupWindowHideDimOnDismiss = true;
    private float scrimViewAlpha = 1f;
    private float scrimPaintAlpha = 0f;
    private float scrimViewProgress = 0f;
    private boolean scrimProgressDirection;

    private View scrimView;
    private ValueAnimator scrimViewAlphaAnimator;
    private SizeNotifierFrameLayout frameLayoutContainer;
    private AiContextView fragmentContextView;
    private Integer scrimViewTask;

    private Bitmap scrimBlurBitmap;
    private BitmapShader scrimBlurBitmapShader;
    private Paint scrimBlurBitmapPaint;
    private Matrix scrimBlurMatrix;


    private RecyclerAnimationScrollHelper chatScrollHelper;
    private final ChatScrollCallback chatScrollHelperCallback = new ChatScrollCallback();
    private int chatListViewPaddingTop;

    /**
     * With dismissDim false the dim behind the menu stays, and only the scrim view fades from 1 to
     * 0 over 150 ms.
     */
    private void closeMenu(boolean dismissDim) {
        scrimPopupWindowHideDimOnDismiss = dismissDim;
        if (scrimPopupWindow != null) {
            scrimPopupWindow.dismiss();
        }
        if (!dismissDim) {
            // The old animator's listeners are removed before cancel so its callbacks cannot act
            // after it is replaced.
            if (scrimViewAlphaAnimator != null) {
                scrimViewAlphaAnimator.removeAllListeners();
                scrimViewAlphaAnimator.cancel();
            }
            scrimViewAlphaAnimator = ValueAnimator.ofFloat(1f, 0f);
            scrimViewAlphaAnimator.addUpdateListener(animation -> {
                scrimViewAlpha = (float) animation.getAnimatedValue();
                if (frameLayoutContainer != null) {
                    frameLayoutContainer.invalidate();
                    chatListView.invalidate();
                }
            });
            scrimViewAlphaAnimator.setDuration(150);
            scrimViewAlphaAnimator.start();
        }
    }

    public void dimBehindView(boolean enable) {
        dimBehindView(enable ? 0.2f : 0.0f, false, true);
    }

    private void dimBehindView(View view, float alpha) {
        setScrimView(view);
        dimBehindView(alpha, false, true);
    }

    private void dimBehindView(View view, boolean enable) {
        dimBehindView(view, false, enable);
    }

    private void dimBehindView(View view, boolean alpha, boolean enable) {
        setScrimView(view);
        dimBehindView(enable ? 0.2f : 0.0f, alpha, true);

    }

    private void setScrimView(View view) {
        if (scrimView == view) {
            return;
        }
        scrimView = view;
    }

    /**
     * A positive alpha fades the dim in from 0 to alpha, and zero fades it out from the current
     * scrimPaintAlpha. scrimViewProgress is the current paint alpha over the larger of the old and
     * target alpha, so fading in to 0.2 reads 0.5 at 0.1.
     */
    private void dimBehindView(float alpha, boolean enableBackgroundBlur, boolean needAnimation) {
        final boolean enable = alpha > 0;
        frameLayoutContainer.invalidate();
        chatListView.invalidate();
        // cancel() fires onAnimationEnd, so the listeners are removed first. Otherwise a
        // superseded fade-out would recycle the blur bitmap and clear the scrim view while this
        // new dim is running.
        if (scrimAnimatorSet != null) {
            scrimAnimatorSet.removeAllListeners();
            scrimAnimatorSet.cancel();
        }
        scrimAnimatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        float scrimAlphaMax = Math.max(scrimPaintAlpha, alpha);
        ValueAnimator alphaAnimator;
        if (enable) {
            scrimViewAlpha = 1f;
            scrimViewProgress = 0f;
            if (scrimViewAlphaAnimator != null) {
                scrimViewAlphaAnimator.cancel();
            }
            scrimProgressDirection = true;
            alphaAnimator = ValueAnimator.ofFloat(0, alpha);
            animators.add(alphaAnimator);

            if (enableBackgroundBlur) {
                // The blur bitmap arrives through a callback, so the paint and shader exist only
                // once it has run. Dark themes get a milder saturation and brightness change (0.08
                // and -0.02) than light ones (0.25 and -0.07).
                AndroidUtilities.makeGlobalBlurBitmap(b -> {
                    scrimBlurBitmap = b;
                    scrimBlurBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    scrimBlurBitmapShader = new BitmapShader(scrimBlurBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    scrimBlurBitmapPaint.setShader(scrimBlurBitmapShader);
                    ColorMatrix colorMatrix = new ColorMatrix();
                    AndroidUtilities.adjustSaturationColorMatrix(colorMatrix, Theme.isCurrentThemeDark() ? 0.08f : 0.25f);
                    AndroidUtilities.adjustBrightnessColorMatrix(colorMatrix, Theme.isCurrentThemeDark() ? -0.02f : -0.07f);
                    scrimBlurBitmapPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                    scrimBlurMatrix = new Matrix();
                }, 14);
            }
        } else {
            // On fade-out, progress starts at the current share of the maximum, for example 1 when
            // leaving a full 0.2 dim, and falls to 0.
            scrimViewProgress = scrimPaintAlpha / scrimAlphaMax;
            scrimProgressDirection = false;
            alphaAnimator = ValueAnimator.ofFloat(scrimPaintAlpha, 0);
            animators.add(alphaAnimator);
        }
        alphaAnimator.addUpdateListener(animator -> {
            scrimPaintAlpha = (float) animator.getAnimatedValue();
            scrimViewProgress = scrimPaintAlpha / scrimAlphaMax;
            if (frameLayoutContainer != null) {
                frameLayoutContainer.invalidate();
            }
        });
        scrimAnimatorSet.playTogether(animators);
        scrimAnimatorSet.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        scrimAnimatorSet.setDuration(320);

        // The cell is captured now because scrimView may be cleared before the animation ends.
        final AiChatMessageCell cell = (scrimView instanceof AiChatMessageCell) ? (AiChatMessageCell) scrimView : null;
        scrimAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Cleanup happens only when a fade-out ends. The blur bitmap is recycled and the
                // scrim view and task are cleared, and nothing is released after a fade-in.
                if (!enable) {
                    if (scrimBlurBitmap != null) {
                        scrimBlurBitmapShader = null;
                        scrimBlurBitmapPaint = null;
                        scrimBlurBitmap.recycle();
                        scrimBlurBitmap = null;
                    }
                    if (cell != null) {
                        cell.invalidate();
                    }
                    setScrimView(null);
                    scrimViewTask = null;
                    frameLayoutContainer.invalidate();
                    chatListView.invalidate();
                }
            }
        });
        // A scrim view whose own alpha has already faded to zero, as closeMenu(false) does, is
        // dropped before the dim starts.
        if (scrimView != null && scrimViewAlpha <= 0) {
            setScrimView(null);
        }
        scrimAnimatorSet.start();
    }

    /**
     * Messages are kept newest first at index 0, and the list jumps to row 0 only while the
     * fragment is resumed.
     */
    private void processNewMessage(MessageObject newMessage) {
        if (chatListItemAnimator != null) {
            // This is set before the rows update so the insertion animates in from the bottom.
            chatListItemAnimator.setShouldAnimateEnterFromBottom(true);
        }
        messages.add(0, newMessage);
        chatListAdapter.updateRowsSafe();

        if (!paused) {
            moveScrollToLastMessage();
        }
    }

    private void moveScrollToLastMessage() {
        if (chatListView == null || messages.isEmpty()) {
            return;
        }
        chatLayoutManager.scrollToPositionWithOffset(0, 0);
        // Stopping the scroll after the jump keeps any ongoing fling from moving the list away
        // again.
        chatListView.stopScroll();
    }

    public void onPageDownClicked() {
        textSelectionHelper.cancelTextSelectionRunnable();
        scrollToLastMessage(true);
    }

    /**
     * Calls during a fast-scroll animation are ignored. If row 0 is already fully visible, only
     * the pagedown button is hidden. Otherwise the callback fields are filled before the scroll
     * starts, so the callback sees the target.
     */
    public void scrollToLastMessage(boolean pagedown) {
        if (chatListView.isFastScrollAnimationRunning()) {
            return;
        }

        chatScrollHelper.setScrollDirection(0);
        int firstVisibleItem = chatLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == 0) {
            canShowPagedownButton = false;
            updatePagedownButtonVisibility(true);
        } else {
            int position = 0;
            chatListAdapter.updateRowsSafe();

            chatScrollHelperCallback.scrollTo = null;
            chatScrollHelperCallback.position = position;
            chatScrollHelperCallback.offset = 0;
            chatScrollHelperCallback.bottom = !pagedown;
            chatScrollHelper.scrollToPosition(position, 0, !pagedown, true);
        }
    }

    private void setOpenAndDismissAnimation() {
        swipeDownEnabled = true;
        swipeBackEnabled = false;
        fragmentAnimationDuration = 300;
        presentAnimationType = ActionBarAnimationType.EXPAND;
        isCustomAnimation = true;
        // Only when both origin coordinates are non-zero does dismissal collapse back to the
        // origin. Any zero coordinate falls back to UTD.
        if (fragmentPresentOriginX != 0 && fragmentPresentOriginY != 0) {
            dismissAnimationType = ActionBarAnimationType.COLLAPSE;
        } else {
            dismissAnimationType = ActionBarAnimationType.UTD;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (closeStoryViewer()) {
            return false;
        }
        if (scrimPopupWindow != null) {
            closeMenu();
            return false;
        }

        if (checkRecordLocked(false)) {
            return false;
        }

        if (textSelectionHelper.isInSelectionMode()) {
            textSelectionHelper.clear();
            return false;
        }
        swipeDownEnabled = true;
        return super.onBackPressed();
    }

    /**
     * Returns true when a discard dialog was shown. Confirming finishes the fragment if
     * closeMessage is set, or otherwise cancels the recording. Continue just closes the dialog.
     */
    public boolean checkRecordLocked(boolean closeMessage) {
        if (aiEnterView != null && aiEnterView.isRecordLocked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), resourcesProvider);
            if (aiEnterView.isInVideoMode()) {
                builder.setTitle(LocaleController.getString("DiscardVideoMessageTitle", R.string.DiscardVideoMessageTitle));
                builder.setMessage(LocaleController.getString("DiscardVideoMessageDescription", R.string.DiscardVideoMessageDescription));
            } else {
                builder.setTitle(LocaleController.getString("DiscardVoiceMessageTitle", R.string.DiscardVoiceMessageTitle));
                builder.setMessage(LocaleController.getString("DiscardVoiceMessageDescription", R.string.DiscardVoiceMessageDescription));
            }
            builder.setPositiveButton(LocaleController.getString("DiscardVoiceMessageAction", R.string.DiscardVoiceMessageAction), (dialogInterface, i) -> {
                // The dialog is answered later, so aiEnterView is checked again.
                if (aiEnterView != null) {
                    if (closeMessage) {
                        finishFragment();
                    } else {
                        aiEnterView.cancelRecordingAudioVideo();
                    }
                }
            });
            builder.setNegativeButton(LocaleController.getString("Continue", R.string.Continue), null);
            showDialog(builder.create());
            return true;
        }
        return false;
    }

    @Override
    public boolean isSwipeDownEnabled() {
        return swipeDownEnabled;
    }

    @Override
    public void onResume() {
        try {
            // The floating AI layout is hidden while this screen is resumed, and any failure is
            // ignored. onPause shows it again.
            ApplicationLoader.applicationActivity.aiFloatingViewsLayout.hideAILayout();
        } catch (Exception ignored) {

        }
        PhotoViewer.getInstance().invalidateParentActivity();
        // processNewMessage auto-scrolls only while paused is false, and paused starts as true.
        paused = false;
        super.onResume();
        checkAdjustResize();
        aiEnterView.setFieldFocused(true);

        if (aiEnterView != null) {
            aiEnterView.setFieldFocused(true);
            aiEnterView.onResume();

        }


    }

    @Override
    public void onPause() {
        LaunchActivity.showAiLayout(true);
        paused = true;
        // The adjust-resize mode is reset on pause, and checkAdjustResize restores it on resume.
        AndroidUtilities.setAdjustResizeToNothing(getParentActivity(), classGuid);
        PhotoViewer.getInstance().invalidateParentActivity();
        super.onPause();
        aiEnterView.onPause();
        aiEnterView.setFieldFocused(false);
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        // swipeDownEnabled is set true before the back press reaches super and in
        // setOpenAndDismissAnimation, and it is reset to false whenever a transition ends.
        swipeDownEnabled = false;
    }

    @Override
    public void onTransitionAnimationStart(boolean isOpen, boolean backward) {
        super.onTransitionAnimationStart(isOpen, backward);
        if (isOpen && !fragmentOpened) {
            fragmentOpened = true;
        }

    }

    /**
     * This does nothing unless the invalidate flag is set, and the flag is cleared on the way out.
     * Top padding follows the bottom edge of the context view. If the paddings change, the first
     * message cell is pinned at its previous distance from the bottom.
     */
    private void updateChatListViewTopPadding() {
        if (!invalidateChatListViewTopPadding || chatListView == null) {
            return;
        }
        float previousPadding = chatListViewPaddingTop;
        chatListViewPaddingTop = getFragmentContextViewBottom();
        if (chatListView != null && chatLayoutManager != null && chatListAdapter != null) {
            int finalTop = 0;
            int find = 0;
            int paddingTop = chatListView.getPaddingTop();
            int paddingBottom = chatListView.getPaddingBottom();
            checkUi_chatListViewPaddings();
            if (chatListView.getPaddingTop() != paddingTop || chatListView.getPaddingBottom() != paddingBottom) {
                int n = chatListView.getChildCount();
                MessageObject minObject = null;
                // keep the first message-bearing child in place after the padding change
                for (int a = 0; a < n; a++) {
                    View child = chatListView.getChildAt(a);
                    if (child instanceof AiChatMessageCell) {
                        minObject = ((AiChatMessageCell) child).getMessageObject();
                    } else if (child instanceof ChatActionCell) {
                        minObject = ((ChatActionCell) child).getMessageObject();
                    } else {
                        continue;
                    }
                    // This distance is measured from the view's bottom to the list's content
                    // bottom. A height of 1000, a view bottom of 900 and a bottom padding of 50
                    // give 50.
                    finalTop = getScrollingOffsetForView(child);
                    break;
                }
                if (minObject != null) {
                    chatListAdapter.updateRowsSafe();
                    find = messages.indexOf(minObject);
                    if (find >= 0) {
                        // A message index becomes an adapter row by adding messagesStartRow, and a
                        // message no longer in the list leaves the scroll untouched.
                        chatLayoutManager.scrollToPositionWithOffset(chatListAdapter.messagesStartRow + find, finalTop);
                    }
                }
            }
            if (previousPadding != chatListViewPaddingTop) {
                int n = chatListView.getChildCount();
                for (int a = 0; a < n; a++) {
                    View child = chatListView.getChildAt(a);
                    int position = chatListView.getChildAdapterPosition(child);
                    // When the padding value changed, the last adapter item is pulled up so that
                    // its top sits at the new padding.
                    if (position == chatListAdapter.getItemCount() - 1) {
                        if (child.getTop() > chatListViewPaddingTop) {
                            chatListView.scrollBy(0, (int) (child.getTop() - chatListViewPaddingTop));
                        }
                        break;
                    }
                }
            }
        }
        invalidateChatListViewTopPadding = false;
        Bulletin.updateCurrentPosition();
        // Paddings are applied once more after the flag is cleared.
        checkUi_chatListViewPaddings();
    }

    private int getFragmentContextViewBottom() {
        View firstView = fragmentContextView;
        // Translation counts toward the bottom, so a 48px view translated by -48 gives 0.
        return (int) (firstView.getMeasuredHeight() + firstView.getTranslationY());
    }

    private int getScrollingOffsetForView(View view) {
        return chatListView.getMeasuredHeight() - view.getBottom() - chatListView.getPaddingBottom();
    }

    /**
     * A non-null tag marks the shown state, so repeated calls with the same state return early.
     * The button is hidden while text is selected or audio or video is recording.
     */
    private void updatePagedownButtonVisibility(boolean animated) {
        if (pagedownButton == null) {
            return;
        }
        boolean show = canShowPagedownButton && !textSelectionHelper.isInSelectionMode() && !aiEnterView.isRecordingAudioVideo();
        if (show) {
            pagedownButtonShowedByScroll = false;
            if (pagedownButton.getTag() != null) {
                return;
            }
            if (pagedownButtonAnimation != null) {
                // The listeners are dropped before cancel so the old end callback cannot overwrite
                // progress or visibility.
                pagedownButtonAnimation.removeAllListeners();
                pagedownButtonAnimation.cancel();
                pagedownButtonAnimation = null;
            }

            pagedownButton.setTag(1);
            if (animated) {
                pagedownButton.setVisibility(View.VISIBLE);
                // The animation starts from the current progress, so reversing it midway does not
                // jump.
                pagedownButtonAnimation = ValueAnimator.ofFloat(pagedownButtonEnterProgress, 1f);
                pagedownButtonAnimation.addUpdateListener(valueAnimator -> {
                    pagedownButtonEnterProgress = (float) valueAnimator.getAnimatedValue();
                    fragmentView.invalidate();
                });
                pagedownButtonAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pagedownButtonEnterProgress = 1f;
                        fragmentView.invalidate();
                    }
                });
                pagedownButtonAnimation.setDuration(200);
                pagedownButtonAnimation.start();
            } else {
                pagedownButtonEnterProgress = 1f;
                fragmentView.invalidate();
                pagedownButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (pagedownButton.getTag() == null) {
                return;
            }
            pagedownButton.setTag(null);

            if (pagedownButtonAnimation != null) {
                pagedownButtonAnimation.removeAllListeners();
                pagedownButtonAnimation.cancel();
                pagedownButtonAnimation = null;
            }
            if (animated) {
                // The button stays visible while it fades out and becomes INVISIBLE only when the
                // animation ends.
                pagedownButton.setVisibility(View.VISIBLE);
                pagedownButtonAnimation = ValueAnimator.ofFloat(pagedownButtonEnterProgress, 0f);
                pagedownButtonAnimation.addUpdateListener(valueAnimator -> {
                    pagedownButtonEnterProgress = (float) valueAnimator.getAnimatedValue();
                    fragmentView.invalidate();
                });
                pagedownButtonAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pagedownButtonEnterProgress = 0f;
                        pagedownButton.setVisibility(View.INVISIBLE);
                        fragmentView.invalidate();
                    }
                });
                pagedownButtonAnimation.setDuration(200);
                pagedownButtonAnimation.start();
            } else {
                pagedownButtonEnterProgress = 0f;
                pagedownButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updatePagedownButtonsPosition() {
        final float top = aiEnterView.getTranslationY() + (aiEnterView.getVisibility() == View.VISIBLE ? aiEnterView.getTranslationY() : 0);

        if (pagedownButton != null) {
            // At progress 0 the button sits dp(100) lower, and at 0.5 it sits dp(50) lower.
            pagedownButton.setTranslationY(top + AndroidUtilities.dp(100) * (1f - pagedownButtonEnterProgress));
        }
    }
}
