package org.melriria.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.rbmain.a.R;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.MessageObject;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;

/**
 * The assistant's input bar: a tools (attach) button, a multi-line text field and a send button
 * on one rounded bar, with an optional panel above it (e.g. "edit message"). The send button
 * sends the trimmed text through the delegate; while the screen streams a reply and the send
 * button is forced on, it turns into a stop button that asks the delegate to stop.
 * <p>
 * The bar has no voice or video recorder and no emoji/sticker panel: the recorder queries report
 * that nothing is recording, and the delegate's recorder and sticker callbacks are never called.
 * <p>
 * The screen that owns the bar subclasses it: {@link #checkAnimation()} runs before the screen
 * draws, and {@link #onLineCountChanged(int, int)} reports the field growing or shrinking so the
 * screen can animate its list. While that animation runs the screen moves the bar's background
 * by {@link #animatedTop} and the field's text by its offset.
 */
public abstract class AiEnterView extends LinearLayout {

    public interface ChatActivityEnterViewDelegate {
        void onMessageSend(CharSequence message, boolean notify, int scheduleDate);

        void onSwitchRecordMode(boolean video);

        void onPreAudioVideoRecord();

        void onWindowSizeChanged(int size);

        void onStickersTab(boolean opened);

        void didPressAttachButton();

        void needStartRecordVideo(int state, boolean notify, int scheduleDate, int ttl);

        void needChangeVideoPreviewState(int state, float seekProgress);

        /** The send button was pressed with this (trimmed, non-empty) text. */
        void onSendMessage(String message);

        void onTextChanged(CharSequence text, boolean bigChange, boolean fromDraft);

        void needSendTyping();

        void onAttachButtonHidden();

        void onAttachButtonShow();

        void onAudioVideoInterfaceUpdated();

        void onUpdateSlowModeButton(View button, boolean show, CharSequence time);

        void onStickersExpandedChange();

        void onTextSelectionChanged(int start, int end);

        void onTextSpansChanged(CharSequence text);

        void needStartRecordAudio(int state);

        void needShowMediaBanHint();

        /** Editing a message ended; loading is true while the edit is still being saved. */
        void onMessageEditEnd(boolean loading);

        void toggleVideoRecordingPause();

        /** Whether a reply is streaming now; decides between send and stop. */
        boolean isStreaming();

        /** The stop button was pressed. */
        void stopStreaming();

        /** The user asked for the keyboard (touched the field). */
        void onKeyboardRequested();

        /** The peers that messages may be sent as; the assistant has none. */
        default TLRPC.TL_channels_sendAsPeers getSendAsPeers() {
            return null;
        }
    }

    /**
     * The text field. Its text can be drawn shifted by an offset (for the growth animation) and
     * its cursor can be hidden while a menu covers it.
     */
    public class MessageEditText extends EditText {

        private float offsetY;

        public MessageEditText(Context context) {
            super(context);
        }

        public void setOffsetY(float offsetY) {
            this.offsetY = offsetY;
            invalidate();
        }

        public float getOffsetY() {
            return offsetY;
        }

        public void setAllowDrawCursor(boolean allow) {
            setCursorVisible(allow);
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            if (delegate != null) {
                delegate.onTextSelectionChanged(selStart, selEnd);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.translate(0, offsetY);
            super.onDraw(canvas);
            canvas.restore();
        }
    }

    /** Extra top offset of the bar's background, set by the owning screen while it animates. */
    protected int animatedTop;
    /** Set by the owning screen when the next draw should animate the field's height change. */
    protected boolean shouldAnimateEditTextWithBounds;
    protected final MessageEditText messageEditText;
    /** The recorded voice panel; this bar records nothing, so it stays null. */
    public View recordedAudioPanel;

    private final LinearLayout inputRow;
    private final BarButton sendButton;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF backgroundRect = new RectF();

    private ChatActivityEnterViewDelegate delegate;
    private MessageObject editingMessageObject;
    private boolean forceShowSendButton;
    private int lineCount;
    private View topView;
    private int topViewHeight;
    private boolean topViewShowed;
    private AnimatorSet topViewAnimator;
    private boolean showKeyboardOnResume;

    /**
     * The bar draws itself in the assistant's dark style, so the parent layout, fragment, chat
     * flag and resources provider given by the screen are not needed to build it.
     */
    public AiEnterView(Activity context, SizeNotifierFrameLayout parent, BaseFragment fragment, boolean isChat, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        setClipChildren(false);

        backgroundPaint.setColor(0xff0c112a);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(AndroidUtilities.dp(1));
        borderPaint.setColor(0x1affffff);

        inputRow = new LinearLayout(context);
        inputRow.setOrientation(HORIZONTAL);
        inputRow.setGravity(Gravity.BOTTOM);
        inputRow.setPadding(AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4), AndroidUtilities.dp(4));
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        BarButton attachButton = new BarButton(context, BarButton.ICON_ATTACH);
        attachButton.setContentDescription(context.getString(R.string.AiEnterViewTools));
        attachButton.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.didPressAttachButton();
            }
        });
        inputRow.addView(attachButton, new LayoutParams(AndroidUtilities.dp(40), AndroidUtilities.dp(40)));

        messageEditText = new MessageEditText(context);
        messageEditText.setBackground(null);
        messageEditText.setTextColor(Color.WHITE);
        messageEditText.setHintTextColor(0x80ffffff);
        messageEditText.setHint(context.getString(R.string.AiEnterViewHint));
        messageEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        messageEditText.setTypeface(Theme.getAiTypeFaceRegular());
        messageEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        messageEditText.setMaxLines(6);
        messageEditText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        messageEditText.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(10), AndroidUtilities.dp(8), AndroidUtilities.dp(10));
        messageEditText.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && delegate != null) {
                delegate.onKeyboardRequested();
            }
            return false;
        });
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (delegate != null) {
                    // Pastes and cuts of more than two characters count as big changes.
                    delegate.onTextChanged(s, Math.abs(count - before) > 2, false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text layout is already rebuilt here while the view still has its old
                // height, so the owner can record the old height before the new measure.
                int newLineCount = messageEditText.getLineCount();
                if (newLineCount != lineCount) {
                    int oldLineCount = lineCount;
                    lineCount = newLineCount;
                    if (oldLineCount != 0) {
                        onLineCountChanged(oldLineCount, newLineCount);
                    }
                }
                updateSendButton(true);
            }
        });
        inputRow.addView(messageEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        sendButton = new BarButton(context, BarButton.ICON_SEND);
        sendButton.setOnClickListener(v -> onSendButtonClick());
        inputRow.addView(sendButton, new LayoutParams(AndroidUtilities.dp(40), AndroidUtilities.dp(40)));
        updateSendButton(false);
    }

    /**
     * Runs before the owning screen draws its children.
     */
    public abstract void checkAnimation();

    /**
     * The field's text now wraps into newLineCount lines instead of oldLineCount.
     */
    protected abstract void onLineCountChanged(int oldLineCount, int newLineCount);

    public void setDelegate(ChatActivityEnterViewDelegate delegate) {
        this.delegate = delegate;
        updateSendButton(false);
    }

    public MessageEditText getEditField() {
        return messageEditText;
    }

    /**
     * Top of the bar's background (below the top panel) in the parent's coordinates.
     */
    public int getBackgroundTop() {
        return getTop() + inputRow.getTop();
    }

    public void setFieldText(CharSequence text) {
        messageEditText.setText(text);
        messageEditText.setSelection(messageEditText.length());
    }

    /**
     * Focusing only moves the focus to the field; unfocusing also closes the keyboard.
     */
    public void setFieldFocused(boolean focus) {
        if (focus) {
            if (!messageEditText.isFocused()) {
                messageEditText.requestFocus();
            }
        } else if (messageEditText.isFocused()) {
            messageEditText.clearFocus();
            hideKeyboard();
        }
    }

    /**
     * Focuses the field and opens the keyboard.
     */
    public void setFieldFocused() {
        messageEditText.requestFocus();
        showKeyboard();
    }

    /**
     * Whether the keyboard is open (the bar has no other popup).
     */
    public boolean isPopupShowing() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
    }

    /**
     * The bar has no sticker, GIF or animated emoji panel to switch, so only the last flag acts:
     * when the screen waits for the keyboard, the field is focused and the keyboard opened.
     */
    public void setAllowStickersAndGifs(boolean needAnimatedEmoji, boolean allowStickers, boolean allowGifs, boolean waitingForKeyboardOpen) {
        if (waitingForKeyboardOpen) {
            setFieldFocused();
        }
    }

    /**
     * Forced on while the screen streams a reply, the send button stays active and works as a
     * stop button for as long as the delegate reports streaming.
     */
    public void setForceShowSendButton(boolean value, boolean animated) {
        forceShowSendButton = value;
        updateSendButton(animated);
    }

    /**
     * A message being edited puts its text (or caption) into the field; null ends editing and
     * empties the field.
     */
    public void setEditingMessageObject(MessageObject messageObject, boolean caption) {
        if (editingMessageObject == messageObject) {
            return;
        }
        editingMessageObject = messageObject;
        if (messageObject != null) {
            CharSequence text = messageObject.messageText;
            if (caption && messageObject.caption != null) {
                text = messageObject.caption.toString();
            }
            setFieldText(text != null ? text.toString() : "");
        } else {
            messageEditText.setText("");
        }
    }

    /**
     * Puts a panel of the given height in dp above the bar, hidden until shown.
     */
    public void addTopView(View view, int height) {
        if (topView != null) {
            removeView(topView);
        }
        topView = view;
        topViewHeight = AndroidUtilities.dp(height);
        topView.setVisibility(GONE);
        topViewShowed = false;
        addView(topView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, topViewHeight));
    }

    public void showTopView(boolean animated, boolean openKeyboard) {
        if (topView == null || topViewShowed) {
            return;
        }
        topViewShowed = true;
        cancelTopViewAnimation();
        topView.setVisibility(VISIBLE);
        if (animated) {
            topView.setAlpha(0f);
            topView.setTranslationY(topViewHeight);
            topViewAnimator = new AnimatorSet();
            topViewAnimator.playTogether(
                    ObjectAnimator.ofFloat(topView, View.ALPHA, 1f),
                    ObjectAnimator.ofFloat(topView, View.TRANSLATION_Y, 0f));
            topViewAnimator.setDuration(200);
            topViewAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            topViewAnimator.start();
        } else {
            topView.setAlpha(1f);
            topView.setTranslationY(0);
        }
        if (openKeyboard) {
            setFieldFocused();
        }
    }

    public void hideTopView(boolean animated) {
        if (topView == null || !topViewShowed) {
            return;
        }
        topViewShowed = false;
        cancelTopViewAnimation();
        if (animated) {
            topViewAnimator = new AnimatorSet();
            topViewAnimator.playTogether(
                    ObjectAnimator.ofFloat(topView, View.ALPHA, 0f),
                    ObjectAnimator.ofFloat(topView, View.TRANSLATION_Y, topViewHeight));
            topViewAnimator.setDuration(200);
            topViewAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!topViewShowed) {
                        topView.setVisibility(GONE);
                        topView.setTranslationY(0);
                    }
                }
            });
            topViewAnimator.start();
        } else {
            topView.setVisibility(GONE);
            topView.setTranslationY(0);
        }
    }

    public boolean isTopViewVisible() {
        return topViewShowed;
    }

    private void cancelTopViewAnimation() {
        if (topViewAnimator != null) {
            topViewAnimator.removeAllListeners();
            topViewAnimator.cancel();
            topViewAnimator = null;
        }
    }

    /** There is no record button, so there is no record circle view. */
    public View getRecordCircle() {
        return null;
    }

    public boolean isRecordLocked() {
        return false;
    }

    public boolean isInVideoMode() {
        return false;
    }

    public boolean isRecordingAudioVideo() {
        return false;
    }

    /**
     * Nothing to cancel: the bar never records (see {@link #isRecordLocked()}).
     */
    public void cancelRecordingAudioVideo() {
    }

    /**
     * Reopens the keyboard if it was open when the screen paused.
     */
    public void onResume() {
        if (showKeyboardOnResume) {
            showKeyboardOnResume = false;
            setFieldFocused();
        }
    }

    public void onPause() {
        showKeyboardOnResume = isPopupShowing();
        hideKeyboard();
    }

    public void onDestroy() {
        cancelTopViewAnimation();
        hideKeyboard();
        delegate = null;
    }

    private void onSendButtonClick() {
        if (delegate == null) {
            return;
        }
        if (isStopButton()) {
            delegate.stopStreaming();
            forceShowSendButton = false;
            updateSendButton(true);
            return;
        }
        String text = messageEditText.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        boolean wasEditing = editingMessageObject != null;
        delegate.onSendMessage(text);
        // The screen refuses a send while a reply is pending; the text is kept then. An
        // accepted send starts streaming.
        if (delegate != null && delegate.isStreaming()) {
            messageEditText.setText("");
            if (wasEditing) {
                delegate.onMessageEditEnd(false);
            }
        }
        updateSendButton(true);
    }

    private boolean isStopButton() {
        return forceShowSendButton && delegate != null && delegate.isStreaming();
    }

    private void updateSendButton(boolean animated) {
        boolean stop = isStopButton();
        sendButton.setIcon(stop ? BarButton.ICON_STOP : BarButton.ICON_SEND);
        sendButton.setContentDescription(getContext().getString(stop ? R.string.AiEnterViewStop : R.string.AiEnterViewSend));
        boolean enabled = stop || messageEditText.length() > 0 && messageEditText.getText().toString().trim().length() > 0;
        sendButton.setEnabled(enabled);
        float alpha = enabled ? 1f : 0.5f;
        sendButton.animate().cancel();
        if (animated) {
            sendButton.animate().alpha(alpha).setDuration(150).start();
        } else {
            sendButton.setAlpha(alpha);
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rounded background covers the top panel (when shown) and the input row; the owner
        // shifts its top by animatedTop while the bar changes height.
        float top = inputRow.getTop();
        if (topView != null && topView.getVisibility() == VISIBLE) {
            top = Math.min(top, topView.getTop() + topView.getTranslationY());
        }
        top = Math.max(0, top + animatedTop);
        float inset = borderPaint.getStrokeWidth() / 2f;
        backgroundRect.set(inset, top + inset, getMeasuredWidth() - inset, getMeasuredHeight() - inset);
        float radius = AndroidUtilities.dp(24);
        canvas.drawRoundRect(backgroundRect, radius, radius, backgroundPaint);
        canvas.drawRoundRect(backgroundRect, radius, radius, borderPaint);
    }

    /**
     * A round bar button with a drawn icon: a plus for tools, an up arrow for send and a square
     * for stop. Send and stop sit on a filled circle in the assistant's accent colour.
     */
    private static class BarButton extends View {

        static final int ICON_ATTACH = 0;
        static final int ICON_SEND = 1;
        static final int ICON_STOP = 2;

        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private int icon;

        BarButton(Context context, int icon) {
            super(context);
            this.icon = icon;
            circlePaint.setColor(Theme.getAiGradientStartColor());
            iconPaint.setColor(Color.WHITE);
            iconPaint.setStrokeWidth(AndroidUtilities.dp(2));
            iconPaint.setStrokeCap(Paint.Cap.ROUND);
            iconPaint.setStrokeJoin(Paint.Join.ROUND);
            setClickable(true);
        }

        void setIcon(int icon) {
            if (this.icon != icon) {
                this.icon = icon;
                invalidate();
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getMeasuredWidth() / 2f;
            float cy = getMeasuredHeight() / 2f;
            float r = Math.min(cx, cy) - AndroidUtilities.dp(2);
            float s = r * 0.45f;
            if (icon == ICON_ATTACH) {
                iconPaint.setStyle(Paint.Style.STROKE);
                canvas.drawLine(cx - s, cy, cx + s, cy, iconPaint);
                canvas.drawLine(cx, cy - s, cx, cy + s, iconPaint);
                return;
            }
            canvas.drawCircle(cx, cy, r, circlePaint);
            if (icon == ICON_STOP) {
                iconPaint.setStyle(Paint.Style.FILL);
                float h = s * 0.7f;
                canvas.drawRect(cx - h, cy - h, cx + h, cy + h, iconPaint);
            } else {
                iconPaint.setStyle(Paint.Style.STROKE);
                path.reset();
                path.moveTo(cx - s * 0.8f, cy - s * 0.1f);
                path.lineTo(cx, cy - s);
                path.lineTo(cx + s * 0.8f, cy - s * 0.1f);
                canvas.drawPath(path, iconPaint);
                canvas.drawLine(cx, cy - s, cx, cy + s, iconPaint);
            }
        }
    }
}
