/*
 * Keeps one whole-text selection of a chat message cell and draws a Copy/Quote menu over the list
 * for it. A cell passes itself to scheduleSelection, and after the long-press timeout the helper
 * selects that message's entire text, redraws the cell and fades the menu in. The overlay, created
 * lazily by getOverlayView, reads the helper's selected cell, range, menu alpha and keyboard size
 * while drawing, and sends menu taps back to copyText or quoteText, which both end with clear.
 * Scrolling hides the menu until stopScrolling, and the callback hears only entries into and exits
 * from selection mode.
 */
package org.melriria.ui.Cells;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessageObject;
import org.melriria.ui.ActionBar.Theme;

/**
 * Text selection in chat lists. A long press on a message's text selects that text; a small menu
 * above it offers Copy (and Quote where the screen allows it). A tap anywhere else ends the
 * selection.
 */
public class AiTextSelectionHelper {

    /** Tells the screen when a selection starts or ends and when text was copied. */
    public interface Callback {
        default void onStateChanged(boolean isSelected) {
        }

        default void onTextCopied() {
        }
    }

    /** The selection helper of a chat list whose rows are {@link AiChatMessageCell}s. */
    public static class ChatListTextSelectionHelper {

        /** True when the selected text is a description rather than a message text. */
        public boolean isDescription;
        protected AiChatMessageCell selectedView;
        protected TextSelectionOverlay textSelectionOverlay;

        private RecyclerView parentView;
        private Callback callback;
        private int keyboardSize;
        /**
         * Both indices at -1 mean no selection; isInSelectionMode also needs end above start, so a
         * range of 3 to 3 counts as none.
         */
        int selectionStart = -1;
        int selectionEnd = -1;
        private AiChatMessageCell pendingCell;
        /**
         * Reset by select, so stopScrolling shows the menu only when a scroll hid it, not after
         * clear.
         */
        private boolean menuHiddenWhileScrolling;
        private ValueAnimator menuAnimator;
        /**
         * Current menu opacity from 0 to 1; each fade starts from this value, so reversing
         * mid-fade continues from where it was.
         */
        private float menuAlpha;

        /**
         * Reads and clears pendingCell before selecting, so a later cancel has nothing to act on;
         * a 12-character message is selected as 0 to 12.
         */
        private final Runnable startSelectionRunnable = () -> {
            AiChatMessageCell cell = pendingCell;
            pendingCell = null;
            // Returning here leaves any existing selection untouched.
            if (cell == null || cell.getMessageObject() == null || cell.getMessageObject().messageText == null) {
                return;
            }
            select(cell, 0, cell.getMessageObject().messageText.length());
        };

        /**
         * Made once and reused; until it exists, animateMenu jumps menuAlpha straight to its
         * target.
         */
        public TextSelectionOverlay getOverlayView(Context context) {
            if (textSelectionOverlay == null) {
                textSelectionOverlay = new TextSelectionOverlay(context, this);
            }
            return textSelectionOverlay;
        }

        public boolean isInSelectionMode() {
            return selectedView != null && selectionStart >= 0 && selectionEnd > selectionStart;
        }

        /** The keyboard's height, which the menu keeps clear of. */
        public void setKeyboardSize(int size) {
            keyboardSize = size;
        }

        public void setParentView(RecyclerView view) {
            parentView = view;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        /** Starts a selection of {@code cell}'s text unless the finger lifts or moves before a long press. */
        void scheduleSelection(AiChatMessageCell cell) {
            // Dropping the earlier delayed start means only the latest cell can be selected by the
            // timer.
            cancelTextSelectionRunnable();
            pendingCell = cell;
            AndroidUtilities.runOnUIThread(startSelectionRunnable, ViewConfiguration.getLongPressTimeout());
        }

        public void cancelTextSelectionRunnable() {
            pendingCell = null;
            AndroidUtilities.cancelRunOnUIThread(startSelectionRunnable);
        }

        private void select(AiChatMessageCell cell, int start, int end) {
            // Sampled before the fields change, so the callback fires only on the move from no
            // selection to one, not when the selection moves between cells.
            boolean wasSelected = isInSelectionMode();
            if (selectedView != null && selectedView != cell) {
                // The previous cell redraws to drop its highlight, since isSelected is now false
                // for it.
                selectedView.invalidate();
            }
            selectedView = cell;
            selectionStart = start;
            selectionEnd = end;
            // A new selection always starts with the menu shown, even if a scroll had hidden it.
            menuHiddenWhileScrolling = false;
            cell.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            cell.invalidate();
            animateMenu(true);
            if (!wasSelected && callback != null) {
                callback.onStateChanged(true);
            }
        }

        /** True when {@code cell} shows the selection. */
        boolean isSelected(AiChatMessageCell cell) {
            return isInSelectionMode() && selectedView == cell;
        }

        /** A touch down outside the selected text ends the selection. */
        public void checkSelectionCancel(MotionEvent e) {
            // Only a lift or cancel acts here, and it only drops a long press that has not fired
            // yet; an existing selection is ended by the overlay's touch handling.
            if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                cancelTextSelectionRunnable();
            }
        }

        /** While the list scrolls the menu is hidden; {@link #stopScrolling()} shows it again. */
        public void onParentScrolled() {
            // The flag makes repeated scroll events start one fade-out instead of restarting it
            // each time.
            if (isInSelectionMode() && !menuHiddenWhileScrolling) {
                menuHiddenWhileScrolling = true;
                animateMenu(false);
            }
        }

        public void stopScrolling() {
            if (isInSelectionMode() && menuHiddenWhileScrolling) {
                menuHiddenWhileScrolling = false;
                animateMenu(true);
            }
        }

        public void invalidate() {
            if (selectedView != null) {
                selectedView.invalidate();
            }
            if (textSelectionOverlay != null) {
                textSelectionOverlay.invalidate();
            }
        }

        public void clear() {
            cancelTextSelectionRunnable();
            // Read before resetting, so onStateChanged(false) is sent only when a real selection
            // ended; a second clear reports nothing.
            boolean wasSelected = isInSelectionMode();
            if (selectedView != null) {
                selectedView.invalidate();
            }
            selectedView = null;
            selectionStart = -1;
            selectionEnd = -1;
            // The overlay stops drawing at once anyway, because isInSelectionMode is now false.
            animateMenu(false);
            if (wasSelected && callback != null) {
                callback.onStateChanged(false);
            }
        }

        public void cancelAllAnimators() {
            if (menuAnimator != null) {
                menuAnimator.cancel();
                menuAnimator = null;
            }
        }

        private void animateMenu(boolean show) {
            // Only one fade runs at a time.
            cancelAllAnimators();
            if (textSelectionOverlay == null) {
                menuAlpha = show ? 1f : 0f;
                return;
            }
            // Hiding from 0.6 animates 0.6 to 0 over the full 150 ms.
            menuAnimator = ValueAnimator.ofFloat(menuAlpha, show ? 1f : 0f);
            menuAnimator.addUpdateListener(animation -> {
                menuAlpha = (float) animation.getAnimatedValue();
                textSelectionOverlay.invalidate();
            });
            menuAnimator.setDuration(150);
            menuAnimator.start();
        }

        private CharSequence getSelectedText() {
            if (!isInSelectionMode() || selectedView.getMessageObject() == null || selectedView.getMessageObject().messageText == null) {
                return null;
            }
            CharSequence text = selectedView.getMessageObject().messageText;
            // Both ends are clamped to the current text length: with a 5-character text and range
            // 0 to 8 this returns characters 0 to 5.
            return text.subSequence(Math.min(selectionStart, text.length()), Math.min(selectionEnd, text.length()));
        }

        private void copyText() {
            CharSequence text = getSelectedText();
            if (text != null) {
                AndroidUtilities.addToClipboard(text);
                if (callback != null) {
                    callback.onTextCopied();
                }
            }
            // The selection ends after copying, also when there was no text.
            clear();
        }

        private void quoteText() {
            CharSequence text = getSelectedText();
            if (text != null) {
                // The stored indices go to onQuoteClick unchanged, next to the text cut by
                // getSelectedText.
                onQuoteClick(selectedView.getMessageObject(), selectionStart, selectionEnd, text);
            }
            // Clearing comes after onQuoteClick, so the selection state is still set while a
            // subclass handles the quote.
            clear();
        }

        /** Space the screen covers above the list, which the menu stays below. */
        public int getParentTopPadding() {
            return 0;
        }

        /** Space the screen covers below the list, which the menu stays above. */
        public int getParentBottomPadding() {
            return 0;
        }

        /** Whether the menu offers Quote for the selected text. */
        protected boolean canShowQuote() {
            return false;
        }

        /** Quote was chosen for the text between {@code start} and {@code end} of {@code message}. */
        protected void onQuoteClick(MessageObject message, int start, int end, CharSequence quote) {
        }

        protected Theme.ResourcesProvider getResourcesProvider() {
            return null;
        }

        /**
         * Goes through getResourcesProvider, so a subclass that supplies a provider recolors the
         * menu.
         */
        protected int getThemedColor(int key) {
            return Theme.getColor(key, getResourcesProvider());
        }
    }

    /**
     * Lies over the chat list and draws the selection menu. While text is selected it takes the
     * touches: on the menu they run its actions, anywhere else they end the selection.
     */
    public static class TextSelectionOverlay extends View {

        /**
         * The overlay reads this helper's package-private fields and calls its private copy and
         * quote methods.
         */
        private final ChatListTextSelectionHelper helper;
        private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Recomputed on every draw; copyRect and quoteRect keep the last drawn positions for hit
         * tests in onTouchEvent.
         */
        private final RectF menuRect = new RectF();
        private final RectF copyRect = new RectF();
        private final RectF quoteRect = new RectF();
        private final int[] location = new int[2];
        private final int[] cellLocation = new int[2];
        /**
         * Set only at the end of a full draw, so touches can hit the buttons only when the menu
         * was shown.
         */
        private boolean menuVisible;
        /**
         * 0 for none, 1 for Copy, 2 for Quote, chosen on touch down.
         */
        private int pressedButton;
        /**
         * Set when a touch down outside the menu ended the selection; checkOnTap reports it until
         * that gesture ends.
         */
        private boolean tapEndedSelection;

        TextSelectionOverlay(Context context, ChatListTextSelectionHelper helper) {
            super(context);
            this.helper = helper;
            textPaint.setTextSize(AndroidUtilities.dp(14));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Reset first so every early return also turns off the button hit tests.
            menuVisible = false;
            // Nothing is drawn while fully faded or when the selected cell is no longer a child of
            // the list.
            if (!helper.isInSelectionMode() || helper.menuAlpha <= 0f || helper.selectedView.getParent() != helper.parentView) {
                return;
            }
            String copy = LocaleController.getString(R.string.Copy);
            String quote = helper.canShowQuote() ? LocaleController.getString(R.string.Quote) : null;
            int padding = AndroidUtilities.dp(14);
            float copyWidth = textPaint.measureText(copy) + padding * 2;
            // Without Quote this width is 0, so the menu is only the Copy button and quoteRect is
            // empty.
            float quoteWidth = quote != null ? textPaint.measureText(quote) + padding * 2 : 0;
            float width = copyWidth + quoteWidth;
            float height = AndroidUtilities.dp(40);

            getLocationInWindow(location);
            helper.selectedView.getLocationInWindow(cellLocation);
            // The cell's position relative to this overlay, from the difference of their window
            // positions.
            float cellX = cellLocation[0] - location[0];
            float cellY = cellLocation[1] - location[1];
            float x = cellX + (helper.selectedView.getWidth() - width) / 2f;
            // Preferred spot: centered on the cell, 8dp above the top of its text.
            float y = cellY + helper.selectedView.getTextTop() - height - AndroidUtilities.dp(8);
            float minY = helper.getParentTopPadding() + AndroidUtilities.dp(4);
            // Lowest allowed top: overlay height minus keyboard, bottom padding, menu height and a
            // 4dp margin.
            float maxY = getHeight() - helper.keyboardSize - helper.getParentBottomPadding() - height - AndroidUtilities.dp(4);
            // With no room above, the menu moves to 8dp below the text top, but not past maxY.
            if (y < minY) {
                y = Math.min(cellY + helper.selectedView.getTextTop() + AndroidUtilities.dp(8), maxY);
            }
            // When minY exceeds maxY on a short screen, minY wins because max is applied last:
            // minY 10 and maxY 5 give y of 10.
            y = Math.max(minY, Math.min(y, maxY));
            // Keeps 8dp from each side; for a menu wider than the overlay the left margin wins.
            x = Math.max(AndroidUtilities.dp(8), Math.min(x, getWidth() - width - AndroidUtilities.dp(8)));

            menuRect.set(x, y, x + width, y + height);
            copyRect.set(x, y, x + copyWidth, y + height);
            quoteRect.set(x + copyWidth, y, x + width, y + height);

            // A menuAlpha of 0.5 gives paint alpha 127.
            int alpha = (int) (255 * helper.menuAlpha);
            // Color is set before alpha because setColor replaces the alpha as well.
            backgroundPaint.setColor(helper.getThemedColor(Theme.key_dialogBackground));
            backgroundPaint.setAlpha(alpha);
            canvas.drawRoundRect(menuRect, AndroidUtilities.dp(8), AndroidUtilities.dp(8), backgroundPaint);
            textPaint.setColor(helper.getThemedColor(Theme.key_dialogTextBlack));
            textPaint.setAlpha(alpha);
            // Ascent is negative, so this puts the middle of the text's ascent-to-descent span at
            // the middle of the 40dp box.
            float baseline = y + (height - textPaint.ascent() - textPaint.descent()) / 2f;
            canvas.drawText(copy, copyRect.left + padding, baseline, textPaint);
            if (quote != null) {
                canvas.drawText(quote, quoteRect.left + padding, baseline, textPaint);
            }
            menuVisible = true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Without a selection every touch passes through to the list.
            if (!helper.isInSelectionMode()) {
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Copy is tested first; quoteRect is tested only when it has a width, that is
                    // when Quote is shown.
                    if (menuVisible && copyRect.contains(x, y)) {
                        pressedButton = 1;
                        return true;
                    } else if (menuVisible && quoteRect.width() > 0 && quoteRect.contains(x, y)) {
                        pressedButton = 2;
                        return true;
                    }
                    // A touch down outside the buttons ends the selection yet returns false, so
                    // the gesture still reaches the list and checkOnTap marks it.
                    pressedButton = 0;
                    tapEndedSelection = true;
                    helper.clear();
                    return false;
                case MotionEvent.ACTION_UP: {
                    int button = pressedButton;
                    pressedButton = 0;
                    // An action runs only if the finger lifts inside the same button it pressed;
                    // lifting elsewhere just consumes the gesture.
                    if (button == 1 && copyRect.contains(x, y)) {
                        helper.copyText();
                    } else if (button == 2 && quoteRect.contains(x, y)) {
                        helper.quoteText();
                    }
                    return button != 0;
                }
                case MotionEvent.ACTION_CANCEL: {
                    int button = pressedButton;
                    pressedButton = 0;
                    return button != 0;
                }
                default:
                    // Moves are consumed only while a button is pressed.
                    return pressedButton != 0;
            }
        }

        /**
         * True for the touches of a tap that ended a selection: the list below must not take that
         * tap as a click.
         */
        public boolean checkOnTap(MotionEvent event) {
            // Cleared only on lift or cancel, so each event of that gesture, the lift included,
            // returns true and the next gesture starts false.
            boolean result = tapEndedSelection;
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                tapEndedSelection = false;
            }
            return result;
        }
    }
}
