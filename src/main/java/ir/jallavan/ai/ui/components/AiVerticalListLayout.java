package ir.jallavan.ai.ui.components;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import java.util.ArrayList;

import org.melriria.messenger.MessageObject;
import org.melriria.ui.Cells.AiChatMessageCell;

/**
 * Content of an AI message drawn as a vertical list of rows. Subclasses fill {@link #items},
 * {@link #backgroundWidth} and totalHeight in setMessageObject, draw the rows inside the padding
 * and record each row's {@link RowItemView#bounds} while drawing. A tap on a row calls
 * {@link #didPressItem}.
 */
public abstract class AiVerticalListLayout extends AiCellLayout {

    /**
     * One row of the list, drawn by its list into the cell.
     */
    public abstract static class RowItemView {

        protected final AiChatMessageCell cell;

        /**
         * The row's area in the list's coordinates (inside the padding), set while drawing.
         */
        public final Rect bounds = new Rect();

        protected boolean pressed;

        public RowItemView(AiChatMessageCell cell) {
            this.cell = cell;
        }

        protected abstract void attach();

        protected abstract void detach();

        protected abstract void draw(Canvas canvas);

        protected abstract int height();

        protected void setPressed(boolean pressed) {
            this.pressed = pressed;
            cell.invalidate();
        }
    }

    protected MessageObject messageObject;

    protected final ArrayList<RowItemView> items = new ArrayList<>();

    /**
     * Width of the rows: the layout's width less the padding on both sides.
     */
    protected int backgroundWidth;

    private RowItemView pressedItem;

    public AiVerticalListLayout(AiChatMessageCell cell) {
        super(cell);
    }

    /**
     * Called when a row is tapped. Subclasses act on the row after calling super.
     */
    protected void didPressItem(RowItemView item) {
        cell.playSoundEffect(SoundEffectConstants.CLICK);
    }

    @Override
    public void onAttachedToWindow() {
        for (RowItemView item : items) {
            item.attach();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        for (RowItemView item : items) {
            item.detach();
        }
        setPressedItem(null);
    }

    @Override
    public int getTotalWidth() {
        return backgroundWidth + padding * 2;
    }

    /**
     * A press starts on DOWN inside a row and is kept while the finger stays in it. UP inside the
     * pressed row taps it.
     */
    @Override
    public boolean checkTouchEvent(MotionEvent event) {
        int x = (int) event.getX() - padding;
        int y = (int) event.getY() - padding;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            for (RowItemView item : items) {
                if (item.bounds.contains(x, y)) {
                    setPressedItem(item);
                    return true;
                }
            }
            return false;
        }
        if (pressedItem == null) {
            return false;
        }
        RowItemView item = pressedItem;
        if (action == MotionEvent.ACTION_UP) {
            setPressedItem(null);
            if (item.bounds.contains(x, y)) {
                didPressItem(item);
            }
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_MOVE && !item.bounds.contains(x, y)) {
            setPressedItem(null);
        }
        return true;
    }

    private void setPressedItem(RowItemView item) {
        if (pressedItem == item) {
            return;
        }
        if (pressedItem != null) {
            pressedItem.setPressed(false);
        }
        pressedItem = item;
        if (item != null) {
            item.setPressed(true);
        }
    }
}
