/*
 * Draws a row of round colour swatches from COLORS, each centred in an equal slice of the width,
 * and rings the swatch that matches the colour of whichever tint is active. setSelectedColor
 * stores both tint colours and which tint is being edited, then redraws.
 */
package ir.jallavan.rghapp.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;

/**
 * The tint colours for shadows or highlights as a row of swatches (the first, empty one means no
 * tint); the chosen colour of the tint being edited is ringed.
 */
public class SSHPhotoEditColorView extends View {

    /**
     * The 0 entry stands for no tint and is drawn as a gray outline, so a tint colour of 0 rings
     * it.
     */
    public static final int[] COLORS = {0, 0xffff4d4d, 0xfff48022, 0xffffcd00, 0xff81d281, 0xff71c5d6, 0xff0072bc, 0xff662d91};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int tintType;
    private int shadowsColor;
    private int highlightsColor;

    public SSHPhotoEditColorView(Context context) {
        super(context);
    }

    /** tintType 0 edits the shadows tint, 1 the highlights tint. */
    public void setSelectedColor(int tintType, int shadowsColor, int highlightsColor) {
        this.tintType = tintType;
        this.shadowsColor = shadowsColor;
        this.highlightsColor = highlightsColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the active tint's colour is ringed; if it matches no entry, no swatch is ringed.
        int selected = tintType == 0 ? shadowsColor : highlightsColor;
        float cell = getWidth() / (float) COLORS.length;
        // Leaves a 6dp margin so the selection ring, 4dp larger, still fits; e.g. 8 slices across
        // 320px at 48px height give slices 40px wide and a radius of 20px less 6dp.
        float radius = Math.min(cell, getHeight()) / 2f - AndroidUtilities.dp(6);
        float cy = getHeight() / 2f;
        for (int i = 0; i < COLORS.length; i++) {
            float cx = cell * i + cell / 2f;
            paint.setStyle(COLORS[i] == 0 ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(AndroidUtilities.dp(1.5f));
            paint.setColor(COLORS[i] == 0 ? Theme.getColor(Theme.key_rubinoGrayColor) : COLORS[i]);
            canvas.drawCircle(cx, cy, radius, paint);
            // Compares the exact ARGB value, so only colours from this table can show as selected.
            if (COLORS[i] == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(AndroidUtilities.dp(2));
                paint.setColor(Theme.getColor(Theme.key_rubinoBlackColor));
                canvas.drawCircle(cx, cy, radius + AndroidUtilities.dp(4), paint);
            }
        }
    }
}
