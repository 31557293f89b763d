package ir.velsavan.iptv.UIView;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that lays its visible children out in one row, like a horizontal LinearLayout with equal
 * weights: each child gets an equal share of the width, the row is as tall as the tallest child.
 * The first child stands at the start side (right in right-to-left layouts).
 */
public class FrameLayoutLikeLinear extends FrameLayout {

    public FrameLayoutLikeLinear(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = visibleChildCount();
        int height = 0;
        if (count > 0) {
            int childWidth = MeasureSpec.makeMeasureSpec(width / count, MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                child.measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
        }
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = visibleChildCount();
        if (count == 0) {
            return;
        }
        int width = right - left;
        int cellWidth = width / count;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int x = rtl ? width - (index + 1) * cellWidth : index * cellWidth;
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            index++;
        }
    }

    private int visibleChildCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                count++;
            }
        }
        return count;
    }
}
