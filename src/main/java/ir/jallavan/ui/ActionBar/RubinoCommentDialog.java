/*
 * Shows a post's comments in a bottom sheet by embedding the view of a
 * NewRubinoCommentListActivity and driving that fragment by hand. The constructor creates the
 * fragment and builds its view, comments are fetched only once the open animation ends, and
 * dismiss pauses and destroys it. onMeasure sets the list's top padding, and updateLayout copies
 * it into scrollOffsetY; the header views, the drawn sheet background and the tap-to-dismiss area
 * all follow that offset. A blurred snapshot overlay in the dialog window appears while the
 * fragment reports a comment preview. An optional mute button reports taps to CommentsDelegate,
 * which also hears when the container's translation changes.
 */
package ir.jallavan.ui.ActionBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import syviRel.ServiceLocator;
import syviRel.utilites.MyLog;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.velsavan.iptv.fragment.rubino.NewRubinoCommentListActivity;
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity;
import ir.velsavan.iptv.fragment.rubino.PostCommentInSharePostCell;
import ir.velsavan.iptv.fragment.rubino.RecyclerListViewEdited;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.Utilities;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.EmptyTextProgressView;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.ViewHelper;
import org.melriria.ui.GroupCreateActivity;

public class RubinoCommentDialog extends BottomSheet {
    private final View shadow;
    private final FrameLayout frameLayoutTop;
    private final TextView textView;
    private final NewRubinoCommentListActivity commentListActivity;
    private final EmptyTextProgressView searchEmptyView;
    private final RecyclerListViewEdited listView;
    public CommentsDelegate delegate;
    private final View line;
    NewRubinoCommentListActivity.ListAdapter listAdapter;
    private final Drawable shadowDrawable;
    private final View blurredView;
    private ImageView muteButton;
    /**
     * Stays -1 until updateLayout runs with list children present; after that it equals the list's
     * top padding in pixels.
     */
    private int scrollOffsetY = -1;

    public interface CommentsDelegate{
        /**
         * Both values are fractions of the container height; see setTranslationY for how they are
         * computed.
         */
        void onScrollOffsetYChanged(float progress, float scrolledDY);
        /**
         * Returns the new sound-on state, which picks the mute button's icon.
         */
        boolean onMuteButtonClicked();
    }

    public RubinoCommentDialog(int currentAccount, Context context, RubinoNewPostObject postObject, String follow_id) {
        // Uses no resources provider and no mute button.
        this(currentAccount, context, postObject, follow_id, null);
    }

    public RubinoCommentDialog(int currentAccount, Context context, RubinoNewPostObject postObject, String follow_id, Theme.ResourcesProvider resourcesProvider) {
        this(currentAccount, context, postObject, follow_id, resourcesProvider, false);
    }

    public RubinoCommentDialog(int currentAccount, Context context, RubinoNewPostObject postObject, String follow_id, Theme.ResourcesProvider resourcesProvider, boolean hasMuteButton) {
        super(context, true, resourcesProvider);
        this.currentAccount = currentAccount;
        ServiceLocator.getInstance(currentAccount).getCoreMainClass().initChatMapFromDbIfNeeded();
        // mutate() gives this dialog its own drawable state, so the color filter set next does not
        // tint other users of the same resource.
        shadowDrawable = context.getResources().getDrawable(R.drawable.sheet_shadow_round).mutate();
        shadowDrawable.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_dialogBackground), PorterDuff.Mode.MULTIPLY));
        containerView = new FrameLayout(context) {
            private boolean ignoreLayout = false;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // A down press above the list's top padding, over the dimmed area, dismisses the
                // sheet and consumes the gesture; while the offset is 0 this check is skipped.
                if (event.getAction() == MotionEvent.ACTION_DOWN && scrollOffsetY != 0 && event.getY() < scrollOffsetY) {
                    // The mute button sits above the list top, inside the dismiss area, so presses
                    // on it are let through; raw coordinates are used because hitMuteButton
                    // compares against screen positions.
                    if (!hitMuteButton(event.getRawX(), event.getRawY())) {
                        dismiss();
                        return true;
                    }
                }
                return super.onInterceptTouchEvent(event);
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                // Once the sheet is dismissed, touches are no longer handled.
                return !isDismissed() && super.onTouchEvent(e);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                if (Build.VERSION.SDK_INT >= 21) {
                    height -= AndroidUtilities.statusBarHeight;
                }
                // Used only in the log line below.
                int itemCount = listAdapter.getItemCount();

                // Leaves the lower three fifths of the height (after integer division) to the
                // list, plus dp(8): for height 2000, 2000/5*3 is 1200, so the padding is 800 +
                // dp(8); for 1999, 399*3 is 1197, giving 802 + dp(8). Heights over 3000 get no
                // padding.
                int padding = 3000 < height ? 0 : height - height / 5 * 3 + AndroidUtilities.dp(8);
                MyLog.e("RubinoCommentDialog","padding "+padding+" "+listView.getScrollState()+" "+itemCount);
                if (listView.getPaddingTop() != padding) {
                    // setPadding requests a layout; the flag makes the overridden requestLayout
                    // ignore that request, since a measure pass is already running.
                    ignoreLayout = true;
                    // Besides the top, this sets left and right padding to 0 and bottom to dp(4),
                    // replacing the values set when the list was built.
                    listView.setPadding(0, padding, 0, AndroidUtilities.dp(4));
                    ignoreLayout = false;
                }
                // Forces the container to exactly the height minus the status bar, capped at 3000
                // px.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.min(3000, height), MeasureSpec.EXACTLY));
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                if (changed) {
                    // Repositions the header views whenever the container's bounds change.
                    updateLayout();
                }
            }

            @Override
            public void requestLayout() {
                if (ignoreLayout) {
                    return;
                }
                super.requestLayout();
            }

            @Override
            protected void onDraw(Canvas canvas) {
                // The rounded sheet background starts at the list's top padding, raised by the
                // background's own top inset, so the area above it is left undrawn.
                shadowDrawable.setBounds(0, scrollOffsetY - backgroundPaddingTop, getMeasuredWidth(), getMeasuredHeight());
                shadowDrawable.draw(canvas);
            }

            @Override
            public void setTranslationY(float translationY) {
                // The delegate hears only real changes, not repeated sets of the same value.
                boolean notifyListener = getTranslationY() != translationY;
                super.setTranslationY(translationY);

                if (notifyListener) {
                    if(delegate != null) {
                        int height = getMeasuredHeight();
                        // Both values use bounds 1 and 0: with scrollOffsetY 800, translationY 200
                        // and height 2000, the first is 1000/2000 = 0.5 and the second is 200/2000
                        // = 0.1.
                        delegate.onScrollOffsetYChanged(Utilities.clamp((scrollOffsetY + translationY) / height, 1, 0), Utilities.clamp(translationY / height, 1, 0));
                    }
                }
            }
        };
        // Needed for onDraw to run at all, since a FrameLayout skips drawing itself by default.
        containerView.setWillNotDraw(false);
        containerView.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0);
        line = new View(context);
        line.setBackgroundDrawable(Theme.createRoundRectDrawable(AndroidUtilities.dp(2), getThemedColor(Theme.key_dialogBackground)));
        line.setAlpha(.6f);
        containerView.addView(line, LayoutHelper.createFrame(32, 2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 12, 0, 0));
        textView = ViewHelper.createTextViewRubino(context, 16, getThemedColor(Theme.key_rubinoBlackColor), true);
        textView.setGravity(Gravity.CENTER);
        textView.setText(LocaleController.getString(R.string.rubinoComments));
        containerView.addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));
        shadow = new View(context);
        shadow.setBackgroundColor(Theme.getColor(Theme.key_rubinoGrayColor));
        shadow.setAlpha(.2f);
        containerView.addView(shadow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 56, 0, 0));

        frameLayoutTop = new FrameLayout(context);
        ImageView addGroupBtn = new ImageView(context);
        addGroupBtn.setImageResource(R.drawable.rubino_add_group);
        addGroupBtn.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_dialogBackground), PorterDuff.Mode.MULTIPLY));
        addGroupBtn.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(12));
        addGroupBtn.setBackground(Theme.createCircleDrawable(44, Theme.getColor(Theme.key_windowBackgroundGray)));
        addGroupBtn.setOnClickListener((clickedView) -> {
            Bundle args = new Bundle();
            ApplicationLoader.applicationActivity.presentFragment(new GroupCreateActivity(args));
            dismiss();
        });
        // Puts the button on the left in right-to-left locales and on the right otherwise.
        int gravity = Gravity.CENTER_VERTICAL | (LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT);
        frameLayoutTop.addView(addGroupBtn, LayoutHelper.createFrame(40, 40, gravity, 16, 0, 16, 0));
        // Added hidden; its handler above opens group creation on the app activity and closes the
        // sheet.
        addGroupBtn.setVisibility(View.GONE);
        commentListActivity = new NewRubinoCommentListActivity(follow_id, postObject, false);
        commentListActivity.setResourceProvider(resourcesProvider);
        commentListActivity.setCurrentAccount(currentAccount);
        // The fragment is created and its view built before its list and adapter are read below;
        // onMeasure relies on both being set.
        commentListActivity.onFragmentCreate();
        commentListActivity.createView(getContext());
        listView = commentListActivity.listView;
        listAdapter = commentListActivity.listAdapter;
        listView.setTag(13);
        // This horizontal padding lasts only until onMeasure rewrites the padding.
        listView.setPadding(AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6), AndroidUtilities.dp(8));
        listView.setClipToPadding(true);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        // The 56dp top margin places the fragment view below the title divider.
        containerView.addView(commentListActivity.fragmentView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 0, 56, 0, 0));
        listView.setGlowColor(Theme.getColor(Theme.key_dialogScrollGlow));
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // updateLayout takes the header position from the list's top padding, not from the
                // scroll amount, so scrolling does not move the header.
                updateLayout();
            }
        });
        searchEmptyView = new EmptyTextProgressView(context);
        searchEmptyView.setShowAtCenter(true);
        searchEmptyView.showTextView();
        searchEmptyView.setText(LocaleController.getString("NoChats", R.string.NoChats));
        listView.setEmptyView(searchEmptyView);

        containerView.addView(searchEmptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 0, 64, 0, 0));
        containerView.addView(frameLayoutTop, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 64, Gravity.TOP | Gravity.LEFT, 0, 16, 0, 0));
        View view = new View(context);
        view.setBackgroundColor(Theme.getColor(Theme.key_rubinoGrayColor));
        view.setAlpha(.2f);
        View view1 = new View(context);
        view1.setBackgroundColor(Theme.getColor(Theme.key_rubinoGrayColor));
        view1.setAlpha(.2f);
        PostCommentInSharePostCell postCommentInSharePostCell = new PostCommentInSharePostCell(context);
        postCommentInSharePostCell.setData(postObject.getPostThumbnail(), "");
        View headerShadow = new View(context);
        headerShadow.setBackgroundResource(R.drawable.header_shadow_reverse);
        headerShadow.setTranslationY(AndroidUtilities.dp(56 - 3));
        containerView.addView(headerShadow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 3, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 48));
        blurredView = new View(context) {
            @Override
            public void setAlpha(float alpha) {
                // Redraws the sheet whenever the overlay's alpha changes.
                super.setAlpha(alpha);
                if (containerView != null) {
                    containerView.invalidate();
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 23) {
            // Lays a translucent tint (alpha 100 of 255) of the window background color over the
            // blur; View.setForeground exists only from API 23.
            blurredView.setForeground(new ColorDrawable(ColorUtils.setAlphaComponent(getThemedColor(Theme.key_windowBackgroundWhite), 100)));
        }
        blurredView.setFocusable(false);
        blurredView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The empty listener makes the overlay clickable, so taps on it are consumed and do not
        // reach the views beneath.
        blurredView.setOnClickListener((view2) -> {});
        blurredView.setVisibility(View.GONE);
        blurredView.setFitsSystemWindows(true);
        commentListActivity.setCommentDialogDelegate( new NewRubinoCommentListActivity.CommentDialogDelegate() {
            @Override
            public void onHidePreview() {
                // Only hides the overlay; the last blurred bitmap stays as its background until
                // the next preview replaces it.
                if (blurredView.getVisibility() == View.VISIBLE) {
                    blurredView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onShowPreview() {
                // Each preview takes a new snapshot, so the blur shows the screen at that moment;
                // prepareBlurBitmap already makes the overlay visible.
                prepareBlurBitmap();
                if (blurredView.getVisibility() == View.GONE) {
                    blurredView.setVisibility(View.VISIBLE);
                }
            }
        });

        if (hasMuteButton) {
            muteButton = new ImageView(context);
            muteButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(24), 0xff222328));
            muteButton.setPadding(AndroidUtilities.dp(2), AndroidUtilities.dp(2), AndroidUtilities.dp(2), AndroidUtilities.dp(2));
            muteButton.setOnClickListener((view2) -> {
                if (delegate != null) {
                    // The delegate toggles the sound and returns the new state, which picks the
                    // icon; without a delegate the tap does nothing.
                    boolean isSoundOn = delegate.onMuteButtonClicked();
                    updateMuteButton(isSoundOn);
                }
            });
            // The starting icon comes from the static sound flag shared with the post list.
            updateMuteButton(NewRubinoPostListActivity.isSoundOn);
            // A 28dp square at the top right; updateLayout later moves it 36dp above the list top.
            containerView.addView(muteButton, LayoutHelper.createFrame(28, 28, Gravity.RIGHT | Gravity.TOP, 0, 0, 8, 0));
        }

        Window window = getWindow();
        // The overlay goes into the dialog's own decor view so it covers the whole window, not
        // just containerView; if there is no window it is never added.
        if (window != null) {
            ViewGroup decorView = (ViewGroup) window.getDecorView();
            decorView.addView(blurredView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
    }

    private boolean hitMuteButton(float x, float y) {
        // Without a mute button, no press is exempt from dismissing the sheet.
        if (muteButton == null) {
            return false;
        }
        int[] coords = new int[2];
        muteButton.getLocationOnScreen(coords);
        int left = coords[0];
        // Bounds are inclusive on both edges and compared in screen pixels.
        if (x < left || x > left + muteButton.getWidth()) {
            return false;
        }
        int top = coords[1];
        return y >= top && y <= top + muteButton.getHeight();
    }

    private void updateMuteButton(boolean isSoundOn) {
        if (muteButton != null) {
            muteButton.setImageResource(isSoundOn ? R.drawable.ic_unmute_insta : R.drawable.ic_mute_insta);
        }
    }

    public void prepareBlurBitmap() {
        if (blurredView == null || getWindow() == null) {
            return;
        }

        Bitmap bitmap1;
        // The app activity's window is captured too when it exists, so the blur covers both it and
        // the sheet.
        if (ApplicationLoader.applicationActivity != null) {
            bitmap1 = createContentBitmap(ApplicationLoader.applicationActivity.getWindow().getDecorView().getRootView());
        } else {
            bitmap1 = null;
        }

        Bitmap bitmap2 = createContentBitmap(getWindow().getDecorView().getRootView());
        // Both snapshots are a sixth of their views' size; the canvas takes the larger of each
        // dimension so neither snapshot is cut.
        int w = bitmap2.getWidth();
        int h = bitmap2.getHeight();
        if (bitmap1 != null) {
            w = Math.max(w, bitmap1.getWidth());
            h = Math.max(h, bitmap1.getHeight());
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (bitmap1 != null) {
            // The activity snapshot is drawn at the origin first, and the dialog snapshot is drawn
            // on top of it.
            canvas.drawBitmap(bitmap1, 0, 0, null);
        }
        canvas.drawBitmap(bitmap2, 0, 0, null);
        // The blur radius is at least 7 and grows by one per 180 px of the larger side: a
        // 1080x2400 window gives 180x400, and 400/180 = 2, so the radius is 7. It goes above 7
        // only from 1440 px, which means views over 8640 px.
        Utilities.stackBlurBitmap(bitmap, Math.max(7, Math.max(w, h) / 180));
        blurredView.setBackground(new BitmapDrawable(bitmap));
        // Shows the overlay as soon as the bitmap is ready.
        blurredView.setVisibility(View.VISIBLE);
    }

    // Renders the view into a bitmap at a sixth of its size
    private android.graphics.Bitmap createContentBitmap(View view) {
        if (view == null) {
            return null;
        }
        // Uses the measured size, so the view must already have been measured; sizes are
        // truncated, so 1080 and 2400 become 180 and 400.
        int h = view.getMeasuredHeight();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap((int) (view.getMeasuredWidth() / 6.0f), (int) (h / 6.0f), android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by the same factor lets the view draw at full size into the reduced
        // bitmap.
        canvas.scale(1.0f / 6.0f, 1.0f / 6.0f);
        view.draw(canvas);
        return bitmap;
    }

    @Override
    public void onOpenAnimationEnd() {
        super.onOpenAnimationEnd();
        // Loading is held back until the sheet has finished opening, then comments are requested.
        commentListActivity.stopLoading = false;
        commentListActivity.getComments();
    }

    private long startTime;
    @Override
    public void show() {
        super.show();
        // Read only by the debug log in dismiss, which reports how many whole seconds the sheet
        // was open.
        startTime = System.currentTimeMillis();
    }

    private void updateLayout() {
        // Until the list has at least one child, the header keeps its position and scrollOffsetY
        // keeps its old value, which is -1 at first.
        if (listView.getChildCount() <= 0) {
            return;
        }

        // Also moves the list's top overscroll glow down to the padding edge.
        listView.setTopGlowOffset(scrollOffsetY = listView.getPaddingTop());

        frameLayoutTop.setTranslationY(scrollOffsetY);
        shadow.setTranslationY(scrollOffsetY);
        line.setTranslationY(scrollOffsetY);
        textView.setTranslationY(scrollOffsetY);
        searchEmptyView.setTranslationY(scrollOffsetY);
        if (muteButton != null) {
            // Keeps the mute button 36dp above the list top, over the dimmed area.
            muteButton.setTranslationY(scrollOffsetY - AndroidUtilities.dp(36));
        }
        // Redraws so that onDraw moves the background to the new offset.
        containerView.invalidate();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(MyLog.isDebugAble)
            MyLog.e("RubinoCommentDialog","time "+(System.currentTimeMillis()-startTime)/1000);
        // After the sheet itself is dismissed, the embedded fragment is paused and destroyed,
        // matching the create calls in the constructor.
        commentListActivity.onPause();
        commentListActivity.onFragmentDestroy();
        // Takes the overlay out of the decor view; any exception thrown here is ignored.
        try {
            AndroidUtilities.removeFromParent(blurredView);
        } catch (Exception e) {
        }
    }

    /**
     * The two setDelegate overloads are chosen by argument type; a bare null argument would not
     * compile, because it matches both.
     */
    public void setDelegate(CommentsDelegate delegate){
        this.delegate = delegate;
    }

    /** What a host may hear of the comments: a comment added, a username or a mention tapped. */
    public interface RubinoCommentDialogDelegate {
        void commentIsDone(RubinoNewPostObject rubinoNewPostObject);
        void usernameClick();
        boolean onMentionText(String username);
    }

    public RubinoCommentDialogDelegate commentDialogDelegate;

    public void setDelegate(RubinoCommentDialogDelegate delegate) {
        commentDialogDelegate = delegate;
    }
    @Override
    protected boolean canDismissWithSwipe() {
        // Swipe-to-dismiss is off; within this class the sheet closes only on a press above the
        // list or through the add-group button's handler.
        return false;
    }
}
