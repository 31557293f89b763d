/*
 * Shows one of two capture pages in a shared container and switches between them with a
 * horizontal, snapping text menu pinned to the bottom. Position 0 opens the post page
 * (NewAddPostActivity) and any other position opens the reel page
 * (RubinoCameraAndGalleryFragment). Each page is created the first time it is chosen and then
 * reused. The menu is built once, when this fragment first becomes fully visible. A tap, or a
 * scroll that has stayed idle for 300 ms, sets lastSelectedPos and calls updateCurrentPage. That
 * method shows the chosen page and pauses the one it replaces 300 ms later. Each page reports a
 * progress value through its delegate, and that value sets the alpha of the rounded pill drawn
 * behind the menu. Resume, pause, back and permission results are forwarded to the page currently
 * shown.
 */
package ir.velsavan.iptv.fragment.rubino;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.velsavan.iptv.model.RubinoCameraTypeItem;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;

public class RubinoCreateFragment extends BaseFragment {

    private RecyclerListView cameraListView;

    // items
    private final ArrayList<String> cameraItems = new ArrayList<>();

    /**
     * Root view: holds the page container, and later the menu list, which is added after the
     * container so it draws on top of the pages.
     */
    private FrameLayout mainFrameLayout;
    private Paint bgMenuPaint;
    /**
     * Starts at -1 so that the first updateBackgroundAlpha call with any value from 0 to 1 is
     * applied. While it is at or below 0.01, the edge fades are drawn.
     */
    private float menuAlphaProgress = -1f;
    /**
     * Reused on every dispatchDraw, so drawing the pill allocates nothing per frame.
     */
    private RectF rectF = new RectF();
    /**
     * -1 means no page is chosen yet, and updateCurrentPage returns early for any negative value.
     */
    private int lastSelectedPos = -1;
    private FrameLayout fragmentContainer;
    /**
     * The page that lifecycle, back and permission calls are forwarded to.
     */
    private BaseFragment currentFragment;
    private RubinoCameraAndGalleryFragment rubinoCameraAndGalleryFragment;
    /**
     * Delayed pause of the page that was just replaced; updateCurrentPage cancels and replaces it
     * on every switch.
     */
    private Runnable removeRunnable;

    private NewAddPostActivity postActivity;
    /**
     * Delayed check scheduled when scrolling goes idle; any other scroll state cancels it.
     */
    private Runnable updateRunnable;
    LinearSnapHelper snapHelper;

    /**
     * List order sets the menu positions: 0 is Post and 1 is Reel, which matches the position
     * mapping in getCurrentFragment.
     */
    public RubinoCreateFragment() {
        super();
        cameraItems.add("Post");
        cameraItems.add("Reel");
    }

    @Override
    public View createView(Context context) {
        // This fragment has no action bar or swipe-back of its own; each page brings its own
        // action bar.
        swipeBackEnabled = false;
        actionBar = null;
        mainFrameLayout = new FrameLayout(context);

        fragmentContainer = new FrameLayout(context);
        mainFrameLayout.addView(fragmentContainer, LayoutHelper.createFrame(-1, -1));

        fragmentView = mainFrameLayout;
        return fragmentView;
    }

    @Override
    protected void onBecomeFullyVisible() {
        super.onBecomeFullyVisible();
        // The menu needs the root layout, which exists by now; the guard in createMenuView makes
        // any later call do nothing.
        createMenuView(getContext(), mainFrameLayout);
    }

    private void createMenuView(Context context, FrameLayout frameLayout) {
        if (cameraListView != null) {
            return;
        }

        // Paint for the rounded pill behind the items; updateBackgroundAlpha drives its alpha.
        bgMenuPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgMenuPaint.setColor(Color.parseColor("#262626"));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int size = AndroidUtilities.dp(40);
        // Both gradients span 40dp: the start one fades from opaque black to transparent, and the
        // end one fades the other way.
        LinearGradient startShader = new LinearGradient(0, 0, size, 0, 0xFF000000, 0, Shader.TileMode.CLAMP);
        LinearGradient endShader = new LinearGradient(0, 0, size, 0, 0, 0xFF000000, Shader.TileMode.CLAMP);

        cameraListView = new RecyclerListView(context) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // Moves the fades to 60dp from each edge. For the 240dp-wide list, the start fade
                // covers 60–100dp and the end fade covers 140–180dp.
                if (changed) {
                    Matrix matrix = new Matrix();
                    matrix.setTranslate(AndroidUtilities.dp(60), 0);
                    startShader.setLocalMatrix(matrix);

                    Matrix matrix1 = new Matrix();
                    matrix1.setTranslate(getMeasuredWidth() - AndroidUtilities.dp(60) - size, 0);
                    endShader.setLocalMatrix(matrix1);
                }
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                if (getChildCount() > 0) {
                    // The pill spans from the first visible child to the last, with 16dp of slack
                    // on each side, clamped to lie inside 16dp of the list edges.
                    int l = getChildAt(0).getLeft() - AndroidUtilities.dp(16);
                    int r = getChildAt(getChildCount() - 1).getRight() + AndroidUtilities.dp(16);

                    l = l < AndroidUtilities.dp(16) ? AndroidUtilities.dp(16) : l;

                    r = r > getMeasuredWidth() - AndroidUtilities.dp(16) ? getMeasuredWidth() - AndroidUtilities.dp(16) : r;

                    // Math.max keeps the right edge from going negative.
                    rectF.set(l, 0, Math.max(r, 0), getMeasuredHeight());
                    canvas.drawRoundRect(rectF, AndroidUtilities.dp(24), AndroidUtilities.dp(24), bgMenuPaint);
                }
                // Children are drawn after the pill, so the labels sit on top of it.
                super.dispatchDraw(canvas);

                // draw shader list view for smooth item count out of range
                if (menuAlphaProgress <= 0.01) {
                    // The black fades are drawn only while the pill is nearly transparent, so
                    // items moving into the side areas fade out instead of being cut off.
                    paint.setShader(startShader);
                    canvas.drawRect(AndroidUtilities.dp(60), 0, AndroidUtilities.dp(60) + size, getMeasuredHeight(), paint);

                    paint.setShader(endShader);
                    canvas.drawRect(getMeasuredWidth() - size - AndroidUtilities.dp(60), 0, getMeasuredWidth() - AndroidUtilities.dp(60), getMeasuredHeight(), paint);
                }
            }
        };
        // Lets items scroll into the 80dp side padding, so the first and last items can reach the
        // center.
        cameraListView.setClipToPadding(false);
        cameraListView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        cameraListView.setAdapter(new RubinoCreateFragment.ListAdapter());

        // Settles the nearest item to the center; findSnapView on this helper is how the selected
        // item is identified throughout the class.
        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(cameraListView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
                if (getOrientation() == HORIZONTAL) {
                    int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
                    updateCameraTypeCellColors();
                    return scrolled;
                } else {
                    return 0;
                }
            }
        };

        cameraListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // After 300 ms it checks again that the list is still idle, then switches the page
                // only if the centered position has changed. A drag that starts within that time
                // cancels the check in the else branch.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (cameraListView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                View centerView = snapHelper.findSnapView(layoutManager);
                                if (centerView != null) {
                                    int currentPos = layoutManager.getPosition(centerView);
                                    if (lastSelectedPos != currentPos) {
                                        lastSelectedPos = currentPos;
                                        updateCurrentPage();
                                    }
                                }
                            }
                        }
                    };
                    AndroidUtilities.runOnUIThread(updateRunnable, 300);
                } else {
                    if (updateRunnable != null) {
                        AndroidUtilities.cancelRunOnUIThread(updateRunnable);
                        updateRunnable = null;
                    }
                }
            }
        });

        cameraListView.setLayoutManager(layoutManager);
        cameraListView.setOnItemClickListener((view, position) -> {

            // A tap switches the page at once. Pending scroll-driven switches are cancelled, and
            // the delayed pause of the previous page runs at once, so neither can undo this selection.
            if (updateRunnable != null) {
                AndroidUtilities.cancelRunOnUIThread(updateRunnable);
                updateRunnable = null;
            }
            // removeRunnable is run at once rather than dropped, so the previous page is still
            // paused.
            if (removeRunnable != null) {
                AndroidUtilities.cancelRunOnUIThread(removeRunnable);
                removeRunnable.run();
                removeRunnable = null;
            }

            if (lastSelectedPos != position) {
                lastSelectedPos = position;
                updateCurrentPage();
            }

            // Smoothly scrolls the tapped item to the center. It is skipped when the item is
            // already centered, that is, when the distance is 0.
            int[] SnapDistances = snapHelper.calculateDistanceToFinalSnap(layoutManager, view);

            if (SnapDistances != null && SnapDistances[0] != 0) {
                cameraListView.smoothScrollBy(SnapDistances[0], 0);
            }

        });

        // Runs after the list is attached. It starts on position 0, the post page, with the pill
        // fully opaque and the cells styled to match.
        cameraListView.post(() -> {
            if (cameraListView.getLayoutManager() != null) {
                cameraListView.getLayoutManager().scrollToPosition(0);
                updateBackgroundAlpha(1);
                updateCameraTypeCellColors();
                lastSelectedPos = 0;
                updateCurrentPage();
            }
        });

        // 240dp wide, height wraps its content, centered at the bottom with a 12dp bottom margin.
        frameLayout.addView(cameraListView, LayoutHelper.createFrame(240, -2, Gravity.CENTER | Gravity.BOTTOM, 0, 0, 0, 12));
        // With 80dp of padding on each side of the 240dp list, the center band is 80dp wide. A
        // cell takes 56dp plus 12dp margins on each side, also 80dp, so exactly one item fits the
        // center.
        cameraListView.setPadding(AndroidUtilities.dp(80), 0, AndroidUtilities.dp(80), 0);
    }

    /**
     * Styles the centered cell white, bold and 15sp, and every other visible cell grey, regular
     * and 16sp. It returns early until the snap helper and layout manager exist.
     */
    private void updateCameraTypeCellColors() {

        if (snapHelper == null) {
            return;
        }

        if (cameraListView.getLayoutManager() == null) {
            return;
        }

        View selectedView = snapHelper.findSnapView(cameraListView.getLayoutManager());
        for (int i = 0; i < cameraListView.getChildCount(); i++) {
            final View child = cameraListView.getChildAt(i);
            if (child != null && child instanceof TextView) {
                if (child != selectedView) {
                    TextView textView = (TextView) child;
                    textView.setTextColor(Color.parseColor("#8f8f8f"));
                    textView.setTypeface(Theme.getRubinoTypeFaceRegular());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                } else {
                    TextView textView = (TextView) child;
                    textView.setTextColor(Color.WHITE);
                    textView.setTypeface(Theme.getRubinoTypeFaceBold());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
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
     * Shows the page for lastSelectedPos. Only when the page changes does it schedule the previous
     * page's pause and attach or raise the new page's view.
     */
    private void updateCurrentPage() {
        if (lastSelectedPos < 0) {
            return;
        }

        BaseFragment lastFragment = currentFragment;
        // getCurrentFragment also resumes the chosen page, even when that page is already shown.
        BaseFragment fragment = getCurrentFragment();
        currentFragment = fragment;
        boolean shouldCreateNextPage = lastFragment != fragment;

        // Any earlier pending pause is cancelled, so only the page replaced now is paused.
        if (removeRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(removeRunnable);
        }
        if (lastFragment != null && shouldCreateNextPage) {
            removeRunnable = new Runnable() {
                @Override
                public void run() {
                    lastFragment.onPause();
                }
            };
            // Pausing 300 ms later rather than at once; a tap runs this pause at once instead.
            AndroidUtilities.runOnUIThread(removeRunnable, 300);
        }

        if (shouldCreateNextPage) {
            // The view is created only if the page has none. An unattached view is added to the
            // container; otherwise it is brought to the front above the other page.
            View fragmentView = fragment.getFragmentView();
            if (fragmentView == null) {
                fragmentView = fragment.createView(getContext());
            }
            if (fragmentView.getParent() == null) {
                fragmentContainer.addView(fragmentView);

                android.view.ViewGroup.LayoutParams view_params = fragment.getFragmentView().getLayoutParams();
                ActionBar actionBar = fragment.getActionBar();
                // When the page's action bar belongs in the container, the page view is pushed
                // down 48dp and the bar fills that 48dp strip at the top.
                if (actionBar != null && actionBar.shouldAddToContainer()) {
                    ((FrameLayout.LayoutParams) view_params).topMargin = AndroidUtilities.dp(48);
                    actionBar.setClipChildren(true);
                    actionBar.setClipToPadding(true);
                    fragmentContainer.addView(actionBar, LayoutHelper.createFrame(-1, 48, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 0));
                } else {
                    ((FrameLayout.LayoutParams) view_params).topMargin = 0;
                }
            } else {
                fragmentView.bringToFront();
            }
        }
    }

    private BaseFragment getCurrentFragment() {
        // Position 0 also restores the pill to full opacity; every other position gives the reel
        // page.
        if (lastSelectedPos == 0) {
            updateBackgroundAlpha(1);
            return getPostFragment();
        } else {
            return getStoryFragment(RubinoCameraTypeItem.RubinoCameraTypeEnum.reel);
        }

    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (this.currentFragment != null) {
            this.currentFragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    /**
     * The first call creates the post page: it wires the pill-alpha delegate, account and parent
     * layout, then runs create, createView and resume. Later calls only resume it. Both paths set
     * the camera type to post.
     */
    private BaseFragment getPostFragment() {
        if (postActivity != null) {
            postActivity.onResume();
            postActivity.getAddPostRubinoCameraFragment().setInitTypeForCamera(RubinoCameraTypeItem.RubinoCameraTypeEnum.post);
        } else {
            postActivity = new NewAddPostActivity();
            postActivity.setCurrentAccount(currentAccount);
            postActivity.setDelegate(newProgress -> {
                updateBackgroundAlpha(newProgress);
            });
            postActivity.setParentLayout(parentLayout);
            postActivity.onFragmentCreate();
            postActivity.createView(getContext());
            postActivity.onResume();
            postActivity.getAddPostRubinoCameraFragment().setInitTypeForCamera(RubinoCameraTypeItem.RubinoCameraTypeEnum.post);
        }
        return postActivity;
    }

    /**
     * Same lazy create-or-resume pattern as getPostFragment, and both paths pass the requested
     * type to updateType.
     */
    private RubinoCameraAndGalleryFragment getStoryFragment(RubinoCameraTypeItem.RubinoCameraTypeEnum rubinoCameraTypeEnum) {
        if (rubinoCameraAndGalleryFragment != null) {
            rubinoCameraAndGalleryFragment.onResume();
            rubinoCameraAndGalleryFragment.updateType(rubinoCameraTypeEnum);
        } else {
            rubinoCameraAndGalleryFragment = new RubinoCameraAndGalleryFragment(rubinoCameraTypeEnum);
            rubinoCameraAndGalleryFragment.setDelegate(newProgress -> {
                updateBackgroundAlpha(newProgress);
            });
            rubinoCameraAndGalleryFragment.setCurrentAccount(currentAccount);
            rubinoCameraAndGalleryFragment.setParentLayout(parentLayout);
            rubinoCameraAndGalleryFragment.onFragmentCreate();
            rubinoCameraAndGalleryFragment.createView(getContext());
            rubinoCameraAndGalleryFragment.onResume();
            rubinoCameraAndGalleryFragment.updateType(rubinoCameraTypeEnum);
        }
        return rubinoCameraAndGalleryFragment;
    }


    /**
     * Clamps the value to 0–1 and sets alpha to 255 × progress; for example, 0.5 gives 127 after
     * truncation. It is skipped when the value is unchanged or before the menu paint exists.
     */
    private void updateBackgroundAlpha(float newProgress) {
        if (bgMenuPaint != null && newProgress != menuAlphaProgress) {
            if (newProgress < 0) {
                newProgress = 0;
            }
            if (newProgress > 1) {
                newProgress = 1;
            }
            bgMenuPaint.setAlpha((int) (255 * newProgress));
            menuAlphaProgress = newProgress;
            cameraListView.invalidate();
        }
    }

    /**
     * Maps an item key to its localized label. Labels exist for Live, Story, Reel and Post, and
     * any other key yields an empty string.
     */
    private String getCameraName(int item) {
        String cameraName;

        switch (cameraItems.get(item)) {
            case "Live":
                cameraName = LocaleController.getString(R.string.rubino_type_live);
                break;
            case "Story":
                cameraName = LocaleController.getString(R.string.rubino_type_story);
                break;
            case "Reel":
                cameraName = LocaleController.getString(R.string.rubino_type_reel);
                break;
            case "Post":
                cameraName = LocaleController.getString(R.string.rubino_type_post);
                break;
            default:
                cameraName = "";
                break;
        }

        return cameraName;
    }

    @Override
    public boolean onBackPressed() {
        if (currentFragment != null) {
            return currentFragment.onBackPressed();
        }
        return super.onBackPressed();
    }

    public interface Delegate {
        void setMenuBackgroundProgress(float newProgress);
    }

    private class ListAdapter extends RecyclerListView.SelectionAdapter {

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView textView = new TextView(getContext());
            textView.setTypeface(Theme.getRubinoTypeFaceBold());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER);

            // Each cell is 56dp wide with 12dp horizontal and 8dp vertical margins, so each item
            // takes 80dp of scroll width.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(AndroidUtilities.dp(56), ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));

            textView.setLayoutParams(layoutParams);

            return new RecyclerListView.Holder(textView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView textView = (TextView) holder.itemView;

            // Labels come from cameraItems by adapter position, so the menu order is the list
            // order.
            textView.setText(getCameraName(position));
        }

        @Override
        public int getItemCount() {
            return cameraItems.size();
        }
    }
}
