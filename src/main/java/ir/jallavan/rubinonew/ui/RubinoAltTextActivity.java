/*
 * Screen where the user writes alt text for each media item of a post: either the files of an
 * existing post or newly picked photo entries. isEditPost, set only by the post-based constructor,
 * decides which list feeds the cells and the writer screen. initViews builds one MediaCell per
 * item in a horizontal scroller and tags each with its index. A tap opens
 * RubinoWriteAltTextActivity, whose result goes into altTextArray at that index and into the
 * cell's text box. The done item hands altTextArray to the MediaAltTextCallback and closes; back
 * closes without calling it.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.InputType;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import syviRel.helper.GlideHelper;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import app.rbmain.a.R;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rghapp.rubinoPostSlider.SSHHorizontalScrollView;
import ir.jallavan.rubinonew.model.PostFileObject;
import ir.jallavan.ui.ActionBar.LifecycleAwareBaseFragment;
import ir.velsavan.iptv.helper.DimensionHelper;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MediaController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarAnimationType;
import org.melriria.ui.ActionBar.ActionBarMenu;
import org.melriria.ui.ActionBar.ActionBarMenuItem;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.ViewHelper;

public class RubinoAltTextActivity extends LifecycleAwareBaseFragment {

    /**
     * Cell width in dp, worked out once when the class loads by dividing the container width by
     * 1.25 and then by the density. Example: 1080 at density 3 gives 864 / 3 = 288, so a cell is
     * 288 + 192 = 480 tall.
     */
    public static int width = (int) (MediaController.getRubinoContainerViewWidth() / 1.25f / AndroidUtilities.density);
    private FrameLayout containerView;
    @NonNull
    private final SparseArray<MediaCell> mediaViews = new SparseArray<>();
    private ArrayList<RGHMediaHelper.PhotoEntry> currentMediaEntries = new ArrayList<>();
    private ArrayList<PostFileObject> currentFiles = new ArrayList<>();
    private int currentIndexMedia = 0;
    /**
     * One slot per media item, filled only by results from the writer screen. Items the user never
     * opens stay null here, even when their cell shows alt text already stored on the item.
     */
    private String[] altTextArray;
    private MediaAltTextCallback callback;
    /**
     * True only after the post-based constructor; selects currentFiles over currentMediaEntries
     * throughout.
     */
    boolean isEditPost;

    /**
     * Edit mode: a null file list becomes an empty list and a zero-length array, so no cells are
     * built.
     */
    public RubinoAltTextActivity(RubinoNewPostObject rubinoNewPostObject, MediaAltTextCallback callback) {
        ArrayList<PostFileObject> body = rubinoNewPostObject.getPost().getFile_list();
        this.currentFiles = body != null ? body : new ArrayList<>();
        this.altTextArray = new String[body != null ? body.size() : 0];
        this.isEditPost = true;
        this.callback = callback;
        this.fragmentType = FragmentType.Rubino;
        this.fragmentName = "RubinoAltTextActivity";
        isSmallActionBar = true;
        isFullScreen = DimensionHelper.isShowstoryNeedFullScreen();
        needLockOrientation = true;
        this.dismissAnimationType = ActionBarAnimationType.ALPHA;
        this.presentAnimationType = ActionBarAnimationType.ALPHA;
        this.fragmentAnimationDuration = 150f;
        this.swipeBackEnabled = false;
        setInPreviewMode(true);
    }

    /**
     * New-post mode: isEditPost keeps its default false, and the array length follows the picked
     * entries.
     */
    public RubinoAltTextActivity(ArrayList<RGHMediaHelper.PhotoEntry> currentMediaEntries, MediaAltTextCallback callback) {
        this.altTextArray = new String[currentMediaEntries.size()];
        this.currentMediaEntries = currentMediaEntries;
        this.callback = callback;
        this.fragmentType = FragmentType.Rubino;
        this.fragmentName = "RubinoAltTextActivity";
        isSmallActionBar = true;
        isFullScreen = DimensionHelper.isShowstoryNeedFullScreen();
        needLockOrientation = true;
        this.dismissAnimationType = ActionBarAnimationType.ALPHA;
        this.presentAnimationType = ActionBarAnimationType.ALPHA;
        this.fragmentAnimationDuration = 150f;
        this.swipeBackEnabled = false;
        setInPreviewMode(true);
    }

    @Override
    public View createView(Context context) {
        rtlLayout = true;

        if (actionBar != null) {
            actionBar.setRtlLayout(true);
            actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
            actionBar.setTitle(LocaleController.getString(R.string.alt_text));

            ActionBarMenu menu = actionBar.createMenu();
            ActionBarMenuItem item = menu.addItemWithWidth(2, R.drawable.ic_done_blue, AndroidUtilities.dp(56));
            item.getImageView().setVisibility(View.VISIBLE);

            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    // Id 2 is the done item added above and passes the array to the callback
                    // before closing; -1 and 1 only close, so any text written there is dropped.
                    if ((id == -1 || id == 1)) {
                        finishFragment();
                    } else if (id == 2) {
                        // Apply the changes to mediaList
                        callback.applyChangesToMediaList(altTextArray);
                        // Close the activity
                        finishFragment();
                    }
                }
            });
        }

        containerView = new FrameLayout(context);
        containerView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        initViews(context);

        fragmentView = containerView;
        // Sets the whole fragment tree to left-to-right even though the action bar was set to RTL,
        // so cells run left to right in every locale.
        ViewCompat.setLayoutDirection(fragmentView, ViewCompat.LAYOUT_DIRECTION_LTR);
        return fragmentView;
    }

    private void initViews(Context context) {
        TextView textView = ViewHelper.createTextViewGrayRubino(context, 14, false);
        textView.setText(LocaleController.getString(R.string.visual_impairements_description));
        containerView.addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                Gravity.TOP, 16, 16, 16, 16));

        FrameLayout mediaFrameLayout = new FrameLayout(context);
        mediaFrameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        // The same count drives the scroller, the loop and the margin of the last cell.
        int count = (isEditPost) ? currentFiles.size() : currentMediaEntries.size();
        // Passes the scroller the item count, the cell width converted back to pixels, and a 16dp
        // value.
        SSHHorizontalScrollView scrollView = new SSHHorizontalScrollView(getParentActivity(), count, (int) (width * AndroidUtilities.density), AndroidUtilities.dp(16));
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout linearLayout = new LinearLayout(getParentActivity());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0; i < count; i++) {
            MediaCell mediaCell;
            if (isEditPost) {
                mediaCell = new MediaCell(getParentActivity(), currentFiles.get(i));
            } else {
                mediaCell = new MediaCell(getParentActivity(), currentMediaEntries.get(i));
            }
            // The index is stored on both the cell and its text box, so onMediaCellClicked can
            // read it from whichever one was tapped.
            mediaCell.setTag(i);
            mediaCell.getEditText().setTag(i);
            mediaCell.setOnClickListener(this::onMediaCellClicked);
            mediaCell.getEditText().setOnClickListener(this::onMediaCellClicked);
            // The outer cells get 16 on their outer side and 8 between neighbours; with 3 cells
            // the left/right margins are 16/8, 8/8 and 8/16. The height is the image square plus
            // two thirds of it for the text box.
            linearLayout.addView(mediaCell, LayoutHelper.createLinear(width, width + width * 2 / 3, Gravity.CENTER,
                    i == 0 ? 16 : 8, 0,
                    i == count - 1 ? 16 : 8, 0));
            mediaViews.append(i, mediaCell);
        }

        scrollView.setDelegate(new SSHHorizontalScrollView.OnScrollListener() {
            @Override
            public void onStartScrolling() {
            }

            @Override
            public void onIdleScrolling(int index) {
                // Keeps the index the scroller reports once it settles.
                currentIndexMedia = index;
            }
        });

        scrollView.addView(linearLayout);
        mediaFrameLayout.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT, Gravity.CENTER));

        // The frame is exactly as tall as one cell, so the scroller holds a single row.
        containerView.addView(mediaFrameLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT,
                width + width * 2 / 3, Gravity.TOP, 0, 56, 0, 0));
        // Replaces the top margin of 56 given just above with the two status-bar values added
        // together, in pixels; the cast holds because FrameLayout's params extend
        // MarginLayoutParams.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mediaFrameLayout.getLayoutParams();
        layoutParams.topMargin = AndroidUtilities.statusBarHeight + AndroidUtilities.getStatusBarHeight(getContext());
    }

    private void onMediaCellClicked(View v) {
        // The tag is the index set in initViews. The lambdas capture pos, so a result always lands
        // in the slot and cell that was tapped, overwriting any earlier text there.
        int pos = (int) v.getTag();
        if (isEditPost) {
            RubinoWriteAltTextActivity rubinoWriteAltTextActivity = new RubinoWriteAltTextActivity(currentFiles.get(pos), result -> {
                altTextArray[pos] = result;
                mediaViews.get(pos).getEditText().setText(result);
            });
            presentFragment(rubinoWriteAltTextActivity);
        } else {
            RubinoWriteAltTextActivity rubinoWriteAltTextActivity = new RubinoWriteAltTextActivity(currentMediaEntries.get(pos), result -> {
                altTextArray[pos] = result;
                mediaViews.get(pos).getEditText().setText(result);
            });
            presentFragment(rubinoWriteAltTextActivity);
        }
    }

    public interface MediaAltTextCallback {
        void applyChangesToMediaList(String[] altTextArray);
    }


    /**
     * A vertical stack with an image box of width dp on top and, below it, a text box two thirds
     * of that height with 2 of bottom margin.
     */
    private static class MediaCell extends FrameLayout {
        @NonNull
        private final LinearLayout linearLayout;
        public EditText editText;

        public MediaCell(Context context, RGHMediaHelper.PhotoEntry photoEntry) {
            super(context);
            ImageView imageView = new ImageView(context);
            // Prefills the box with the entry's existing alt text; null leaves only the hint.
            editText = createEditText(photoEntry.altText);
            setData(photoEntry, imageView);
            this.linearLayout = new LinearLayout(context);
            this.linearLayout.setOrientation(LinearLayout.VERTICAL);
            this.linearLayout.addView(imageView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, width,
                    Gravity.TOP));
            this.linearLayout.addView(editText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT,
                    width * 2 / 3, Gravity.BOTTOM, 0, 0, 0, 2));
            addView(this.linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                    Gravity.TOP));
        }

        public MediaCell(Context context, PostFileObject postFileObject) {
            super(context);
            ImageView imageView = new ImageView(context);
            editText = createEditText(postFileObject.getAlt_text());
            setData(postFileObject, imageView);
            this.linearLayout = new LinearLayout(context);
            this.linearLayout.setOrientation(LinearLayout.VERTICAL);
            this.linearLayout.addView(imageView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, width,
                    Gravity.TOP));
            this.linearLayout.addView(editText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT,
                    width * 2 / 3, Gravity.BOTTOM, 0, 0, 0, 2));
            addView(this.linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT,
                    Gravity.TOP));
        }

        public void setData(RGHMediaHelper.PhotoEntry entry, ImageView mediaImageView) {
            // Uses the full bitmap when present and the thumbnail otherwise; with neither, the
            // image stays blank.
            Bitmap bitmap = entry.bitmap != null ? entry.bitmap : entry.thumbBitmap;
            if (bitmap != null) {
                GlideHelper.loadRoundBitmap(getContext(), bitmap, 1, mediaImageView);
            }
        }

        public void setData(PostFileObject postFileObject, ImageView mediaImageView) {
            String url;
            // A null file leaves the image blank; otherwise its image URL is loaded with rounded
            // corners.
            if (postFileObject != null) {
                url = postFileObject.getImageUrl();
                GlideHelper.loadRoundedCorner(getContext(), mediaImageView, url, 1, 0);
            }
        }

        @NonNull
        public EditTextBoldCursor createEditText(String text) {
            EditTextBoldCursor editText = new EditTextBoldCursor(getContext());
            editText.setHint(LocaleController.getString(R.string.write_alt_text_hint));
            if (text != null) {
                editText.setText(text);
            }
            // Multi-line text at 15sp with 8dp padding, aligned to the start side for the locale.
            editText.setSingleLine(false);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            editText.setHintTextColor(Theme.getColor(Theme.key_dialogTextHint));
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
            editText.setTypeface(Theme.getRubinoTypeFaceRegular());
            editText.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
            editText.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
            editText.setBackgroundResource(R.drawable.bg_alt_text_grey);
            // Clickable but not focusable, so a tap fires the click listener that opens the writer
            // screen instead of giving the box keyboard focus.
            editText.setClickable(true);
            editText.setFocusable(false);
            return editText;
        }

        public EditText getEditText() {
            return editText;
        }
    }
}
