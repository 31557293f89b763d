/*
 * The animator runs the usual chat add animation unless enter-from-bottom is armed; then
 * animateAdd shifts each added row down and queues it, and runPendingAnimations slides the queued
 * rows back to zero after the superclass starts its own pass. The flag is cleared at the end of
 * that call, so it covers one pass only. isRunning, endAnimation and endAnimations treat queued
 * and sliding rows like the superclass's own animations, and the hooks fire only around a pass
 * that has work.
 */
package androidx.recyclerview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import java.util.ArrayList;

import ir.jallavan.ai.ui.AiActivity;

import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.RecyclerListView;

/**
 * The assistant chat's item animator. After {@link #setShouldAnimateEnterFromBottom(boolean)} the
 * rows added in the next pass slide up from the bottom of the list instead of fading in. Subclasses
 * hear when a pass starts ({@link #checkIsRunning()}, {@link #onAnimationStart()}) and when every
 * animation has ended ({@link #onAllAnimationsDone()}).
 */
public class AiListItemAnimator extends ChatListItemAnimator {

    /**
     * Read only for its measured height, the bottom edge that rows slide in from.
     */
    private final RecyclerListView listView;
    private boolean shouldAnimateEnterFromBottom;
    private final ArrayList<RecyclerView.ViewHolder> pendingEnterFromBottom = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> runningEnterFromBottom = new ArrayList<>();

    public AiListItemAnimator(AiActivity activity, RecyclerListView listView, Theme.ResourcesProvider resourcesProvider) {
        this.listView = listView;
    }

    public void setShouldAnimateEnterFromBottom(boolean value) {
        shouldAnimateEnterFromBottom = value;
    }

    /** Called before a pass of animations is started. */
    public void checkIsRunning() {
    }

    /** Called when a pass with at least one animation starts. */
    public void onAnimationStart() {
    }

    /** Called once every animation of the list has ended. */
    protected void onAllAnimationsDone() {
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        if (!shouldAnimateEnterFromBottom) {
            return super.animateAdd(holder);
        }
        endAnimation(holder);
        View view = holder.itemView;
        // For example, a list 1000 tall and a row whose top is at 700 give a start offset of 300;
        // a row whose top is already past the list's height gets 0 and does not move.
        view.setTranslationY(Math.max(0, listView.getMeasuredHeight() - view.getTop()));
        pendingEnterFromBottom.add(holder);
        // Returning true tells RecyclerView that runPendingAnimations must be called for this row.
        return true;
    }

    @Override
    public void runPendingAnimations() {
        // Checked before the superclass starts anything, and it counts the queued rows, so a pass
        // that holds only enter-from-bottom rows still fires the hooks.
        boolean hasPending = isRunning();
        if (hasPending) {
            checkIsRunning();
            onAnimationStart();
        }
        super.runPendingAnimations();
        for (RecyclerView.ViewHolder holder : pendingEnterFromBottom) {
            animateEnterFromBottom(holder);
        }
        pendingEnterFromBottom.clear();
        shouldAnimateEnterFromBottom = false;
        if (hasPending) {
            // RecyclerView's isRunning(listener) calls onAllAnimationsDone at once if nothing
            // runs, otherwise when the animator reports that every animation has finished.
            isRunning(this::onAllAnimationsDone);
        }
    }

    private void animateEnterFromBottom(RecyclerView.ViewHolder holder) {
        View view = holder.itemView;
        runningEnterFromBottom.add(holder);
        view.animate().translationY(0).setDuration(getAddDuration()).setInterpolator(DEFAULT_INTERPOLATOR).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                dispatchAddStarting(holder);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancel is followed by onAnimationEnd, so the row snaps to its place and the
                // end bookkeeping below still runs.
                view.setTranslationY(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view.animate().setListener(null);
                runningEnterFromBottom.remove(holder);
                dispatchAddFinished(holder);
                // isRunning includes the superclass's animations, so the finished signal waits for
                // every animation in the pass.
                if (!isRunning()) {
                    dispatchAnimationsFinished();
                }
            }
        }).start();
    }

    @Override
    public boolean isRunning() {
        return super.isRunning() || !pendingEnterFromBottom.isEmpty() || !runningEnterFromBottom.isEmpty();
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        // A queued row has no animator yet, so it is put in place and reported finished here.
        if (pendingEnterFromBottom.remove(holder)) {
            holder.itemView.setTranslationY(0);
            dispatchAddFinished(holder);
        }
        if (runningEnterFromBottom.contains(holder)) {
            holder.itemView.animate().cancel();
        }
        super.endAnimation(holder);
    }

    @Override
    public void endAnimations() {
        for (int a = pendingEnterFromBottom.size() - 1; a >= 0; a--) {
            RecyclerView.ViewHolder holder = pendingEnterFromBottom.remove(a);
            holder.itemView.setTranslationY(0);
            dispatchAddFinished(holder);
        }
        // Iterates over a copy, because each cancel ends the animation and removes its row from
        // the list.
        for (RecyclerView.ViewHolder holder : new ArrayList<>(runningEnterFromBottom)) {
            holder.itemView.animate().cancel();
        }
        super.endAnimations();
    }
}
