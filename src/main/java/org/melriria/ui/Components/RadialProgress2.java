package org.melriria.ui.Components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;

/**
 * A round media button drawn by its parent view: a filled circle with a play or pause icon, and
 * an optional small circle with its own icon at the bottom right.
 */
public class RadialProgress2 {

    public static final int ICON_PLAY = 0;
    public static final int ICON_PAUSE = 1;
    public static final int ICON_NONE = 4;

    private final View parent;
    private final RectF progressRect = new RectF();
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int icon = ICON_NONE;
    private int miniIcon = ICON_NONE;
    private int circleColorKey;
    private int iconColorKey;

    public RadialProgress2(View parent) {
        this.parent = parent;
    }

    /**
     * Theme keys of the circle and the icon, normal and pressed. The button is never shown
     * pressed here, so the pressed keys are not used.
     */
    public void setColorKeys(int circleKey, int circlePressedKey, int iconKey, int iconPressedKey) {
        circleColorKey = circleKey;
        iconColorKey = iconKey;
        parent.invalidate();
    }

    /**
     * The icon changes at once; there is no transition animation. A repeated icon is only
     * applied again when ifSame is set.
     */
    public void setIcon(int icon, boolean ifSame, boolean animated) {
        if (this.icon == icon && !ifSame) {
            return;
        }
        this.icon = icon;
        parent.invalidate();
    }

    public void setMiniIcon(int icon, boolean ifSame, boolean animated) {
        if (miniIcon == icon && !ifSame) {
            return;
        }
        miniIcon = icon;
        parent.invalidate();
    }

    public void setProgressRect(float left, float top, float right, float bottom) {
        progressRect.set(left, top, right, bottom);
    }

    public void draw(Canvas canvas) {
        if (icon == ICON_NONE && miniIcon == ICON_NONE) {
            return;
        }
        circlePaint.setColor(Theme.getColor(circleColorKey));
        iconPaint.setColor(Theme.getColor(iconColorKey));
        if (icon != ICON_NONE) {
            drawButton(canvas, progressRect.centerX(), progressRect.centerY(), progressRect.width() / 2f, icon);
        }
        if (miniIcon != ICON_NONE) {
            float r = progressRect.width() / 5f;
            drawButton(canvas, progressRect.right - r, progressRect.bottom - r, r, miniIcon);
        }
    }

    private void drawButton(Canvas canvas, float cx, float cy, float radius, int type) {
        canvas.drawCircle(cx, cy, radius, circlePaint);
        float s = radius * 0.45f;
        if (type == ICON_PLAY) {
            path.reset();
            path.moveTo(cx - s * 0.6f, cy - s);
            path.lineTo(cx + s, cy);
            path.lineTo(cx - s * 0.6f, cy + s);
            path.close();
            canvas.drawPath(path, iconPaint);
        } else if (type == ICON_PAUSE) {
            float w = Math.max(AndroidUtilities.dp(2), s * 0.4f);
            canvas.drawRect(cx - s * 0.6f, cy - s, cx - s * 0.6f + w, cy + s, iconPaint);
            canvas.drawRect(cx + s * 0.6f - w, cy - s, cx + s * 0.6f, cy + s, iconPaint);
        }
    }
}
