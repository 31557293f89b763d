/*
 * Each setInfo overload reduces its input to setInfo(id, first, last), which picks the colour and
 * the initials and then invalidates. draw paints a circle the size of the smaller side of the
 * bounds and centres the initials on it. Alpha applies to both the circle and the text; the colour
 * filter applies to the circle only.
 */
package org.melriria.ui.Components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.tgnet.TLRPC;

/**
 * Placeholder avatar: a circle in a colour picked from the owner's id with the initials of its
 * name in white. Shown while (or instead of) the real photo loads.
 */
public class AvatarDrawable extends android.graphics.drawable.Drawable {

    /**
     * Seven colours. An owner's index is |id| % 7, so id 10 picks entry 3.
     */
    private static final int[] COLORS = {
            0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a
    };

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    /**
     * Empty initials make draw skip the text and paint only the circle.
     */
    private String initials = "";
    private int color = COLORS[0];
    private int alpha = 255;

    /**
     * The text is centred horizontally around the x passed to drawText.
     */
    public AvatarDrawable() {
        namePaint.setColor(Color.WHITE);
        namePaint.setTextSize(AndroidUtilities.dp(18));
        namePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextSize(int size) {
        namePaint.setTextSize(size);
        invalidateSelf();
    }

    public void setTextTypeFace(Typeface typeface) {
        namePaint.setTypeface(typeface);
        invalidateSelf();
    }

    /**
     * A null user clears the initials and uses the first colour.
     */
    public void setInfo(TLRPC.User user) {
        if (user == null) {
            setInfo(0, null, null);
        } else {
            setInfo(user.id, text(user.first_name), text(user.last_name));
        }
    }

    public void setInfo(TLRPC.Chat chat) {
        if (chat == null) {
            setInfo(0, null, null);
        } else {
            setInfo(chat.id, text(chat.title), null);
        }
    }

    /**
     * The colour is chosen by the id, so one owner always gets the same one. The initials are the
     * first letter of each name part, upper-cased; a single name gives its first two words.
     */
    public void setInfo(long id, String firstName, String lastName) {
        // For example, id 10 gives 10 % 7 = 3, which is the green entry.
        color = COLORS[(int) (Math.abs(id) % COLORS.length)];
        StringBuilder builder = new StringBuilder();
        appendFirstLetter(builder, firstName);
        // A blank last name, such as only spaces, counts as missing, so the first name alone
        // supplies the initials.
        if (lastName != null && !lastName.trim().isEmpty()) {
            appendFirstLetter(builder, lastName);
        } else if (firstName != null) {
            // Words are split on runs of whitespace. "Ada Mary Byron" gives A from the first word
            // and B from the last.
            String[] words = firstName.trim().split("\\s+");
            if (words.length > 1) {
                appendFirstLetter(builder, words[words.length - 1]);
            }
        }
        // toUpperCase uses the default locale.
        initials = builder.toString().toUpperCase();
        invalidateSelf();
    }

    /**
     * Lets name fields of any type pass through toString, keeping null as null.
     */
    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static void appendFirstLetter(StringBuilder builder, String name) {
        if (name == null) {
            return;
        }
        // The loop walks code points, so surrogate pairs stay whole. It skips leading symbols, so
        // "(bob" gives "b"; a name with no letter or digit adds nothing.
        for (int i = 0; i < name.length(); ) {
            int codePoint = name.codePointAt(i);
            if (Character.isLetterOrDigit(codePoint)) {
                builder.appendCodePoint(codePoint);
                return;
            }
            i += Character.charCount(codePoint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        backgroundPaint.setColor(color);
        backgroundPaint.setAlpha(alpha);
        // The diameter is the smaller side of the bounds, so non-square bounds still get a circle.
        canvas.drawCircle(cx, cy, size / 2f, backgroundPaint);
        if (!initials.isEmpty()) {
            namePaint.setAlpha(alpha);
            namePaint.getTextBounds(initials, 0, initials.length(), textBounds);
            // The text bounds are measured from the baseline, so subtracting their centre puts the
            // glyphs in the vertical middle.
            canvas.drawText(initials, cx, cy - textBounds.exactCenterY(), namePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the circle is filtered; the initials keep their white paint.
        backgroundPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle are transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
