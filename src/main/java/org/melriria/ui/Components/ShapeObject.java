package org.melriria.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.melriria.messenger.AndroidUtilities;

/**
 * One placeholder shape of a loading view: a rounded rectangle in item coordinates.
 */
public class ShapeObject {

    public final RectF rect;
    public final float radius;

    ShapeObject(RectF rect, float radius) {
        this.rect = rect;
        this.radius = radius;
    }

    /**
     * A rectangle with 8 dp corners.
     */
    public static ShapeObject createRoundRect(RectF rect) {
        return new ShapeObject(new RectF(rect), AndroidUtilities.dp(8));
    }

    void draw(Canvas canvas, Paint paint, float offsetX, float offsetY) {
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.drawRoundRect(rect, radius, radius, paint);
        canvas.restore();
    }
}
