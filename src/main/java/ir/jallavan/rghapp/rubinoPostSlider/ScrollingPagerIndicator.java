package ir.jallavan.rghapp.rubinoPostSlider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;

/**
 * Page dots for a slider. At most visibleDotCount dots are drawn; with more pages the row of dots
 * follows the selected page. With smallEdgeDots the outer dots of a moving row are drawn smaller,
 * showing there are more pages that way.
 */
public class ScrollingPagerIndicator extends View {

    private final int visibleDotCount;
    private final int dotSize;
    private final int spacing;
    private final boolean smallEdgeDots;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int dotColor = 0x80808080;
    private int selectedDotColor = 0xFF3897F0;
    private int dotCount;
    private int currentPosition;
    private float pageOffset;

    public ScrollingPagerIndicator(Context context) {
        this(context, 5, 6, true);
    }

    public ScrollingPagerIndicator(Context context, int visibleDotCount, int dotSizeDp, boolean smallEdgeDots) {
        super(context);
        this.visibleDotCount = Math.max(1, visibleDotCount);
        this.dotSize = AndroidUtilities.dp(dotSizeDp);
        this.spacing = AndroidUtilities.dp(4);
        this.smallEdgeDots = smallEdgeDots;
    }

    public void setDotColor(int color) {
        dotColor = color;
        invalidate();
    }

    public void setSelectedDotColor(int color) {
        selectedDotColor = color;
        invalidate();
    }

    /** Sets the number of pages; one page or none shows no dots. */
    public void setDotCount(int count) {
        if (dotCount != count) {
            dotCount = Math.max(0, count);
            currentPosition = Math.min(currentPosition, Math.max(0, dotCount - 1));
            pageOffset = 0;
            requestLayout();
            invalidate();
        }
    }

    public void setCurrentPosition(int position) {
        currentPosition = Math.max(0, Math.min(position, Math.max(0, dotCount - 1)));
        pageOffset = 0;
        invalidate();
    }

    /** Follows a pager's scroll: position is the left page, offset how far (0..1) the next one has come in. */
    public void onPageScrolled(int position, float offset) {
        if (position < 0 || position >= dotCount) {
            return;
        }
        currentPosition = position;
        pageOffset = position == dotCount - 1 ? 0 : Math.max(0f, Math.min(1f, offset));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int shown = Math.min(dotCount, visibleDotCount);
        int width = shown > 0 ? shown * dotSize + (shown - 1) * spacing : 0;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(dotSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (dotCount <= 1) {
            return;
        }
        int shown = Math.min(dotCount, visibleDotCount);
        // The first page in view: the selected one is kept in the middle when possible.
        int first = Math.max(0, Math.min(currentPosition - shown / 2, dotCount - shown));
        float step = dotSize + spacing;
        float startX = (getWidth() - (shown * dotSize + (shown - 1) * spacing)) / 2f + dotSize / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < shown; i++) {
            int page = first + i;
            float radius = dotSize / 2f;
            boolean edge = (i == 0 && first > 0) || (i == shown - 1 && first + shown < dotCount);
            if (smallEdgeDots && edge) {
                radius *= 0.6f;
            }
            float selected;
            if (page == currentPosition) {
                selected = 1f - pageOffset;
            } else if (page == currentPosition + 1) {
                selected = pageOffset;
            } else {
                selected = 0f;
            }
            paint.setColor(blend(dotColor, selectedDotColor, selected));
            canvas.drawCircle(startX + i * step, cy, radius, paint);
        }
    }

    private static int blend(int from, int to, float t) {
        int a = (int) (((from >>> 24) & 0xff) + (((to >>> 24) & 0xff) - ((from >>> 24) & 0xff)) * t);
        int r = (int) (((from >> 16) & 0xff) + (((to >> 16) & 0xff) - ((from >> 16) & 0xff)) * t);
        int g = (int) (((from >> 8) & 0xff) + (((to >> 8) & 0xff) - ((from >> 8) & 0xff)) * t);
        int b = (int) ((from & 0xff) + ((to & 0xff) - (from & 0xff)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
