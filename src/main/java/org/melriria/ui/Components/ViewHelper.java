/*
 * Static helpers that build themed text and edit views and run short property animations on views.
 * The text factories set color, size and a typeface picked by a bold flag, and the variants
 * without a color look up a theme color and delegate. The animation helpers collect
 * ObjectAnimators into an AnimatorSet and use its listener to change visibility or swap a drawable
 * partway through. Nothing is shared between calls, since each call builds its own animators.
 */
package org.melriria.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;

public final class ViewHelper {

    /**
     * Each dp argument is converted to pixels through AndroidUtilities.dp before View.setPadding,
     * whose order is left, top, right, bottom, so the first argument always becomes left padding
     * whatever the layout direction.
     */
    public static void setPadding(View view, float start, float top, float end, float bottom) {
        view.setPadding(
                AndroidUtilities.dp(start),
                AndroidUtilities.dp(top),
                AndroidUtilities.dp(end),
                AndroidUtilities.dp(bottom));
    }

    /**
     * Swaps start and end when LocaleController.isRTL is set, so start lands on the right in
     * right-to-left locales; for example start 16, end 4 under RTL gives left 4 and right 16 dp.
     * The flag is read at call time only, so padding set earlier keeps its sides after a locale
     * change.
     */
    public static void setPaddingRelative(View view, float start, float top, float end, float bottom) {
        setPadding(view, LocaleController.isRTL ? end : start, top, LocaleController.isRTL ? start : end, bottom);
    }

    public static TextView createTextViewBlack(Context context, int textSize, boolean bold) {
        return createTextView(context, textSize, Theme.getColor(Theme.key_dialogTextBlack), bold);
    }

    /**
     * textSize goes to TextView.setTextSize, which treats it as scaled sp rather than dp; no
     * gravity is set here, so alignment follows the view's default.
     */
    public static TextView createTextView(Context context, int textSize, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        view.setTextSize(textSize);
        if (bold)
            view.setTypeface(Theme.getHomePageTypeFaceBold());
        else
            view.setTypeface(Theme.getHomePageTypeFaceRegular());
        return view;
    }
    public static TextView createTextViewBlackRubino(Context context, int textSize, boolean bold) {
        return createTextViewRubino(context, textSize, Theme.getColor(Theme.key_dialogTextBlack), bold);
    }
    public static TextView createTextViewGrayRubino(Context context, int textSize, boolean bold) {
        return createTextViewRubino(context, textSize, Theme.getColor(Theme.key_dialogTextGray3), bold);
    }
    /**
     * Same as createTextView but with Rubino typefaces and Gravity.RIGHT, which is absolute and
     * keeps text on the right even in left-to-right locales.
     */
    public static TextView createTextViewRubino(Context context, int textSize, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        view.setTextSize(textSize);
        view.setGravity(Gravity.RIGHT);
        if (bold)
            view.setTypeface(Theme.getRubinoTypeFaceBold());
        else
            view.setTypeface(Theme.getRubinoTypeFaceRegular());
        return view;
    }
    /**
     * The same color is used for typed text and hint, so the hint only stands apart through its
     * content; unlike createTextViewRubino, no gravity is set.
     */
    public static EditText createEditTextRubino(Context context, int textSize, int color, boolean bold) {
        EditText editText = new EditText(context);
        editText.setTextColor(color);
        editText.setHintTextColor(color);
        editText.setTextSize(textSize);
        if (bold)
            editText.setTypeface(Theme.getRubinoTypeFaceBold());
        else
            editText.setTypeface(Theme.getRubinoTypeFaceRegular());
        return editText;
    }
    /**
     * Typefaces come from asset font paths through AndroidUtilities.getTypeface on every call
     * instead of from Theme getters.
     */
    public static TextView createShopTextView(Context context, int textSize, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        view.setTextSize(textSize);
        if (bold)
            view.setTypeface(AndroidUtilities.getTypeface("fonts/iranyekanwebbold.ttf"));
        else
            view.setTypeface(AndroidUtilities.getTypeface("fonts/iranyekanwebregular.ttf"));
        return view;
    }
    /**
     * There is no bold flag; the regular AI typeface is always used.
     */
    public static TextView createAiTextView(Context context, int textSize, int color) {
        TextView view = new TextView(context);
        view.setTextColor(color);
        view.setTextSize(textSize);
        view.setTypeface(Theme.getAiTypeFaceRegular());
        return view;
    }
    /**
     * Plays a two-phase swap: the first half shows replaceDrawable while growing to 1.2 scale and
     * fading to 0.5 alpha, then its end callback sets my_drawable and plays the reverse half back
     * to scale 1 and alpha 1. Each half lasts duration / 2 with integer division, so 301 ms gives
     * two 150 ms halves.
     */
    public static void startChangeAnimation(ImageView view, int replaceDrawable, int my_drawable, long duration) {
        final ArrayList<Animator> animatorList = new ArrayList<>();
        final ArrayList<Animator> animatorListBack = new ArrayList<>();
        // replaceDrawable is set before the first half starts, so it is the image seen during the
        // grow and fade.
        view.setImageResource(replaceDrawable);
        AnimatorSet codeAnimation = new AnimatorSet();
        codeAnimation.setDuration(duration / 2);
        animatorList.add(ObjectAnimator.ofFloat(view, "scaleX", 1.f, 1.2f));
        animatorList.add(ObjectAnimator.ofFloat(view, "scaleY", 1.f, 1.2f));
        animatorList.add(ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.5f));
        animatorListBack.add(ObjectAnimator.ofFloat(view, "scaleX", 1.2f, 1.f));
        animatorListBack.add(ObjectAnimator.ofFloat(view, "scaleY", 1.2f, 1.f));
        animatorListBack.add(ObjectAnimator.ofFloat(view, "alpha", 0.5f, 1.f));
        codeAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listeners are cleared once the first half ends, so this end callback
                // fires only once.
                codeAnimation.removeAllListeners();
                // Alpha is pinned at 0.5 so the return fade starts from the value the first half
                // ended on. AnimatorSet also calls onAnimationEnd after a cancel, so cancelling
                // the first half still swaps in my_drawable and plays the return.
                view.setAlpha(0.5f);
                view.setImageResource(my_drawable);
                // A fresh set with no listener runs the return half, so nothing happens once it
                // finishes.
                AnimatorSet backAnimation = new AnimatorSet();
                backAnimation.setDuration(duration / 2);
                backAnimation.playTogether(animatorListBack);
                backAnimation.start();
            }
        });
        codeAnimation.playTogether(animatorList);
        codeAnimation.start();
    }

    /**
     * Delegates with a Y offset of 0, which skips the vertical slide.
     */
    public static void hideAndShowAnimation(View view, boolean hideForShow, long duration, int pxTranslationXValue) {
        hideAndShowAnimation(view, hideForShow, duration, pxTranslationXValue, 0);
    }

    /**
     * Fades alpha between 0 and 1 and, for each positive pixel offset, slides between that offset
     * and 0: a show moves from offset to 0, a hide from 0 to offset. Zero or negative offsets add
     * no translation, so x 40 and y 0 animate only alpha and translationX.
     */
    public static void hideAndShowAnimation(View view, boolean hideForShow, long duration, int pxTranslationXValue, int pxTranslationYValue) {
        ArrayList<Animator> arrayList = new ArrayList<>();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        arrayList.add(ObjectAnimator.ofFloat(view, "alpha", hideForShow ? 0f : 1f, hideForShow ? 1f : 0f));
        if (pxTranslationXValue > 0) {
            arrayList.add(ObjectAnimator.ofFloat(view, "translationX", hideForShow ? pxTranslationXValue : 0, hideForShow ? 0f : pxTranslationXValue));
        }
        if (pxTranslationYValue > 0) {
            arrayList.add(ObjectAnimator.ofFloat(view, "translationY", hideForShow ? pxTranslationYValue : 0, hideForShow ? 0 : pxTranslationYValue));
        }
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The view is made VISIBLE at start in both directions, so a GONE view can be seen
                // fading in and a hide always starts from visible.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only a hide leaves the view GONE, and its translation stays at the offset; a
                // show ends visible at full alpha.
                if (!hideForShow) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.playTogether(arrayList);
        animatorSet.start();
    }

    /**
     * Same show and hide flow, but scale runs from or to 0 around the view's pivot along with
     * alpha.
     */
    public static void hideAndShowAnimationWithScale(View view, boolean hideForShow, long duration) {
        ArrayList<Animator> arrayList = new ArrayList<>();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        arrayList.add(ObjectAnimator.ofFloat(view, "alpha", hideForShow ? 0f : 1f, hideForShow ? 1f : 0f));
        arrayList.add(ObjectAnimator.ofFloat(view, "scaleX", hideForShow ? 0f : 1f, hideForShow ? 1f : 0f));
        arrayList.add(ObjectAnimator.ofFloat(view, "scaleY", hideForShow ? 0f : 1f, hideForShow ? 1f : 0f));

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After a show, alpha is set to 1 again; after a hide the view is left GONE with
                // scale 0, so a later plain setVisibility(View.VISIBLE) still shows nothing until
                // scale is restored.
                if (!hideForShow)
                    view.setVisibility(View.GONE);
                else view.setAlpha(1f);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.playTogether(arrayList);
        animatorSet.start();
    }
}
