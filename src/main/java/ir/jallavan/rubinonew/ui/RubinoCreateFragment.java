/*
 * Shows a bottom horizontal picker of creation modes (post, story, reel, live), filtered by the
 * account's permissions, and swaps a full-screen child fragment into a container for the chosen
 * mode. A selection comes from a snap-settled scroll or an item click and goes through
 * lastSelectedPos to updateCurrentPage. That method asks getCurrentFragment for a lazily built,
 * reused child, attaches its view or brings it to the front, and pauses the previous child after
 * 300 ms. Lifecycle calls, back presses and permission results go to the current child, and
 * children change the menu pill's opacity through the updateBackgroundAlpha delegate.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.jallavan.rghapp.rubinoPostSlider.NewAddPostActivity;
import ir.velsavan.iptv.fragment.RubinoCameraAndGalleryFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import ir.velsavan.iptv.model.RubinoCameraTypeItem;

import java.util.ArrayList;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;

public class RubinoCreateFragment extends RubinoBaseFragment {
    /**
     * These strings are both the entries of cameraItems and the case labels in getCurrentFragment
     * and getCameraName. As final fields with constant initializers they are constant variables,
     * which is what lets a switch use them.
     */
    public final String POST_TYPE = "Post";
    public final String STORY_TYPE = "Story";
    public final String REEL_TYPE = "Reel";
    public final String LIVE_TYPE = "Live";
    /**
     * Index of the Reel entry in cameraItems, or -1 when Reel is not offered; the initial
     * selection uses it.
     */
    private int reelsPosition = -1;
    private RubinoCameraAndGalleryFragment rubinoCameraAndGalleryFragment;
    private RecyclerListView cameraListView;
    private BaseFragment currentFragment;
    private final ArrayList<String> cameraItems = new ArrayList<>();
    private FrameLayout fragmentContainer;
    /**
     * Holds the pending delayed onPause of the previously shown child, so a later switch or a
     * click can cancel it or run it early.
     */
    private Runnable removeRunnable;
    private NewAddPostActivity postActivity;
    private FrameLayout mainFrameLayout;
    /**
     * -1 means nothing is selected yet, and updateCurrentPage then does nothing; otherwise it is
     * an index into cameraItems.
     */
    private int lastSelectedPos = -1;
    /**
     * Starts at -1 so the first updateBackgroundAlpha call always applies, since every clamped
     * alpha lies in 0..1.
     */
    private float menuAlphaProgress = -1f;
    private Paint bgMenuPaint;
    /**
     * Holds the pending settle check posted when scrolling goes idle; any other scroll state
     * cancels it.
     */
    private Runnable updateRunnable;
    /**
     * Bounds of the pill drawn in the last dispatchDraw; updateCameraTypeCellColors reads its left
     * and right edges to choose each label's fade.
     */
    private RectF rectF = new RectF();
    LinearSnapHelper snapHelper;

    /**
     * The order of the checks fixes the menu order Post, Story, Reel, Live. Reel uses the same
     * permission as Post, and reelsPosition is the list size just before Reel is added. For
     * example, with post and story allowed Reel lands at index 2. With no permissions the list
     * stays empty and no child is ever shown.
     */
    public RubinoCreateFragment() {
        super();
        isForceBlackTheme = true;
        if (AccountInstance.getInstance(currentAccount).getRubinoCore().hasPermissionAddPost()) {
            cameraItems.add(POST_TYPE);
        }
        if (AccountInstance.getInstance(currentAccount).getRubinoCore().hasPermissionStoryActions()) {
            cameraItems.add(STORY_TYPE);
        }
        if (AccountInstance.getInstance(currentAccount).getRubinoCore().hasPermissionAddPost()) {
            reelsPosition = cameraItems.size();
            cameraItems.add(REEL_TYPE);
        }
        if (AccountInstance.getInstance(currentAccount).getRubinoCore().hasPermissionAddLive()) {
            cameraItems.add(LIVE_TYPE);
        }
    }

    @Override
    public String getKey() {
        // Falls back to null both when no child has been chosen yet and when the child is not a
        // RubinoBaseFragment.
        if (currentFragment instanceof RubinoBaseFragment) {
            String key = ((RubinoBaseFragment) currentFragment).getKey();
            return key;
        }
        return null;
    }

    @Override
    public String getName() {
        if (currentFragment instanceof RubinoBaseFragment) {
            String name = ((RubinoBaseFragment) currentFragment).getName();
            return name;
        }
        return null;

    }

    /**
     * Only the child container is built here. The menu is added later in onBecomeFullyVisible, and
     * because it is added after the container it draws on top of the child views.
     */
    @Override
    public View createView(Context context) {
        swipeBackEnabled = false;
        actionBar = null;
        mainFrameLayout = new FrameLayout(context);
        fragmentContainer = new FrameLayout(context);
        mainFrameLayout.addView(fragmentContainer, LayoutHelper.createFrame(-1, -1));
        mainFrameLayout.setBackgroundColor(Color.BLACK);
        return fragmentView = mainFrameLayout;
    }

    @Override
    protected void onBecomeFullyVisible() {
        super.onBecomeFullyVisible();
        // createMenuView returns early once cameraListView exists, so repeated visibility does not
        // build a second menu.
        createMenuView(getContext(), mainFrameLayout);
    }

    private void createMenuView(Context context, FrameLayout mainFrameLayout) {
        if (cameraListView != null) {
            return;
        }
        bgMenuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgMenuPaint.setColor(Color.parseColor("#262626"));
        Paint fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int fadeWidth = AndroidUtilities.dp(40);
        LinearGradient startShader = new LinearGradient(0, 0, fadeWidth, 0, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        LinearGradient endShader = new LinearGradient(0, 0, fadeWidth, 0, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP);


        cameraListView = new RecyclerListView(context) {

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                if (changed) {
                    Matrix matrix = new Matrix();
                    matrix.setTranslate(AndroidUtilities.dp(60), 0);
                    startShader.setLocalMatrix(matrix);

                    matrix = new Matrix();
                    matrix.setTranslate(getMeasuredWidth() - AndroidUtilities.dp(60) - fadeWidth, 0);
                    endShader.setLocalMatrix(matrix);

                }
            }

            // Draws the rounded pill behind the labels before the children are drawn, so the text
            // stays on top. The pill spans from 16dp left of the first visible child to 16dp right
            // of the last one, clamped to 16dp inside the view's edges. For example, a first child
            // at 92dp gives a left edge of 76dp, while a child scrolled to 10dp is clamped to
            // 16dp.
            @Override
            protected void dispatchDraw(Canvas canvas) {
                int childCount = getChildCount();
                if (childCount > 0) {
                    int leftPosition = getChildAt(0).getLeft() - AndroidUtilities.dp(16);
                    int rightPosition = getChildAt(childCount - 1).getRight() + AndroidUtilities.dp(16);
                    if (leftPosition < AndroidUtilities.dp(16)) {
                        leftPosition = AndroidUtilities.dp(16);
                    }
                    if (rightPosition > getMeasuredWidth() - AndroidUtilities.dp(16)) {
                        rightPosition = getMeasuredWidth() - AndroidUtilities.dp(16);
                    }
                    // Math.max keeps the right edge from going negative when the view is narrower
                    // than 32dp.
                    rectF.set(leftPosition, 0, Math.max(rightPosition, 0), getMeasuredHeight());
                    canvas.drawRoundRect(rectF, AndroidUtilities.dp(24), AndroidUtilities.dp(24), bgMenuPaint);
                }
                super.dispatchDraw(canvas);

            }

        };
        // The view is 240dp wide with 80dp padding on each side, leaving an 80dp middle slot. Each
        // label is 56dp plus 12dp margins on both sides, which is also 80dp, so exactly one label
        // fits the centre. Turning off padding clipping lets the neighbours stay visible in the
        // padding.
        cameraListView.setClipToPadding(false);
        cameraListView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        cameraListView.setAdapter(new ListAdapter());

        // The snap helper settles the list with the nearest label centred; that centred view
        // counts as the selection.
        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(cameraListView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {

            @Override
            public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
                if (getOrientation() == RecyclerView.HORIZONTAL) {
                    int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
                    updateCameraTypeCellColors();
                    return scrolled;
                }
                return 0;
            }
        };
        cameraListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // After the list goes idle, waits 300 ms and checks that it is still idle before
                // reading the snapped view. The page switches only when that position differs from
                // lastSelectedPos. A scroll that starts again within the delay cancels the check,
                // so a fling does not switch pages part way through.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    AndroidUtilities.runOnUIThread(updateRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (cameraListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                View view = snapHelper.findSnapView(layoutManager);
                                if (view != null) {
                                    int pos = layoutManager.getPosition(view);
                                    if (lastSelectedPos != pos) {
                                        lastSelectedPos = pos;
                                        updateCurrentPage();
                                    }
                                }
                            }
                        }
                    }, 300);
                } else if (updateRunnable != null) {
                    AndroidUtilities.cancelRunOnUIThread(updateRunnable);
                    updateRunnable = null;
                }
            }
        });
        cameraListView.setLayoutManager(layoutManager);
        // A pending settle runnable is cancelled and a pending pause runs at once, so neither can
        // act on an older selection. The fragment switches at once. The smooth scroll that follows ends idle, but
        // lastSelectedPos already matches, so no second switch happens.
        cameraListView.setOnItemClickListener((view, i) -> {
            if (updateRunnable != null) {
                AndroidUtilities.cancelRunOnUIThread(updateRunnable);
                updateRunnable = null;
            }
            if (removeRunnable != null) {
                AndroidUtilities.cancelRunOnUIThread(removeRunnable);
                removeRunnable.run();
                removeRunnable = null;
            }
            if (lastSelectedPos != i) {
                lastSelectedPos = i;
                updateCurrentPage();
            }
            // Distance needed to centre the clicked label; a null or zero result means it is
            // already centred, so no scroll is started.
            int[] snapDistance = snapHelper.calculateDistanceToFinalSnap(layoutManager, view);
            if (snapDistance != null && snapDistance[0] != 0) {
                cameraListView.smoothScrollBy(snapDistance[0], 0);
            }
        });
        // Waits for the first layout, then selects Reel if it is offered and index 0 otherwise.
        // The inner post waits one more frame so the children and the pill bounds exist before the
        // colours and the first page are applied. With an empty list, getCurrentFragment returns
        // null, the old and new fragments are both null, and nothing is added.
        cameraListView.post(() -> {
            if (cameraListView.getLayoutManager() != null) {
                if (reelsPosition >= 0) {
                    cameraListView.scrollToPosition(reelsPosition);
                    lastSelectedPos = reelsPosition;
                } else {
                    cameraListView.scrollToPosition(0);
                    lastSelectedPos = 0;
                }
                cameraListView.post(() -> {
                    updateBackgroundAlpha(1f);
                    updateCameraTypeCellColors();
                    updateCurrentPage();
                });
            }
        });
        // 240dp wide, centred at the bottom with a 12dp bottom margin, matching the 80dp padding
        // arithmetic above.
        mainFrameLayout.addView(cameraListView, LayoutHelper.createFrame(240, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 12));
        cameraListView.setPadding(AndroidUtilities.dp(80), 0, AndroidUtilities.dp(80), 0);
    }

    /**
     * The snapped label is drawn bold at 15dp with no shader. Every other label is regular at 16dp
     * and gets a horizontal gradient that is clear on the side away from the centre and grey on
     * the side toward it. It fades more the further the label sits past the pill's edge, inset by
     * 12dp.
     */
    private void updateCameraTypeCellColors() {
        if (snapHelper == null) {
            return;
        }
        if (cameraListView.getLayoutManager() == null) {
            return;
        }
        View view = snapHelper.findSnapView(cameraListView.getLayoutManager());
        // With no children the loop does nothing, which covers the case where the snap helper
        // finds no view.
        for (int i = 0; i < cameraListView.getChildCount(); i++) {
            View child = cameraListView.getChildAt(i);
            if (child == null) {
                continue;
            }
            if (child instanceof TextView) {
                if (child != view) {
                    TextView textView = (TextView) child;
                    textView.setTypeface(Theme.getRubinoTypeFaceRegular());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                    LinearGradient linearGradient = null;
                    // A label not yet measured keeps a null shader, so any earlier gradient is
                    // cleared.
                    if (child.getMeasuredWidth() > 0) {
                        if (child.getLeft() < view.getLeft()) {
                            // The label's centre has passed the pill's left edge plus 12dp, so it
                            // is almost fully clear (clear up to 90% of its width) and its colour
                            // is semi-transparent grey.
                            if (child.getRight() - ((float) child.getWidth() / 2) < rectF.left + AndroidUtilities.dp(12)) {
                                linearGradient = new LinearGradient(0, 0, child.getMeasuredWidth(), 0, new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.parseColor("#8f8f8f")}, new float[]{0, 0.9f, 1f}, Shader.TileMode.CLAMP);
                                textView.setTextColor(Color.parseColor("#998f8f8f"));
                            } else if (child.getLeft() < rectF.left + AndroidUtilities.dp(12)) {
                                linearGradient = new LinearGradient(0, 0, child.getMeasuredWidth(), 0, new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.parseColor("#8f8f8f")}, new float[]{0, 0.3f, 1f}, Shader.TileMode.CLAMP);
                                textView.setTextColor(Color.parseColor("#8f8f8f"));
                            } else {
                                linearGradient = new LinearGradient(0, 0, child.getMeasuredWidth(), 0, Color.TRANSPARENT, Color.parseColor("#8f8f8f"), Shader.TileMode.CLAMP);
                                textView.setTextColor(Color.WHITE);
                            }
                        } else {
                            // Mirror of the left-side cases: a centre past the right edge minus
                            // 12dp is clear from 10% of the width onward, and a label whose right
                            // edge alone crosses that line is clear from 70%.
                            if (child.getRight() - ((float) child.getWidth() / 2) > rectF.right - AndroidUtilities.dp(12)) {
                                linearGradient = new LinearGradient(0, 0, child.getMeasuredWidth(), 0, new int[]{Color.parseColor("#8f8f8f"), Color.TRANSPARENT, Color.TRANSPARENT}, new float[]{0, 0.1f, 1f}, Shader.TileMode.CLAMP);
                                textView.setTextColor(Color.parseColor("#998f8f8f"));
                            } else if (child.getRight() > rectF.right - AndroidUtilities.dp(12)) {
                                linearGradient = new LinearGradient(0, 0, child.getMeasuredWidth(), 0, new int[]{Color.parseColor("#8f8f8f"), Color.TRANSPARENT, Color.TRANSPARENT}, new float[]{0, 0.7f, 1f}, Shader.TileMode.CLAMP);
                                textView.setTextColor(Color.parseColor("#8f8f8f"));
                            } else {
                                linearGradient = new LinearGradient(0, 0, child.getMeasuredWidth(), 0, Color.parseColor("#8f8f8f"), Color.TRANSPARENT, Shader.TileMode.CLAMP);
                                textView.setTextColor(Color.WHITE);
                            }
                        }
                    }
                    textView.getPaint().setAntiAlias(true);
                    textView.getPaint().setShader(linearGradient);
                } else {
                    TextView textView = (TextView) child;
                    textView.setTypeface(Theme.getRubinoTypeFaceBold());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    textView.getPaint().setShader(null);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentFragment != null) {
            currentFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentFragment != null) {
            currentFragment.onPause();
        }
    }

    @Override
    public void onFragmentDestroy() {
        // Pending runnables are cancelled rather than run, so a scheduled onPause of an old child
        // is dropped before both cached children are destroyed.
        super.onFragmentDestroy();
        if (updateRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(updateRunnable);
            updateRunnable = null;
        }
        if (removeRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(removeRunnable);
            removeRunnable = null;
        }
        if (rubinoCameraAndGalleryFragment != null) {
            rubinoCameraAndGalleryFragment.onFragmentDestroy();
            rubinoCameraAndGalleryFragment = null;
        }
        if (postActivity != null) {
            postActivity.onFragmentDestroy();
            postActivity = null;
        }
    }

    /**
     * Switching between Story, Reel and Live returns the same camera fragment, so needAdd is false
     * and only its type changes. On a real switch, any earlier pending pause is cancelled before
     * the old child's pause is scheduled. For example, going post to story and quickly back to
     * post cancels the pause of post, which is current again, and schedules one for story.
     */
    private void updateCurrentPage() {
        if (lastSelectedPos < 0) {
            return;
        }
        BaseFragment oldFragment = currentFragment;
        BaseFragment newFragment = getCurrentFragment();
        currentFragment = newFragment;
        boolean needAdd = oldFragment != currentFragment;
        if (removeRunnable != null && needAdd) {
            AndroidUtilities.cancelRunOnUIThread(removeRunnable);
        }
        if (oldFragment != null && needAdd) {
            AndroidUtilities.runOnUIThread(removeRunnable = new Runnable() {
                @Override
                public void run() {
                    oldFragment.onPause();
                }
            }, 300);
        }
        if (needAdd) {
            // getPostFragment and getStoryFragment already call createView, so this branch only
            // covers a child that lost its view.
            View fragmentView = newFragment.getFragmentView();
            if (fragmentView == null) {
                fragmentView = newFragment.createView(getContext());
            }
            // A view is added only on its first attach. After that it stays in the container and
            // is brought to the front, so switching back keeps its state. The top margin is 48dp
            // plus the status bar when the child's action bar is added above it, zero for
            // NewAddPostActivity, and the status bar height otherwise.
            if (fragmentView.getParent() == null) {
                fragmentContainer.addView(fragmentView);
                ActionBar actionBar = newFragment.getActionBar();
                if (actionBar != null && actionBar.shouldAddToContainer()) {
                    ((FrameLayout.LayoutParams) currentFragment.getFragmentView().getLayoutParams()).topMargin = AndroidUtilities.dp(48) + AndroidUtilities.statusBarHeight;
                    actionBar.setClipChildren(true);
                    actionBar.setClipToPadding(true);
                    fragmentContainer.addView(actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 48, Gravity.TOP | Gravity.LEFT));
                } else if (newFragment instanceof NewAddPostActivity) {
                    ((FrameLayout.LayoutParams) currentFragment.getFragmentView().getLayoutParams()).topMargin = 0;
                } else {
                    ((FrameLayout.LayoutParams) currentFragment.getFragmentView().getLayoutParams()).topMargin = AndroidUtilities.statusBarHeight;
                }
            } else {
                fragmentView.bringToFront();
            }
        }


    }

    /**
     * An out-of-range position leaves the empty label, which matches no case and yields null. The
     * Post branch also restores full pill opacity.
     */
    private BaseFragment getCurrentFragment() {
        String s = "";
        if (lastSelectedPos >= 0 && lastSelectedPos < cameraItems.size()) {
            s = cameraItems.get(lastSelectedPos);
        }
        RubinoCameraTypeItem.RubinoCameraTypeEnum rubinoCameraTypeEnum = null;
        switch (s) {
            case POST_TYPE:
                updateBackgroundAlpha(1f);
                return getPostFragment();
            case STORY_TYPE:
                rubinoCameraTypeEnum = RubinoCameraTypeItem.RubinoCameraTypeEnum.story;
                break;
            case REEL_TYPE:
                rubinoCameraTypeEnum = RubinoCameraTypeItem.RubinoCameraTypeEnum.reel;
                break;
            case LIVE_TYPE:
                rubinoCameraTypeEnum = RubinoCameraTypeItem.RubinoCameraTypeEnum.live;
                break;
        }
        if (rubinoCameraTypeEnum != null) {
            return getStoryFragment(rubinoCameraTypeEnum);
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, final String permissions[], final int[] grantResults) {
        if (currentFragment != null) {
            currentFragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    private BaseFragment getPostFragment() {
        // Each call that returns the cached post screen resumes it and resets its camera type to
        // post, because updateCurrentPage calls it on every selection change.
        if (postActivity != null) {
            postActivity.onResume();
            postActivity.getAddPostRubinoCameraFragment().setInitTypeForCamera(RubinoCameraTypeItem.RubinoCameraTypeEnum.post);
        } else {
            // Built once, in this order: account, delegate and parent layout first, then
            // onFragmentCreate, createView and onResume, and only then the camera type.
            // getAddPostRubinoCameraFragment is called after createView.
            postActivity = new NewAddPostActivity();
            postActivity.setCurrentAccount(currentAccount);
            postActivity.setDelegate(this::updateBackgroundAlpha);
            postActivity.setParentLayout(parentLayout);
            postActivity.onFragmentCreate();
            postActivity.createView(getContext());
            postActivity.onResume();
            postActivity.getAddPostRubinoCameraFragment().setInitTypeForCamera(RubinoCameraTypeItem.RubinoCameraTypeEnum.post);
        }
        return postActivity;
    }

    /**
     * A single camera fragment serves Story, Reel and Live. Its first creation follows the same
     * setup order as the post screen, and later calls resume it and retarget it with updateType.
     */
    private RubinoCameraAndGalleryFragment getStoryFragment(RubinoCameraTypeItem.RubinoCameraTypeEnum cameraType) {
        if (rubinoCameraAndGalleryFragment != null) {
            rubinoCameraAndGalleryFragment.onResume();
            rubinoCameraAndGalleryFragment.updateType(cameraType);
        } else {
            rubinoCameraAndGalleryFragment = new RubinoCameraAndGalleryFragment(cameraType);
            rubinoCameraAndGalleryFragment.setDelegate(this::updateBackgroundAlpha);
            rubinoCameraAndGalleryFragment.setCurrentAccount(currentAccount);
            rubinoCameraAndGalleryFragment.setParentLayout(parentLayout);
            rubinoCameraAndGalleryFragment.onFragmentCreate();
            rubinoCameraAndGalleryFragment.createView(getContext());
            rubinoCameraAndGalleryFragment.onResume();
            rubinoCameraAndGalleryFragment.updateType(cameraType);
        }
        return rubinoCameraAndGalleryFragment;
    }

    /**
     * Ignored until the menu paint exists or when the value is unchanged. Otherwise the value is
     * clamped to 0..1 and scaled to 0..255; for example, 0.5 gives (int) 127.5 = 127. The list is
     * then invalidated so the pill redraws.
     */
    private void updateBackgroundAlpha(float bgAlpha) {
        if (bgMenuPaint != null && bgAlpha != menuAlphaProgress) {
            if (bgAlpha < 0) {
                bgAlpha = 0;
            }
            if (bgAlpha > 1f) {
                bgAlpha = 1f;
            }
            bgMenuPaint.setAlpha((int) (255 * bgAlpha));
            menuAlphaProgress = bgAlpha;
            cameraListView.invalidate();
        }
    }

    /**
     * Items are centred bold labels with a fixed 56dp width and 12dp horizontal margins, giving
     * the 80dp slot the padding is sized for.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {
        @Override
        public int getItemCount() {
            return cameraItems.size();
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView textView = new TextView(getContext());
            textView.setTypeface(Theme.getRubinoTypeFaceBold());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(AndroidUtilities.dp(56), LayoutHelper.WRAP_CONTENT);
            layoutParams.setMargins(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
            textView.setLayoutParams(layoutParams);
            return new RecyclerListView.Holder(textView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView view = (TextView) holder.itemView;
            String cameraName = getCameraName(position);
            view.setText(cameraName);

        }
    }

    private String getCameraName(int pos) {
        // An entry matching no known type gets an empty label.
        switch (cameraItems.get(pos)) {
            case POST_TYPE:
                return LocaleController.getString(R.string.rubino_type_post);
            case STORY_TYPE:
                return LocaleController.getString(R.string.rubino_type_story);
            case REEL_TYPE:
                return LocaleController.getString(R.string.rubino_type_reel);
            case LIVE_TYPE:
                return LocaleController.getString(R.string.rubino_type_live);
        }
        return "";
    }

    @Override
    public boolean onBackPressed() {
        // When a child is shown, it alone decides the back press; the base handling runs only when
        // no child has been chosen.
        if (currentFragment != null) {
            return currentFragment.onBackPressed();
        }
        return super.onBackPressed();
    }

    public interface Delegate {
        void setMenuBackgroundProgress(float progress);
    }

}
