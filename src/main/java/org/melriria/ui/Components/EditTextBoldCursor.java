/*
 * Keeps the cursor's colour, width and height in fields, and each setter stores its value and then
 * rebuilds the cursor drawable through updateCursor, so all three current values are applied
 * together. The handle colour is applied as a filter on the view's own handle drawables. Below API
 * 29 both updateCursor and setHandlesColor return at once, so values are stored but have no
 * visible effect.
 */
package org.melriria.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.EditText;

import org.melriria.messenger.AndroidUtilities;

/**
 * An edit text whose cursor colour, width and height, and selection handle colour can be set.
 * On Android versions before 10 the platform keeps its own cursor and handles.
 */
public class EditTextBoldCursor extends EditText {

    /**
     * Opaque black until setCursorColor is called.
     */
    private int cursorColor = 0xff000000;
    /**
     * Stored in pixels; the default is 2 dp already converted.
     */
    private int cursorWidth = AndroidUtilities.dp(2);
    /**
     * -1 means no set height, since draw() treats any value of 0 or less as the full line height.
     */
    private int cursorSize = -1;

    public EditTextBoldCursor(Context context) {
        super(context);
    }

    public void setCursorColor(int color) {
        cursorColor = color;
        updateCursor();
    }

    /**
     * Cursor height in pixels.
     */
    public void setCursorSize(int size) {
        cursorSize = size;
        updateCursor();
    }

    /**
     * Cursor width in dp.
     */
    public void setCursorWidth(float width) {
        cursorWidth = AndroidUtilities.dp(width);
        updateCursor();
    }

    public void setHandlesColor(int color) {
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        // SRC_IN keeps each handle's shape and alpha but replaces its colour with the given one.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        Drawable left = getTextSelectHandleLeft();
        Drawable right = getTextSelectHandleRight();
        Drawable middle = getTextSelectHandle();
        if (left != null) {
            left.setColorFilter(filter);
            // Passed back so the view uses the filtered drawable.
            setTextSelectHandleLeft(left);
        }
        if (right != null) {
            right.setColorFilter(filter);
            setTextSelectHandleRight(right);
        }
        if (middle != null) {
            middle.setColorFilter(filter);
            setTextSelectHandle(middle);
        }
    }

    private void updateCursor() {
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        // The editor stretches the cursor over the line; a set height keeps only its middle part.
        GradientDrawable cursor = new GradientDrawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                // A line no taller than the set height is drawn whole, because clipping could only
                // cut nothing off.
                if (cursorSize <= 0 || bounds.height() <= cursorSize) {
                    super.draw(canvas);
                    return;
                }
                // For example, bounds from 100 to 160 give centerY 130; cursorSize 40 gives top
                // 110, so only rows 110 to 150 are drawn.
                int top = bounds.centerY() - cursorSize / 2;
                // Save and restore keep the clip from reaching whatever is drawn on the canvas
                // afterwards.
                canvas.save();
                canvas.clipRect(bounds.left, top, bounds.right, top + cursorSize);
                super.draw(canvas);
                canvas.restore();
            }
        };
        cursor.setColor(cursorColor);
        // Height -1 sets no intrinsic height, so the editor's bounds decide it; the width becomes
        // the cursor's intrinsic width.
        cursor.setSize(cursorWidth, -1);
        setTextCursorDrawable(cursor);
    }
}
