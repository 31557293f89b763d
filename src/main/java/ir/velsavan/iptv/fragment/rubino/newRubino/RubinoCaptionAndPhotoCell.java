/*
 * Builds the caption step of a post composer: a horizontally snapping strip of media previews, a
 * multiline caption field, and a button that appends '#'. setPost copies the post's media entries
 * into entryList and latches isReel. The preview cells read isReel to choose either a 9:16
 * portrait layout with a press animation or a plain square one. Caption input passes through a
 * filter from InputFilterHelper and through a filter that refuses more '#' characters once the
 * caption holds 15. replaceText takes the same arguments as
 * HashtagContainerView.Delegate.replaceText, so a chosen suggestion can overwrite the typed tag.
 */
package ir.velsavan.iptv.fragment.rubino.newRubino;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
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

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.jallavan.rghapp.RGHMediaHelper;
import ir.velsavan.iptv.helper.InputFilterHelper;
import ir.velsavan.iptv.insta.RubinoDraftManager;
import ir.velsavan.iptv.model.Rubino;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.ViewHelper;

public class RubinoCaptionAndPhotoCell extends LinearLayout {
    private final EditTextBoldCursor editText;
    private final ListAdapter listAdapter;
    private final RecyclerListView imagePreviewList;
    private final OptionTextView hashtagOption;
    /**
     * Preview entries shown by the adapter, refilled on each setPost.
     */
    private final ArrayList<RGHMediaHelper.PhotoEntry> entryList = new ArrayList<>();
    private boolean needDivider;
    /**
     * Becomes true once any entry of a post is a reel and is never cleared afterwards;
     * CoverImageView reads it at construction and on every measure.
     */
    private boolean isReel;

    public RubinoCaptionAndPhotoCell(Context context, int linearSidePadding) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        imagePreviewList = new RecyclerListView(context);
        imagePreviewList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        listAdapter = new ListAdapter(context);
        imagePreviewList.setAdapter(listAdapter);
        imagePreviewList.setClipToPadding(false);
        // Snaps the strip so that a scroll settles with one preview centred.
        new LinearSnapHelper().attachToRecyclerView(imagePreviewList);
        addView(imagePreviewList, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL
                , 0, 8, 0, 0));

        editText = new EditTextBoldCursor(context);
        editText.setHint(LocaleController.getString("ShareSendTo", R.string.rubinoAddCaption));
        editText.setSingleLine(false);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setBackgroundDrawable(null);
        editText.setHintTextColor(Theme.getColor(Theme.key_dialogTextHint));
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setCursorColor(Theme.getColor(Theme.key_dialogTextBlack));
        editText.setCursorSize(AndroidUtilities.dp(12));
        editText.setCursorWidth(1.5f);
        editText.setTypeface(Theme.getRubinoTypeFaceRegular());
        editText.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        editText.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        addView(editText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP
                , linearSidePadding, 16, linearSidePadding, 8));
        // Only the first filter returned by the helper is kept, combined with the hashtag limit
        // below.
        InputFilter[] filters = InputFilterHelper.getFilter(2200, 64, editText);
        editText.setFilters(new InputFilter[]{filters[0], new InputFilter() {
            // rejects further '#' input once the caption already holds 15 of them
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source != null && TextUtils.indexOf(source, '#') != -1) {
                    // Counts the '#' characters in the existing text as its length minus its
                    // length without them. Example: "a #b #c" has length 7, or 5 without '#', so
                    // the count is 2.
                    int count = dest.toString().replace("#", "").length();
                    count = dest.length() - count;
                    // At 15 or more, any input containing a '#' is dropped as a whole, not just
                    // its '#' characters, and the field shakes; returning null keeps the input
                    // unchanged.
                    if (count >= 15) {
                        if (editText != null) {
                            AndroidUtilities.shakeView(editText, 2f, 0);
                        }
                        return "";
                    } else {
                        return null;
                    }
                }

                return null;
            }
        }});

        hashtagOption = new OptionTextView(context);
        hashtagOption.setText(LocaleController.getString(R.string.rubinoHashtagPostOption));
        // Appends '#' at the end of the text rather than at the cursor, then moves the cursor to
        // the end and opens the keyboard; any exception is swallowed.
        hashtagOption.setOnClickListener(view -> {
            try {
                editText.setText(editText.getText() + "#");
                editText.setSelection(editText.getText().length());
                editText.requestFocus();
                AndroidUtilities.showKeyboard(editText);
            } catch (Exception e) {
            }
        });
        addView(hashtagOption, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT
                , LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT, linearSidePadding, 16, linearSidePadding, 8));
    }

    public RubinoCaptionAndPhotoCell(Context context) {
        this(context, 16);
    }

    /**
     * Overwrites the range from startPosition to startPosition + length with hashtag and places
     * the cursor right after it. Example: "hi #ab" with start 3, length 3 and "#abc" becomes "hi
     * #abc" with the cursor at 7. The text is rebuilt as a plain String, so spans in the field are
     * not carried over. A range outside the text throws, and the exception is swallowed, leaving
     * the field unchanged.
     */
    public void replaceText(int startPosition, int length, String hashtag) {
        if (editText == null)
            return;

        try {
            StringBuilder stringBuilder = new StringBuilder(editText.getText());
            stringBuilder = stringBuilder.replace(startPosition, startPosition + length, hashtag);
            editText.setText(stringBuilder.toString());
            editText.setSelection(startPosition + hashtag.length());
        } catch (Exception e) {
        }
    }

    public void setPost(RubinoDraftManager.RubinoSendingPost post, boolean needDivider) {
        this.needDivider = needDivider;
        // Only non-reels posts hide the hashtag option; nothing here shows it again.
        if (post.show_type != Rubino.ShowType.Reels) {
            hashtagOption.setVisibility(GONE);
        }

        entryList.clear();
        if (post.entryList != null) {
            for (RGHMediaHelper.PhotoEntry entry : post.entryList) {
                // The flag latches: once any entry is a reel, it stays true for later entries and
                // later posts.
                if (!isReel) {
                    isReel = entry.isReel;
                }
                entryList.add(entry);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    public EditTextBoldCursor getEditText() {
        return editText;
    }

    public int getHashtagOptionHeight() {
        // The space the option takes in the layout: its measured height plus 20dp when shown, or
        // 4dp when hidden.
        return hashtagOption.getVisibility() == VISIBLE ? hashtagOption.getMeasuredHeight() + AndroidUtilities.dp(20) : AndroidUtilities.dp(4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws a one-pixel divider on the bottom pixel row, inset by the horizontal padding.
        if (needDivider) {
            canvas.drawLine(getPaddingLeft(), getHeight() - 1, getWidth() - getPaddingRight(), getHeight() - 1, Theme.getDividerPaint());
        }
    }

    /**
     * Small pill-shaped label on a rounded, hint-coloured background, used for the hashtag button.
     */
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

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = new CoverImageView(mContext);

            // Every preview gets a 265dp square slot; reel images narrow themselves inside it.
            int w = AndroidUtilities.dp(265);
            view.setLayoutParams(new RecyclerView.LayoutParams(w, w));
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CoverImageView imageView = (CoverImageView) holder.itemView;
            if (position >= 0 && position < entryList.size()) {
                imageView.setData(entryList.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return entryList.size();
        }
    }

    /**
     * One preview tile; its layout is fixed by the value of isReel at the moment it is
     * constructed.
     */
    private class CoverImageView extends FrameLayout {
        private final ImageView imageView;
        private AnimatorSet scaleAnimatorIn;
        private AnimatorSet scaleAnimatorOut;
        private long pressTime = -1;

        public CoverImageView(@NonNull Context context) {
            super(context);

            imageView = new ImageView(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    if (isReel) {
                        // For reels, the width is derived from the height times 0.5625, a 9:16
                        // ratio: a 265dp-tall slot gives an image about 149dp wide.
                        int w = MeasureSpec.getSize(heightMeasureSpec);
                        w = (int) (w * 0.5625f);
                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            };
            if (isReel) {
                // Reel previews fit the whole image in the frame and carry an edit-cover label,
                // plus two 200ms animators that shrink the tile to 92% and restore it to full
                // size.
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));

                TextView textView = ViewHelper.createTextViewRubino(context, 12, Color.WHITE, true);
                textView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(32), ColorUtils.setAlphaComponent(Color.BLACK, (int) (0.7f * 255))));
                textView.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
                textView.setText(LocaleController.getString("rubinoEditCover", R.string.rubinoEditCover));
                addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT
                        , (LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT) | Gravity.BOTTOM
                        , LocaleController.isRTL ? 0 : 72, 0, LocaleController.isRTL ? 72 : 0, 12));
                // The label is added hidden, and nothing in this class shows it.
                textView.setVisibility(GONE);

                scaleAnimatorIn = new AnimatorSet();
                scaleAnimatorIn.playTogether(
                        ObjectAnimator.ofFloat(this, "scaleX", 0.92f),
                        ObjectAnimator.ofFloat(this, "scaleY", 0.92f)
                );
                scaleAnimatorIn.setDuration(200);
                scaleAnimatorOut = new AnimatorSet();
                scaleAnimatorOut.playTogether(
                        ObjectAnimator.ofFloat(this, "scaleX", 1),
                        ObjectAnimator.ofFloat(this, "scaleY", 1)
                );

                scaleAnimatorOut.setDuration(200);
            } else {
                // Non-reel images fill the square, with 8dp side margins.
                addView(imageView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT
                        , Gravity.TOP, 8, 0, 8, 0));
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Non-reel cells, and holders made before the post turned into a reel, have no
            // animators, so they must return before touching them.
            if (!isReel || scaleAnimatorIn == null) {
                return super.onTouchEvent(event);
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A press is ignored while the restore animation is still running; pressTime then
                // stays at -1, so that release cannot count as a tap.
                if (!scaleAnimatorOut.isRunning()) {
                    scaleAnimatorIn.start();
                    pressTime = SystemClock.elapsedRealtime();
                }
                // Consuming DOWN is what lets this view receive the matching UP or CANCEL.
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (scaleAnimatorIn.isRunning()) {
                    scaleAnimatorIn.cancel();
                }
                // Any ongoing shrink is cut off, and the tile always animates back to full size on
                // release or cancel.
                scaleAnimatorOut.start();

                // Only an UP within the system tap timeout of the recorded press counts as a
                // click; CANCEL never does.
                if (event.getAction() == MotionEvent.ACTION_UP && SystemClock.elapsedRealtime() - pressTime <= ViewConfiguration.getTapTimeout()) {
                    onClick();
                }
                pressTime = -1;
            }
            return super.onTouchEvent(event);
        }

        public void setData(RGHMediaHelper.PhotoEntry entry) {
            Bitmap bitmap;
            // Videos and entries without a full bitmap use a thumbnail. A thumbPath is decoded
            // again on every bind and cached into entry.thumbBitmap; otherwise the thumbBitmap
            // already held is used.
            if (entry.isVideo || entry.bitmap == null) {
                if (entry.thumbPath != null) {
                    bitmap = BitmapFactory.decodeFile(entry.thumbPath);
                    entry.thumbBitmap = bitmap;
                } else {
                    bitmap = entry.thumbBitmap;
                }
            } else {
                bitmap = entry.bitmap;
            }

            // With no bitmap, nothing is loaded; otherwise the bitmap goes into the image view
            // through GlideHelper.loadRoundBitmap.
            if (bitmap != null) {
                GlideHelper.loadRoundBitmap(getContext(), bitmap, 16, imageView);
            }
        }

        private void onClick() {

        }
    }
}
