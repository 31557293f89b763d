package ir.jallavan.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.MediaController;
import org.melriria.messenger.VideoEditedInfo;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RLottieDrawable;

import java.util.ArrayList;
import java.util.List;

import app.rbmain.a.R;

/**
 * The paint tool of the reel editor. The user draws with a finger in the chosen colour and brush
 * width (the side bar), and adds text labels ("Aa") that can be typed and dragged. Strokes go
 * straight into a copy of the given paint bitmap; labels stay views until {@link #getBitmap}
 * bakes them in and lists them as text entities. Finger strokes reach the tool through
 * {@link #onTouch}, forwarded by the editor's media container in this view's coordinates.
 *
 * The drawing surface is centred in this view at the given height (the media's size in paint
 * mode) and moved by the offset translation while the editor animates in and out. Earlier
 * entities arrive already baked into the bitmap and are passed on unchanged.
 *
 * Subclasses are told when a label is added (onTextAdd) and when the keyboard should be measured
 * again (updateKeyboard). This tool has no sticker or emoji panel, so the sticker hooks are never
 * called and the emoji padding is always 0.
 */
public class RubinoPhotoPaintView extends FrameLayout {

    private static final int[] COLORS = {Color.WHITE, Color.BLACK, 0xffff3b30, 0xffff9500, 0xffffcc00, 0xff34c759, 0xff007aff, 0xffaf52de};
    private static final byte ENTITY_TYPE_TEXT = 1;

    public final FrameLayout overlayLayout;
    public final FrameLayout entitiesView;
    public final WeightChooserView weightChooserView;
    public final FrameLayout bottomLayout;
    public final LinearLayout tabsLayout;
    public final ImageView cancelButton;
    public final ImageView doneButton;
    public boolean keyboardVisible;

    private final RenderView renderView;
    private final Bitmap paintBitmap;
    private final Canvas paintCanvas;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path strokePath = new Path();
    private final ArrayList<VideoEditedInfo.MediaEntity> initialEntities = new ArrayList<>();
    private final ArrayList<EditText> textEntities = new ArrayList<>();
    private final int renderWidth;
    private final int renderHeight;
    private final float cornerRadius;
    private final Runnable onInit;

    private int currentColor = Color.WHITE;
    private float offsetTranslationX;
    private float offsetTranslationY;
    private float translateY;
    private boolean changed;
    private boolean animating;
    private EditText currentText;
    private float lastX;
    private float lastY;
    private boolean skipStroke;
    private Runnable onDoneButtonClicked;

    public RubinoPhotoPaintView(Context context, Activity activity, int currentAccount, Bitmap bitmap, Bitmap originalBitmap, int originalRotation,
                                ArrayList<VideoEditedInfo.MediaEntity> entities, MediaController.CropState cropState, int cornerRadius, int bitmapHeight,
                                Runnable onInit, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.onInit = onInit;
        this.cornerRadius = cornerRadius;
        paintBitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        paintCanvas = new Canvas(paintBitmap);
        renderHeight = bitmapHeight > 0 ? bitmapHeight : paintBitmap.getHeight();
        renderWidth = Math.round(paintBitmap.getWidth() * (renderHeight / (float) paintBitmap.getHeight()));
        if (entities != null) {
            initialEntities.addAll(entities);
        }

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        renderView = new RenderView(context);
        addView(renderView, new LayoutParams(renderWidth, renderHeight, Gravity.CENTER));

        entitiesView = new FrameLayout(context);
        addView(entitiesView, new LayoutParams(renderWidth, renderHeight, Gravity.CENTER));

        overlayLayout = new FrameLayout(context);
        addView(overlayLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        weightChooserView = new WeightChooserView(context);
        overlayLayout.addView(weightChooserView, LayoutHelper.createFrame(36, 220, Gravity.LEFT | Gravity.CENTER_VERTICAL, 8, 0, 0, 0));

        bottomLayout = new FrameLayout(context);
        overlayLayout.addView(bottomLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.BOTTOM));

        cancelButton = new ImageView(context);
        cancelButton.setScaleType(ImageView.ScaleType.CENTER);
        cancelButton.setImageResource(R.drawable.ic_arrow_back_white);
        bottomLayout.addView(cancelButton, LayoutHelper.createFrame(56, 56, Gravity.LEFT | Gravity.CENTER_VERTICAL));

        doneButton = new ImageView(context);
        doneButton.setScaleType(ImageView.ScaleType.CENTER);
        doneButton.setImageResource(R.drawable.ic_done_blue);
        doneButton.setOnClickListener(v -> {
            finishTextEditing();
            if (onDoneButtonClicked != null) {
                onDoneButtonClicked.run();
            }
        });
        bottomLayout.addView(doneButton, LayoutHelper.createFrame(56, 56, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        tabsLayout = new LinearLayout(context);
        tabsLayout.setOrientation(LinearLayout.HORIZONTAL);
        tabsLayout.setGravity(Gravity.CENTER);
        bottomLayout.addView(tabsLayout, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        for (int color : COLORS) {
            View swatch = new View(context);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(color);
            drawable.setStroke(AndroidUtilities.dp(2), Color.WHITE);
            swatch.setBackground(drawable);
            swatch.setOnClickListener(v -> setColor(color));
            tabsLayout.addView(swatch, LayoutHelper.createLinear(22, 22, Gravity.CENTER_VERTICAL, 3, 0, 3, 0));
        }
        TextView textButton = new TextView(context);
        textButton.setText("Aa");
        textButton.setTextColor(Color.WHITE);
        textButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        textButton.setGravity(Gravity.CENTER);
        textButton.setOnClickListener(v -> addText());
        tabsLayout.addView(textButton, LayoutHelper.createLinear(40, 40, Gravity.CENTER_VERTICAL, 6, 0, 0, 0));

        setColor(Color.WHITE);
    }

    public View getView() {
        return this;
    }

    public View getCancelView() {
        return cancelButton;
    }

    public void setOnDoneButtonClickedListener(Runnable runnable) {
        onDoneButtonClicked = runnable;
    }

    private void setColor(int color) {
        currentColor = color;
        weightChooserView.invalidate();
        if (currentText != null) {
            currentText.setTextColor(color);
        }
    }

    /*
     * Drawing
     */

    /** A finger stroke on the drawing surface, in this view's coordinates. */
    public void onTouch(MotionEvent event) {
        if (animating) {
            return;
        }
        float x = event.getX() - renderView.getX();
        float y = event.getY() - renderView.getY();
        float scale = paintBitmap.getWidth() / (float) renderWidth;
        x *= scale;
        y *= scale;
        if (skipStroke && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                skipStroke = currentText != null;
                if (currentText != null) {
                    finishTextEditing();
                    return;
                }
                strokePaint.setColor(currentColor);
                strokePaint.setStrokeWidth(weightChooserView.getWeight() * scale);
                strokePath.reset();
                strokePath.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                renderView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                strokePath.lineTo(x, y);
                paintCanvas.drawPath(strokePath, strokePaint);
                strokePath.reset();
                changed = true;
                renderView.invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                strokePath.reset();
                renderView.invalidate();
                break;
        }
    }

    /*
     * Text labels
     */

    private void addText() {
        finishTextEditing();
        EditText text = new EditText(getContext());
        text.setBackground(null);
        text.setTextColor(currentColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        text.setGravity(Gravity.CENTER);
        text.setImeOptions(EditorInfo.IME_ACTION_DONE);
        text.setSingleLine(false);
        text.setOnTouchListener(new OnTouchListener() {
            float downX;
            float downY;
            boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX() - v.getTranslationX();
                        downY = event.getRawY() - v.getTranslationY();
                        moved = false;
                        return currentText != v;
                    case MotionEvent.ACTION_MOVE:
                        if (currentText != v) {
                            v.setTranslationX(event.getRawX() - downX);
                            v.setTranslationY(event.getRawY() - downY);
                            moved = true;
                            changed = true;
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                        if (currentText != v && !moved) {
                            finishTextEditing();
                            startTextEditing((EditText) v);
                            return true;
                        }
                        return currentText != v;
                }
                return false;
            }
        });
        textEntities.add(text);
        entitiesView.addView(text, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        changed = true;
        startTextEditing(text);
        onTextAdd();
    }

    private void startTextEditing(EditText text) {
        currentText = text;
        text.setFocusableInTouchMode(true);
        text.requestFocus();
        text.setSelection(text.getText().length());
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
        }
        updateKeyboard();
    }

    private void finishTextEditing() {
        if (currentText == null) {
            return;
        }
        EditText text = currentText;
        currentText = null;
        text.clearFocus();
        AndroidUtilities.hideKeyboard(text);
        if (text.getText().toString().trim().isEmpty()) {
            textEntities.remove(text);
            entitiesView.removeView(text);
        }
        updateKeyboard();
    }

    /** True while a text label is being typed. */
    public boolean isCurrentText() {
        return currentText != null;
    }

    /** The bottom of the label being typed, on screen; 0 when none is. */
    public float getSelectedEntityBottom() {
        if (currentText == null) {
            return 0;
        }
        int[] location = new int[2];
        currentText.getLocationOnScreen(location);
        return location[1] + currentText.getHeight() - translateY;
    }

    /** Moves the drawing surface and labels up by {@code y} (negative), e.g. above the keyboard. */
    public void translateY(int y) {
        translateY = y;
        applyTranslation();
    }

    /** No emoji panel belongs to this tool, so it never takes room below the labels. */
    public int getEmojiPadding(boolean panelOnly) {
        return 0;
    }

    /** Refreshes the tool row after the keyboard opened or closed: it stays hidden while typing. */
    public void updatePlusEmojiKeyboardButton() {
        tabsLayout.setVisibility(keyboardVisible ? View.INVISIBLE : View.VISIBLE);
    }

    /*
     * Result
     */

    /** Whether anything was drawn, typed or moved since the tool opened. */
    public boolean hasChanges() {
        return changed;
    }

    /** The paint layer with the labels baked in; the labels are also added to {@code entities}. */
    public Bitmap getBitmap(ArrayList<VideoEditedInfo.MediaEntity> entities, Bitmap[] result) {
        finishTextEditing();
        Bitmap bitmap = paintBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        float scale = bitmap.getWidth() / (float) renderWidth;
        if (entities != null) {
            entities.addAll(initialEntities);
        }
        for (EditText text : textEntities) {
            float left = text.getLeft() + text.getTranslationX();
            float top = text.getTop() + text.getTranslationY();
            canvas.save();
            canvas.scale(scale, scale);
            canvas.translate(left, top);
            text.setCursorVisible(false);
            text.draw(canvas);
            canvas.restore();
            if (entities != null) {
                VideoEditedInfo.MediaEntity entity = new VideoEditedInfo.MediaEntity();
                entity.type = ENTITY_TYPE_TEXT;
                entity.text = text.getText().toString();
                entity.x = left / renderWidth;
                entity.y = top / renderHeight;
                entity.width = text.getWidth() / (float) renderWidth;
                entity.height = text.getHeight() / (float) renderHeight;
                entities.add(entity);
            }
        }
        if (result != null) {
            result[0] = bitmap;
        }
        return bitmap;
    }

    /** Masks (stickers) used in the painting; this tool adds none. */
    public List<TLRPC.InputDocument> getMasks() {
        return new ArrayList<>();
    }

    /** The common loop length of animated entities in ms; this tool has no animated ones. */
    public long getLcm() {
        return 0;
    }

    /** Drops the label views once their content has been taken by getBitmap. */
    public void onCleanupEntities() {
        entitiesView.removeAllViews();
        textEntities.clear();
    }

    /*
     * Placement and life cycle
     */

    public float getOffsetTranslationY() {
        return offsetTranslationY;
    }

    public void setOffsetTranslationX(float x) {
        offsetTranslationX = x;
        applyTranslation();
    }

    public void setOffsetTranslationY(float y, int panTranslationY, int keyboardHeight, boolean animated) {
        offsetTranslationY = y;
        applyTranslation();
    }

    private void applyTranslation() {
        renderView.setTranslationX(offsetTranslationX);
        entitiesView.setTranslationX(offsetTranslationX);
        renderView.setTranslationY(offsetTranslationY + translateY);
        entitiesView.setTranslationY(offsetTranslationY + translateY);
    }

    /** While the editor animates into or out of paint mode, strokes are not taken. */
    public void onAnimationStateChanged(boolean isStart) {
        animating = isStart;
    }

    /** Paint mode is entered: from now on this view shows the painting, not the editor's overlay. */
    public void init() {
        setVisibility(View.VISIBLE);
        if (onInit != null) {
            onInit.run();
        }
    }

    public void onResume() {
        renderView.invalidate();
    }

    public void shutdown() {
        finishTextEditing();
        onDoneButtonClicked = null;
    }

    /*
     * Hooks for the editor
     */

    protected void onOpenCloseStickersAlert(boolean open) {
    }

    protected int getPKeyboardHeight() {
        return 0;
    }

    protected void onEmojiViewCloseByClick() {
    }

    protected void updateKeyboard() {
    }

    protected void didSetAnimatedSticker(RLottieDrawable drawable) {
    }

    protected void onTextAdd() {
    }

    /** Shows the paint bitmap and the stroke being drawn, with rounded corners. */
    private class RenderView extends View {

        private final RectF rect = new RectF();
        private final Path clip = new Path();

        RenderView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            rect.set(0, 0, getWidth(), getHeight());
            clip.reset();
            clip.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(clip);
            canvas.drawBitmap(paintBitmap, null, rect, null);
            float scale = getWidth() / (float) paintBitmap.getWidth();
            canvas.scale(scale, scale);
            canvas.drawPath(strokePath, strokePaint);
            canvas.restore();
        }
    }

    /** A vertical bar: dragging along it sets the brush width, drawn as a dot of that size. */
    public class WeightChooserView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float value = 0.3f;

        WeightChooserView(Context context) {
            super(context);
        }

        /** The brush width in pixels of the drawing surface, from 2 to 30 dp. */
        float getWeight() {
            return AndroidUtilities.dp(2) + value * AndroidUtilities.dp(28);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            value = 1f - Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            paint.setColor(0x66ffffff);
            paint.setStrokeWidth(AndroidUtilities.dp(3));
            canvas.drawLine(cx, AndroidUtilities.dp(8), cx, getHeight() - AndroidUtilities.dp(8), paint);
            paint.setColor(currentColor);
            float cy = (1f - value) * getHeight();
            canvas.drawCircle(cx, Math.max(AndroidUtilities.dp(8), Math.min(getHeight() - AndroidUtilities.dp(8), cy)), getWeight() / 2f, paint);
        }
    }
}
