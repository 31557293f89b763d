/*
 * Builds the caption step for composing or editing a post: a horizontal, snapping strip of media
 * previews sits above a multi-line caption field and a hashtag shortcut. One of the two setPost
 * overloads fills either the local photo entries or the server file list. The isEdit flag, fixed
 * at construction, tells the adapter which list to read. Each preview is a CoverImageView whose
 * measured size follows the reel or crop aspect ratio. For reels, a short tap opens the cover
 * editor for that item.
 */
package ir.jallavan.rubinonew.ui.cells;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import syviRel.helper.GlideHelper;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import app.rbmain.a.R;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rubinonew.model.PostFileObject;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.ui.RubinoCreateCoverFragment;
import ir.velsavan.iptv.helper.InputFilterHelper;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MediaController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.ViewHelper;

public class RubinoCaptionAndPhotoCell extends LinearLayout {

    private final EditTextBoldCursor editText;
    private final RecyclerListView imagePreviewList;
    private final ListAdapter listAdapter;
    private final OptionTextView hashtagOption;
    /**
     * Photo entries of a post being composed; the strip shows them only when isEdit is false.
     */
    private final ArrayList<RGHMediaHelper.PhotoEntry> entryList = new ArrayList<>();
    /**
     * Server files of a post being edited; the strip shows them only when isEdit is true.
     */
    private final ArrayList<PostFileObject> fileList = new ArrayList<>();
    private boolean needDivider;
    /**
     * Each CoverImageView reads this when it is constructed and again when it measures, so it
     * decides both the preview shape and whether taps are handled.
     */
    private boolean isReel;
    /**
     * Starts true, and nothing in this class changes it, so the edit-cover label stays hidden and
     * onClick ignores taps in edit mode.
     */
    private boolean editCoverDisable = true;
    private boolean isEdit;

    public RubinoCaptionAndPhotoCell(Context context, boolean isEdit) {
        this(context, 16, isEdit);
    }

    public RubinoCaptionAndPhotoCell(Context context, int margin, boolean isEdit) {
        super(context);

        this.isEdit = isEdit;
        setOrientation(VERTICAL);
        imagePreviewList = new RecyclerListView(context);
        imagePreviewList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        listAdapter = new ListAdapter(context);
        imagePreviewList.setAdapter(listAdapter);
        imagePreviewList.setClipToPadding(false);
        SnapHelper pagerSnapHelper = new LinearSnapHelper();
        // LinearSnapHelper settles a fling on the preview nearest the centre rather than paging
        // one item at a time.
        pagerSnapHelper.attachToRecyclerView(imagePreviewList);
        addView(imagePreviewList, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));


        editText = new EditTextBoldCursor(context);
        editText.setHint(LocaleController.getString("ShareSendTo", R.string.rubinoAddCaption));
        editText.setSingleLine(false);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setBackgroundDrawable(null);
        editText.setHintTextColor(Theme.getColor(Theme.key_dialogTextHint));
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setCursorColor(Theme.getColor(Theme.key_dialogTextBlack));
        editText.setCursorSize(AndroidUtilities.dp(12));
        editText.setCursorWidth(1.5f);
        editText.setTypeface(Theme.getRubinoTypeFaceRegular());
        editText.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        editText.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);

        addView(editText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, margin, 16, margin, 8));
        // setFilters replaces the field's filter array, so only the first filter the helper builds
        // is active.
        editText.setFilters(new InputFilter[]{InputFilterHelper.getFilter(2200, 64, editText)[0]});
        hashtagOption = new OptionTextView(context);
        hashtagOption.setText(LocaleController.getString(R.string.rubinoHashtagPostOption));
        // Appends '#' at the end of the caption, not at the cursor, then moves the cursor after it
        // and opens the keyboard. Any exception is swallowed.
        hashtagOption.setOnClickListener(view -> {
            try {
                editText.setText(editText.getText() + "#");
                editText.setSelection(editText.getText().length());
                editText.requestFocus();
                AndroidUtilities.showKeyboard(editText);
            } catch (Exception ignore) {
            }
        });

        addView(hashtagOption, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT, margin, 16, margin, 8));
    }

    /**
     * Replaces len characters starting at startIndex and puts the cursor just after the inserted
     * text: on "hi #ab", (3, 3, "#abc ") gives "hi #abc " with the cursor at 8. A negative or
     * too-large startIndex throws inside the try and leaves the caption untouched, while an end
     * past the text is clamped. The text is rebuilt as a plain string, so any spans are dropped.
     */
    public void replaceText(int startIndex, int len, String text) {
        if (editText == null)
            return;
        try {
            StringBuilder stringBuilder = new StringBuilder(editText.getText());
            stringBuilder.replace(startIndex, startIndex + len, text);
            editText.setText(stringBuilder.toString());
            editText.setSelection(startIndex + text.length());
        } catch (Exception e) {
        }
    }

    /**
     * Fills the strip for a post being composed. The hashtag shortcut is only ever hidden here and
     * never shown again. isReel is only switched on, so one reel entry keeps it true across later
     * calls. A null caption leaves whatever text the field already has.
     */
    public void setPost(RubinoDraftManager.RubinoSendingPost rubinoSendingPost, boolean needDivider) {
        this.needDivider = needDivider;

        if (rubinoSendingPost.show_type != PostTypeEnum.Reels)
            hashtagOption.setVisibility(GONE);

        entryList.clear();
        if (rubinoSendingPost.entryList != null) {
            for (RGHMediaHelper.PhotoEntry photoEntry : rubinoSendingPost.entryList) {
                if (!isReel)
                    isReel = photoEntry.isReel;

                entryList.add(photoEntry);
            }
        }

        if (rubinoSendingPost.caption != null)
            getEditText().setText(rubinoSendingPost.caption);

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the strip for a post being edited from its server file list. A null list leaves the
     * strip empty, and a null caption keeps the current text.
     */
    public void setPost(RubinoNewPostObject rubinoNewPostObject, boolean needDivider) {
        this.needDivider = needDivider;

        // Unlike the other overload, this assigns isReel outright, so it can also turn it off.
        isReel = rubinoNewPostObject.isReels();

        if (!rubinoNewPostObject.isReels())
            hashtagOption.setVisibility(GONE);

        fileList.clear();
        if (rubinoNewPostObject.getPost().getFile_list() != null)
            fileList.addAll(rubinoNewPostObject.getPost().getFile_list());

        if (rubinoNewPostObject.getPost().getCaption() != null)
            getEditText().setText(rubinoNewPostObject.getPost().getCaption());

        listAdapter.notifyDataSetChanged();
    }

    public EditTextBoldCursor getEditText() {
        return editText;
    }

    /**
     * When visible, returns the measured height plus 20 dp (30 px at density 2 gives 70 px); when
     * gone, returns a flat 4 dp. The measured height is only meaningful after a layout pass.
     */
    public int getHashtagOptionHeight() {
        return hashtagOption.getVisibility() == VISIBLE ? hashtagOption.getMeasuredHeight() + AndroidUtilities.dp(20) : AndroidUtilities.dp(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (needDivider) {
            // The divider sits on the last pixel row, inset by the horizontal padding.
            canvas.drawLine(getPaddingLeft(), getHeight() - 1, getWidth() - getPaddingRight(), getHeight() - 1, Theme.getDividerPaint());
        }
    }

    private static class OptionTextView extends TextView {
        public OptionTextView(Context context) {
            super(context);
            setTypeface(Theme.getRubinoTypeFaceRegular());
            setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(4), Theme.getColor(Theme.key_dialogTextHint)));
            setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
            setTextColor(Theme.getColor(Theme.key_chats_unreadCounterText));
        }
    }

    private class ListAdapter extends RecyclerListView.SelectionAdapter {
        private final Context mContext;

        ListAdapter(Context context) {
            mContext = context;
        }

        /**
         * Rows are not selectable through the list; CoverImageView handles its own touches.
         */
        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new CoverImageView(mContext);
            // Every preview gets a fixed 265 dp square slot, and the image inside is then sized by
            // aspect ratio.
            view.setLayoutParams(new RecyclerView.LayoutParams(AndroidUtilities.dp(265), AndroidUtilities.dp(265)));
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CoverImageView coverImageView = (CoverImageView) holder.itemView;
            // isEdit picks the backing list, matching getItemCount. The bounds check skips binding
            // rather than throwing.
            if (isEdit) {
                if (position >= 0 && position < fileList.size()) {
                    coverImageView.setData(fileList.get(position));
                }
            } else {
                if (position >= 0 && position < entryList.size()) {
                    coverImageView.setData(entryList.get(position));
                }
            }
        }

        @Override
        public int getItemCount() {
            return isEdit ? fileList.size() : entryList.size();
        }
    }

    private class CoverImageView extends FrameLayout {
        private final ImageView imageView;
        private RGHMediaHelper.PhotoEntry currentEntry;
        private PostFileObject currentFile;
        private long pressTime = -1L;
        private AnimatorSet scaleAnimatorIn;
        private AnimatorSet scaleAnimatorOut;

        public CoverImageView(Context context) {
            super(context);
            imageView = new ImageView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Reels use a 9:16 frame: a 530 px tall slot yields a width of 298 px (530 ×
                    // 0.5625, truncated).
                    if (isReel) {
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * 0.5625f), MeasureSpec.EXACTLY);
                    } else {
                        // For posts, the ratio is crop height over crop width. A ratio above 1
                        // keeps the height and narrows the width, so 1.25 on 530 px gives 424 px.
                        // Otherwise the width stays and the height shrinks, so 0.5 on 530 px gives
                        // 265 px.
                        float postAspectRatio = MediaController.getInstance().getAddPostCropArea().height() / MediaController.getInstance().getAddPostCropArea().width();
                        if (postAspectRatio > 1F) {
                            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) / postAspectRatio), MeasureSpec.EXACTLY);
                        } else {
                            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * postAspectRatio), MeasureSpec.EXACTLY);
                        }
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            // Only reels get the edit-cover label and the press-scale animators; other previews
            // get 8 dp side margins instead.
            if (isReel) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

                TextView editCoverTextView = ViewHelper.createTextViewRubino(context, 12, Color.WHITE, true);
                editCoverTextView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(32), ColorUtils.setAlphaComponent(Color.BLACK, 178)));
                editCoverTextView.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
                editCoverTextView.setText(LocaleController.getString("rubinoEditCover", R.string.rubinoEditCover));
                addView(editCoverTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM, LocaleController.isRTL ? 0 : 72, 0, LocaleController.isRTL ? 72 : 0, 12));

                if (editCoverDisable)
                    editCoverTextView.setVisibility(GONE);

                // A press shrinks the cell to 92% over 200 ms, and a release restores it.
                scaleAnimatorIn = new AnimatorSet();
                scaleAnimatorIn.playTogether(
                        ObjectAnimator.ofFloat(this, View.SCALE_X, 1F - 0.08f),
                        ObjectAnimator.ofFloat(this, View.SCALE_Y, 1F - 0.08f)
                );
                scaleAnimatorIn.setDuration(200);

                scaleAnimatorOut = new AnimatorSet();
                scaleAnimatorOut.playTogether(
                        ObjectAnimator.ofFloat(this, View.SCALE_X, 1F),
                        ObjectAnimator.ofFloat(this, View.SCALE_Y, 1F)
                );
                scaleAnimatorOut.setDuration(200);
            } else {
                addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER, 8, 0, 8, 0));
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A holder made before the post turned into a reel has no animators.
            if (isReel && scaleAnimatorIn != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // While the restore animation is still running, the press is not timed.
                    // pressTime then stays -1, so the next release measures a huge interval and
                    // does not click.
                    if (!scaleAnimatorOut.isRunning()) {
                        scaleAnimatorIn.start();
                        pressTime = SystemClock.elapsedRealtime();
                    }
                    // Returning true on DOWN keeps the rest of the gesture coming to this view,
                    // and the DOWN itself never reaches super.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (scaleAnimatorIn.isRunning()) {
                        scaleAnimatorIn.cancel();
                    }

                    scaleAnimatorOut.start();
                    // Only a release within the system tap timeout counts as a click. A longer
                    // hold or a cancelled press just animates.
                    if (event.getAction() == MotionEvent.ACTION_UP && SystemClock.elapsedRealtime() - pressTime <= ViewConfiguration.getTapTimeout())
                        onClick();
                    // Cleared so that a later release without a timed press cannot count as a tap.
                    pressTime = -1L;
                }
            }

            return super.onTouchEvent(event);
        }

        /**
         * In edit mode, the editCoverDisable check returns first. Otherwise, an edit with a bound
         * file opens the cover editor for that file, and any other case falls back to the bound
         * photo entry. Nothing happens if neither item is bound or no activity is available.
         */
        private void onClick() {
            if (ApplicationLoader.applicationActivity == null)
                return;
            if (isEdit && editCoverDisable)
                return;

            if (isEdit && currentFile != null) {
                ApplicationLoader.applicationActivity.presentFragment(new RubinoCreateCoverFragment(currentFile));
            } else if (currentEntry != null) {
                ApplicationLoader.applicationActivity.presentFragment(new RubinoCreateCoverFragment(currentEntry));
            }
        }

        public void setData(PostFileObject data) {
            currentFile = data;
            // Loads the remote image through the app's Glide helper with a corner value of 16.
            String address = data.getImageUrl();
            GlideHelper.loadRoundedCorner(getContext(), imageView, address, 16, 0);
        }

        public void setData(RGHMediaHelper.PhotoEntry data) {
            currentEntry = data;
            Bitmap bitmap = null;
            // Videos and entries without a full bitmap show a thumbnail. While thumbPath is set,
            // it is decoded from disk on every bind and stored in thumbBitmap; otherwise the
            // stored thumbBitmap is used.
            if (data.isVideo || data.bitmap == null) {
                if (data.thumbPath != null) {
                    bitmap = BitmapFactory.decodeFile(data.thumbPath);
                    data.thumbBitmap = bitmap;
                } else {
                    bitmap = data.thumbBitmap;
                }
            } else {
                bitmap = data.bitmap;
            }

            // With no bitmap, nothing is loaded, so a recycled view keeps showing its previous
            // image.
            if (bitmap != null) {
                GlideHelper.loadRoundBitmap(getContext(), bitmap, 16, imageView);
            }

        }
    }
}
