package org.melriria.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports taps and long presses on its rows to listeners, with the adapter
 * position of the row. Taps reach the listener whatever the adapter's isEnabled says for the row.
 * It can also show an empty view while the adapter has no items.
 */
public class RecyclerListView extends RecyclerView {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemClickListenerExtended {
        void onItemClick(View view, int position, float x, float y);
    }

    public interface OnItemLongClickListenerExtended {
        boolean onItemClick(View view, int position, float x, float y);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adapters of this list say per row whether it is selectable. The list itself delivers taps to
     * every row; the answer is left to the adapter's own use.
     */
    public abstract static class SelectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public abstract boolean isEnabled(RecyclerView.ViewHolder holder);
    }

    private OnItemClickListener onItemClickListener;
    private OnItemClickListenerExtended onItemClickListenerExtended;
    private OnItemLongClickListenerExtended onItemLongClickListener;

    private View currentChildView;
    private int currentChildPosition = NO_POSITION;
    private boolean instantClick;
    private boolean disableHighlightState;

    private View emptyView;
    private boolean animateEmptyView;
    private int emptyViewAnimationType;

    private int glowColor;
    private boolean glowColorSet;
    private int topGlowOffset;

    private final GestureDetector gestureDetector;

    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public RecyclerListView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                currentChildView = findChildViewUnder(e.getX(), e.getY());
                currentChildPosition = currentChildView != null ? getChildAdapterPosition(currentChildView) : NO_POSITION;
                if (currentChildView != null && !disableHighlightState) {
                    currentChildView.setPressed(true);
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                final View view = currentChildView;
                final int position = currentChildPosition;
                final float x = e.getX() - (view != null ? view.getX() : 0);
                final float y = e.getY() - (view != null ? view.getY() : 0);
                clearPressed();
                if (view == null || position == NO_POSITION) {
                    return false;
                }
                if (instantClick) {
                    performItemClick(view, position, x, y);
                } else {
                    // The click runs once this touch is fully handled, as the next main-thread task.
                    post(() -> performItemClick(view, position, x, y));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View view = currentChildView;
                int position = currentChildPosition;
                if (view == null || position == NO_POSITION || onItemLongClickListener == null) {
                    clearPressed();
                    return;
                }
                float x = e.getX() - view.getX();
                float y = e.getY() - view.getY();
                if (onItemLongClickListener.onItemClick(view, position, x, y)) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
                clearPressed();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                clearPressed();
                return false;
            }
        });
        // Every tap is reported on its own, quick second taps included, and holding a row only
        // counts as a long press once a long-press listener is set.
        gestureDetector.setOnDoubleTapListener(null);
        gestureDetector.setIsLongpressEnabled(false);
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                gestureDetector.onTouchEvent(e);
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    clearPressed();
                }
                return false;
            }
        });
    }

    private void clearPressed() {
        if (currentChildView != null) {
            currentChildView.setPressed(false);
        }
    }

    private void performItemClick(View view, int position, float x, float y) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(view, position);
        } else if (onItemClickListenerExtended != null) {
            onItemClickListenerExtended.onItemClick(view, position, x, y);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListenerExtended listener) {
        onItemClickListenerExtended = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListenerExtended listener) {
        onItemLongClickListener = listener;
        gestureDetector.setIsLongpressEnabled(listener != null);
    }

    /**
     * With instant click on, a tap is reported while the lifting touch event is handled;
     * otherwise it is posted to run right after it.
     */
    public void setInstantClick(boolean value) {
        instantClick = value;
    }

    /**
     * When set, touched rows are not put into the pressed state.
     */
    public void setDisableHighlightState(boolean value) {
        disableHighlightState = value;
    }

    public void setAccessibilityEnabled(boolean value) {
        setImportantForAccessibility(value ? IMPORTANT_FOR_ACCESSIBILITY_AUTO : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * True while a smooth scroll started on this list is still moving.
     */
    public boolean isFastScrollAnimationRunning() {
        LayoutManager layoutManager = getLayoutManager();
        return layoutManager != null && layoutManager.isSmoothScrolling();
    }

    // ---- empty view ----

    /**
     * The empty view is shown while the adapter has no items and hidden otherwise. Null removes
     * the link; the old empty view keeps its last visibility.
     */
    public void setEmptyView(View view) {
        if (emptyView == view) {
            return;
        }
        emptyView = view;
        checkIfEmpty();
    }

    /**
     * Type 0 fades the empty view; type 1 also scales it from 90% while fading.
     */
    public void setAnimateEmptyView(boolean animate, int type) {
        animateEmptyView = animate;
        emptyViewAnimationType = type;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        checkIfEmpty();
    }

    private void checkIfEmpty() {
        if (emptyView == null) {
            return;
        }
        Adapter adapter = getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        boolean shown = emptyView.getVisibility() == VISIBLE;
        if (empty == shown && emptyView.getAlpha() == (empty ? 1f : 0f)) {
            return;
        }
        View view = emptyView;
        view.animate().cancel();
        if (!animateEmptyView || !isAttachedToWindow()) {
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setVisibility(empty ? VISIBLE : GONE);
            return;
        }
        float scale = emptyViewAnimationType == 1 ? 0.9f : 1f;
        if (empty) {
            if (!shown) {
                view.setAlpha(0f);
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
            view.setVisibility(VISIBLE);
            view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
        } else {
            view.animate().alpha(0f).scaleX(scale).scaleY(scale).setDuration(150).withEndAction(() -> {
                view.setVisibility(GONE);
                view.setScaleX(1f);
                view.setScaleY(1f);
            }).start();
        }
    }

    // ---- over-scroll glow ----

    public void setGlowColor(int color) {
        glowColor = color;
        glowColorSet = true;
        updateEdgeEffects();
    }

    /**
     * Moves the glow shown when over-scrolling past the top down by the given pixels, for lists
     * whose first row starts below a header.
     */
    public void setTopGlowOffset(int offset) {
        topGlowOffset = offset;
        updateEdgeEffects();
    }

    private void updateEdgeEffects() {
        setEdgeEffectFactory(new EdgeEffectFactory() {
            @NonNull
            @Override
            protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
                EdgeEffect effect = new EdgeEffect(view.getContext()) {
                    @Override
                    public boolean draw(Canvas canvas) {
                        if (direction != DIRECTION_TOP || topGlowOffset == 0) {
                            return super.draw(canvas);
                        }
                        canvas.save();
                        canvas.translate(0, topGlowOffset);
                        boolean result = super.draw(canvas);
                        canvas.restore();
                        return result;
                    }
                };
                if (glowColorSet) {
                    effect.setColor(glowColor);
                }
                return effect;
            }
        });
    }
}
