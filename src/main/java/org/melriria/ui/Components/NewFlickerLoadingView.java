package org.melriria.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;

import java.util.ArrayList;

/**
 * A loading placeholder: grey shapes with a light band sweeping over them. The shapes of one
 * item are repeated across (the item count set by setItemSize) and down until the view is full.
 * The caller may give the item's shapes; otherwise the view type picks them: a row with an avatar
 * and two text lines (ROW types), a grid of squares when gridColumnCount is above 1, or one
 * rounded rectangle filling the item.
 */
public class NewFlickerLoadingView extends View {

    public static final int REEL_ROW_TYPE = 30;
    public static final int SEARCH_ROW_TYPE = 32;
    public static final int POST_GRID_TYPE = 33;

    private static final long SWEEP_DURATION = 1200;

    public String colorString = "#FFE0E0E0";
    public String colorString2 = "#FFF5F5F5";
    public int gridColumnCount;
    public int parentWidth;
    public int parentHeight;
    public ArrayList<ShapeObject> shapeObjects;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();
    private LinearGradient gradient;
    private int gradientWidth;
    private String gradientColors;

    private int viewType;
    private int itemCount = 1;
    private int itemWidth;
    private int itemHeight;
    private int itemSpacing;
    private float offsetY;

    public NewFlickerLoadingView(Context context) {
        super(context);
    }

    public void setViewType(int type) {
        viewType = type;
        invalidate();
    }

    /**
     * The size the view takes when its layout does not fix one, and how far down the shapes
     * start, all in pixels.
     */
    public void setParentSize(int width, int height, float offsetY) {
        parentWidth = width;
        parentHeight = height;
        this.offsetY = offsetY;
        requestLayout();
        invalidate();
    }

    /**
     * Count items of the given size in pixels, side by side with spacing between them. The
     * parent size becomes the size of that row.
     */
    public void setItemSize(int count, int width, int height, int spacing) {
        itemCount = Math.max(1, count);
        itemWidth = width;
        itemHeight = height;
        itemSpacing = spacing;
        parentWidth = itemCount * width + (itemCount - 1) * spacing;
        parentHeight = height;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(parentWidth > 0 ? parentWidth : getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(parentHeight > 0 ? parentHeight : getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        updatePaint(width);

        boolean grid = viewType == POST_GRID_TYPE && gridColumnCount > 1;
        int columns = grid ? gridColumnCount : itemCount;
        int spacing = grid ? AndroidUtilities.dp(1) : itemSpacing;
        int w = grid ? (width - (columns - 1) * spacing) / columns : (itemWidth > 0 ? itemWidth : width);
        int h = grid ? w : (itemHeight > 0 ? itemHeight : height);
        if (w <= 0 || h <= 0) {
            return;
        }

        for (float y = offsetY; y < height; y += h + (grid ? spacing : 0)) {
            for (int column = 0; column < columns; column++) {
                float x = column * (w + spacing);
                if (x >= width) {
                    break;
                }
                drawItem(canvas, x, y, w, h, grid);
            }
        }
        if (isAttachedToWindow() && getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }

    private void drawItem(Canvas canvas, float x, float y, int w, int h, boolean grid) {
        if (shapeObjects != null && !shapeObjects.isEmpty()) {
            for (ShapeObject shape : shapeObjects) {
                shape.draw(canvas, paint, x, y);
            }
        } else if (grid) {
            canvas.drawRect(x, y, x + w, y + h, paint);
        } else if (viewType == REEL_ROW_TYPE || viewType == SEARCH_ROW_TYPE || viewType == POST_GRID_TYPE) {
            int padding = AndroidUtilities.dp(16);
            float avatar = h * 0.6f;
            float cy = y + h / 2f;
            canvas.drawCircle(x + padding + avatar / 2f, cy, avatar / 2f, paint);
            float left = x + padding * 1.75f + avatar;
            float textWidth = w - (left - x) - padding;
            float lineHeight = AndroidUtilities.dp(10);
            float radius = lineHeight / 2f;
            rect.set(left, cy - lineHeight - AndroidUtilities.dp(3), left + textWidth * 0.6f, cy - AndroidUtilities.dp(3));
            canvas.drawRoundRect(rect, radius, radius, paint);
            rect.set(left, cy + AndroidUtilities.dp(3), left + textWidth * 0.35f, cy + AndroidUtilities.dp(3) + lineHeight);
            canvas.drawRoundRect(rect, radius, radius, paint);
        } else {
            float radius = AndroidUtilities.dp(8);
            rect.set(x, y, x + w, y + h);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    private void updatePaint(int width) {
        String colors = colorString + colorString2;
        if (gradient == null || gradientWidth != width || !colors.equals(gradientColors)) {
            int color = Color.parseColor(colorString);
            int color2 = Color.parseColor(colorString2);
            gradient = new LinearGradient(0, 0, width, 0, new int[]{color, color2, color}, null, Shader.TileMode.CLAMP);
            gradientWidth = width;
            gradientColors = colors;
            paint.setShader(gradient);
        }
        // The light band moves from off the left edge to off the right edge, then starts again.
        float progress = (SystemClock.elapsedRealtime() % SWEEP_DURATION) / (float) SWEEP_DURATION;
        matrix.setTranslate(-width + 2 * width * progress, 0);
        gradient.setLocalMatrix(matrix);
    }
}
