/*
 * Provides colours, typefaces, paints and drawables through static methods and shared static
 * state. Colours come from a palette array indexed by the int key constants, and a
 * ResourcesProvider can replace the whole lookup. Typefaces are made once on first request and
 * shared by several getters. createAiMessageResources sets up the message paints and fills the
 * named bubble drawables that getThemeDrawable serves; until it runs, those paints are null and
 * every name gives null. The factory methods build GradientDrawable, RippleDrawable and
 * StateListDrawable objects or one of the two nested Drawable classes.
 */
package org.melriria.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.Components.SizeNotifierFrameLayout;

import java.util.HashMap;

/**
 * Colours, typefaces and drawables of the app. Every colour is looked up by an int key in one
 * default palette; a {@link ResourcesProvider} may replace colours for one screen or dialog.
 */
public class Theme {

    /** Lets a screen or dialog give its own colours (and named drawables) instead of the palette's. */
    public interface ResourcesProvider {
        /**
         * Has no fallback to the palette: once a provider is passed, every key asked of it must be
         * answered here.
         */
        int getColor(int key);

        /**
         * Returns null for every name until createAiMessageResources has filled the named
         * drawables.
         */
        default Drawable getDrawable(String drawableKey) {
            return Theme.getThemeDrawable(drawableKey);
        }
    }

    /**
     * Each key is the index of its colour in defaultColors. A new key must take the next number
     * and have its colour appended at that same position, or every later lookup shifts.
     */
    public static final int key_actionBarDefault = 0;
    public static final int key_actionBarDefaultSubtitle = 1;
    public static final int key_chat_TextSelectionCursor = 2;
    public static final int key_chat_attachCheckBoxBackground = 3;
    public static final int key_chat_attachCheckBoxCheck = 4;
    public static final int key_chat_goDownButton = 5;
    public static final int key_chat_goDownButtonIcon = 6;
    public static final int key_chat_inBubble = 7;
    public static final int key_chat_inForwardedNameText = 8;
    public static final int key_chat_inTextSelectionHighlight = 9;
    public static final int key_chat_inTimeSelectedText = 10;
    public static final int key_chat_inTimeText = 11;
    public static final int key_chat_mediaLoaderPhoto = 12;
    public static final int key_chat_mediaLoaderPhotoIcon = 13;
    public static final int key_chat_mediaLoaderPhotoIconSelected = 14;
    public static final int key_chat_mediaLoaderPhotoSelected = 15;
    public static final int key_chat_mediaTimeText = 16;
    public static final int key_chat_messageTextIn = 17;
    public static final int key_chat_messageTextOut = 18;
    public static final int key_chat_outBubble = 19;
    public static final int key_chat_outBubbleGradient1 = 20;
    public static final int key_chat_outBubbleGradient2 = 21;
    public static final int key_chat_outBubbleGradient3 = 22;
    public static final int key_chat_outBubbleGradientAnimated = 23;
    public static final int key_chat_outBubbleShadow = 24;
    public static final int key_chat_outForwardedNameText = 25;
    public static final int key_chat_outTimeSelectedText = 26;
    public static final int key_chat_outTimeText = 27;
    public static final int key_chat_recordedVoiceBackground = 28;
    public static final int key_chat_recordedVoiceDarkerBackground = 29;
    public static final int key_chat_serviceText = 30;
    public static final int key_chats_actionBackground = 31;
    public static final int key_chats_message = 32;
    public static final int key_chats_unreadCounterText = 33;
    public static final int key_checkbox = 34;
    public static final int key_checkboxCheck = 35;
    public static final int key_checkboxSquareBackground = 36;
    public static final int key_checkboxSquareCheck = 37;
    public static final int key_color_blue = 38;
    public static final int key_color_red = 39;
    public static final int key_color_yellow = 40;
    public static final int key_dialogBackground = 41;
    public static final int key_dialogScrollGlow = 42;
    public static final int key_dialogTextBlack = 43;
    public static final int key_dialogTextGray = 44;
    public static final int key_dialogTextGray2 = 45;
    public static final int key_dialogTextGray3 = 46;
    public static final int key_dialogTextHint = 47;
    public static final int key_divider = 48;
    public static final int key_graySection = 49;
    public static final int key_inappPlayerClose = 50;
    public static final int key_listSelector = 51;
    public static final int key_rubinoBlackColor = 52;
    public static final int key_rubinoBlueBackground = 53;
    public static final int key_rubinoDarkIconBackground = 54;
    public static final int key_rubinoFollowingBorderColor = 55;
    public static final int key_rubinoGrayColor = 56;
    public static final int key_rubinoMentionColor = 57;
    public static final int key_rubinoWhiteText = 58;
    public static final int key_rubinoWindowBackgroundBlack = 59;
    public static final int key_sharedMedia_photoPlaceholder = 60;
    public static final int key_undo_cancelColor = 61;
    public static final int key_windowBackgroundGray = 62;
    public static final int key_windowBackgroundGrayShadow = 63;
    public static final int key_windowBackgroundWhite = 64;
    public static final int key_windowBackgroundWhiteBlackText = 65;
    public static final int key_windowBackgroundWhiteBlueText4 = 66;
    public static final int key_windowBackgroundWhiteGrayIcon = 67;
    public static final int key_windowBackgroundWhiteValueText = 68;
    /**
     * Numbered after the alphabetical run, and its colour is likewise the last entry of the array.
     */
    public static final int key_color_green = 69;

    /**
     * Entries follow the key numbers exactly; a key with no entry falls into the range check in
     * getColor and gives black.
     */
    private static final int[] defaultColors = {
            0xffffffff, // key_actionBarDefault
            0xff8a8a8a, // key_actionBarDefaultSubtitle
            0xff3a8be0, // key_chat_TextSelectionCursor
            0xff3a8be0, // key_chat_attachCheckBoxBackground
            0xffffffff, // key_chat_attachCheckBoxCheck
            0xffffffff, // key_chat_goDownButton
            0xff8e959b, // key_chat_goDownButtonIcon
            0xffffffff, // key_chat_inBubble
            0xff3886c7, // key_chat_inForwardedNameText
            0x2e3a8be0, // key_chat_inTextSelectionHighlight
            0xff89b4c1, // key_chat_inTimeSelectedText
            0xffa1aab3, // key_chat_inTimeText
            0x66000000, // key_chat_mediaLoaderPhoto
            0xffffffff, // key_chat_mediaLoaderPhotoIcon
            0xffd9d9d9, // key_chat_mediaLoaderPhotoIconSelected
            0x7f000000, // key_chat_mediaLoaderPhotoSelected
            0xffffffff, // key_chat_mediaTimeText
            0xff000000, // key_chat_messageTextIn
            0xff000000, // key_chat_messageTextOut
            0xffefffde, // key_chat_outBubble
            0xffefffde, // key_chat_outBubbleGradient1
            0xffe1f7c9, // key_chat_outBubbleGradient2
            0xffd5f0b8, // key_chat_outBubbleGradient3
            0xffefffde, // key_chat_outBubbleGradientAnimated
            0xff1e750c, // key_chat_outBubbleShadow
            0xff55ab4f, // key_chat_outForwardedNameText
            0xff4fae4e, // key_chat_outTimeSelectedText
            0xff6eb257, // key_chat_outTimeText
            0xff5dade8, // key_chat_recordedVoiceBackground
            0xff3c86c6, // key_chat_recordedVoiceDarkerBackground
            0xffffffff, // key_chat_serviceText
            0xff0095f6, // key_chats_actionBackground
            0xff8b8d8f, // key_chats_message
            0xffffffff, // key_chats_unreadCounterText
            0xff5ec245, // key_checkbox
            0xffffffff, // key_checkboxCheck
            0xff43a0df, // key_checkboxSquareBackground
            0xffffffff, // key_checkboxSquareCheck
            0xff0a84ff, // key_color_blue
            0xffed4956, // key_color_red
            0xffffcc00, // key_color_yellow
            0xffffffff, // key_dialogBackground
            0xfff5f6f7, // key_dialogScrollGlow
            0xff222222, // key_dialogTextBlack
            0xff348bc1, // key_dialogTextGray
            0xff757575, // key_dialogTextGray2
            0xff999999, // key_dialogTextGray3
            0xff979797, // key_dialogTextHint
            0xffd9d9d9, // key_divider
            0xffefefef, // key_graySection
            0xff8b969b, // key_inappPlayerClose
            0x0f000000, // key_listSelector
            0xff262626, // key_rubinoBlackColor
            0xff0095f6, // key_rubinoBlueBackground
            0xff262626, // key_rubinoDarkIconBackground
            0xffdbdbdb, // key_rubinoFollowingBorderColor
            0xff8e8e8e, // key_rubinoGrayColor
            0xff00376b, // key_rubinoMentionColor
            0xffffffff, // key_rubinoWhiteText
            0xff000000, // key_rubinoWindowBackgroundBlack
            0xffedf3f7, // key_sharedMedia_photoPlaceholder
            0xff85caff, // key_undo_cancelColor
            0xfff0f0f0, // key_windowBackgroundGray
            0xff000000, // key_windowBackgroundGrayShadow
            0xffffffff, // key_windowBackgroundWhite
            0xff222222, // key_windowBackgroundWhiteBlackText
            0xff1c93e3, // key_windowBackgroundWhiteBlueText4
            0xff81868b, // key_windowBackgroundWhiteGrayIcon
            0xff3a95d5, // key_windowBackgroundWhiteValueText
            0xff2eb85c, // key_color_green
    };

    /**
     * Outside the palette and returned as-is, so a ResourcesProvider cannot replace these two
     * colours.
     */
    private static final int AI_GRADIENT_START = 0xff4f6bff;
    private static final int AI_GRADIENT_END = 0xffb36bff;

    /**
     * Both paints stay null until createAiMessageResources is called.
     */
    public static TextPaint chat_msgTextPaint;
    public static TextPaint ai_chat_msgTextPaint;

    private static Paint dividerPaint;
    /**
     * Filled once on the first createAiMessageResources call; the same instances are then handed
     * to every caller.
     */
    private static final HashMap<String, Drawable> themeDrawables = new HashMap<>();

    /**
     * Made on first request and kept for the process, so each getter below returns the same object
     * every time.
     */
    private static Typeface regularTypeface;
    private static Typeface mediumTypeface;
    private static Typeface boldTypeface;

    /** The palette colour of a key; an unknown key gives black. */
    public static int getColor(int key) {
        // A negative key, or a key of 70 or more with the current 70 entries, gives Color.BLACK.
        if (key < 0 || key >= defaultColors.length) {
            return Color.BLACK;
        }
        return defaultColors[key];
    }

    /** The provider's colour of a key when a provider is given, else the palette's. */
    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        // The provider replaces the lookup completely, even for keys it does not customise.
        if (resourcesProvider != null) {
            return resourcesProvider.getColor(key);
        }
        return getColor(key);
    }

    /** True when the palette's window background is a dark colour. */
    public static boolean isCurrentThemeDark() {
        // Reads only the default palette, never a provider; with the white default window
        // background, luminance is 1, so this returns false.
        return ColorUtils.calculateLuminance(getColor(key_windowBackgroundWhite)) < 0.5;
    }

    public static int getAiGradientStartColor() {
        return AI_GRADIENT_START;
    }

    public static int getAiGradientEndColor() {
        return AI_GRADIENT_END;
    }

    // ---- typefaces ----

    private static Typeface regular() {
        if (regularTypeface == null) {
            regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return regularTypeface;
    }

    private static Typeface medium() {
        if (mediumTypeface == null) {
            mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return mediumTypeface;
    }

    private static Typeface bold() {
        if (boldTypeface == null) {
            boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        }
        return boldTypeface;
    }

    /**
     * The Rubino, Ai and HomePage getters share these three cached typefaces, so a change to one
     * helper reaches every screen that uses it.
     */
    public static Typeface getRubinoTypeFaceRegular() {
        return regular();
    }

    public static Typeface getRubinoTypeFaceMedium() {
        return medium();
    }

    public static Typeface getRubinoTypeFaceBold() {
        return bold();
    }

    public static Typeface getAiTypeFaceRegular() {
        return regular();
    }

    public static Typeface getAiTypeFaceBold() {
        return bold();
    }

    public static Typeface getHomePageTypeFaceRegular() {
        return regular();
    }

    public static Typeface getHomePageTypeFaceBold() {
        return bold();
    }

    // ---- paints and message resources ----

    /** A one-pixel line in the divider colour. */
    public static Paint getDividerPaint() {
        // The paint is created once, but its colour is read from key_divider on every call.
        if (dividerPaint == null) {
            dividerPaint = new Paint();
            // The width is 1 pixel, not 1dp, so the line stays one pixel thick on every density.
            dividerPaint.setStrokeWidth(1);
        }
        dividerPaint.setColor(getColor(key_divider));
        return dividerPaint;
    }

    /**
     * Makes the text paints of chat messages (the plain one and the assistant's) and the named
     * bubble drawables that {@link #getThemeDrawable} hands out.
     */
    public static void createAiMessageResources(Context context) {
        // The paints are created once, but size and colour are set on every call, so a later call
        // applies them again.
        if (chat_msgTextPaint == null) {
            chat_msgTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            chat_msgTextPaint.setTypeface(regular());
        }
        chat_msgTextPaint.setTextSize(AndroidUtilities.dp(16));
        chat_msgTextPaint.setColor(getColor(key_chat_messageTextIn));
        if (ai_chat_msgTextPaint == null) {
            ai_chat_msgTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            ai_chat_msgTextPaint.setTypeface(getAiTypeFaceRegular());
        }
        ai_chat_msgTextPaint.setTextSize(AndroidUtilities.dp(15));
        ai_chat_msgTextPaint.setColor(Color.WHITE);
        // The drawables are made only while the map is empty, so later calls keep the first
        // instances, and their bounds and alpha are shared by all users.
        if (themeDrawables.isEmpty()) {
            // A null provider makes these bubbles draw with default palette colours.
            themeDrawables.put("drawableMsgIn", new MessageDrawable(MessageDrawable.TYPE_TEXT, false, false, null));
            themeDrawables.put("drawableMsgOut", new MessageDrawable(MessageDrawable.TYPE_TEXT, true, false, null));
            themeDrawables.put("drawableMsgInMedia", new MessageDrawable(MessageDrawable.TYPE_MEDIA, false, false, null));
            themeDrawables.put("drawableMsgOutMedia", new MessageDrawable(MessageDrawable.TYPE_MEDIA, true, false, null));
        }
    }

    /** A drawable of the default theme by its name, or null when the theme has none of that name. */
    public static Drawable getThemeDrawable(String drawableKey) {
        return drawableKey == null ? null : themeDrawables.get(drawableKey);
    }

    /** A drawable resource tinted with the colour of a key. */
    public static Drawable getThemedDrawable(Context context, int resId, int colorKey) {
        // mutate() gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        Drawable drawable = context.getResources().getDrawable(resId).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(getColor(colorKey), PorterDuff.Mode.MULTIPLY));
        return drawable;
    }

    // ---- drawables ----

    public static Drawable createRoundRectDrawable(int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The radius is in pixels; callers convert dp themselves, as
        // createRubinoButtonBackgroudDrawable does with dp(8).
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    public static Drawable createRoundRectDrawableWithBorder(int radius, int color, int borderColor, int borderWidth) {
        // The cast holds because createRoundRectDrawable always returns a GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) createRoundRectDrawable(radius, color);
        drawable.setStroke(borderWidth, borderColor);
        return drawable;
    }

    /** A filled circle of the given diameter. */
    public static Drawable createCircleDrawable(int size, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        // Setting a size gives the drawable an intrinsic size, so a wrap-content view takes that
        // diameter.
        drawable.setSize(size, size);
        return drawable;
    }

    /** A vertical gradient from the top colour to the bottom colour. */
    public static Drawable createGradientDrawable(int topColor, int bottomColor) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{topColor, bottomColor});
    }

    /**
     * A touch ripple in the given colour. Type 1 keeps the ripple inside a circle of the given
     * radius; any other type fills the view's rectangle.
     */
    public static Drawable createSelectorDrawable(int color, int type, int radius) {
        // Only the mask's shape matters, not its colour. Type 1 with radius 20 gives a 40px
        // circle; other types use a plain rectangle.
        Drawable mask = type == 1 ? createCircleDrawable(radius * 2, Color.WHITE) : createRoundRectDrawable(0, Color.WHITE);
        // The content layer is null, so only the ripple is drawn and the view's resting background
        // stays clear.
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(color), null, mask);
        // The ripple is capped to the circle's radius; a radius of 0 leaves the platform's default
        // ripple size.
        if (type == 1 && radius > 0) {
            ripple.setRadius(radius);
        }
        return ripple;
    }

    /** A circle in the default colour that turns to the pressed colour while pressed. */
    public static Drawable createSimpleSelectorCircleDrawable(int size, int defaultColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        // Pressed and selected both show the pressed colour. The empty state set matches any
        // state, so it must be added last, because StateListDrawable uses the first state set that
        // matches.
        drawable.addState(new int[]{android.R.attr.state_pressed}, createCircleDrawable(size, pressedColor));
        drawable.addState(new int[]{android.R.attr.state_selected}, createCircleDrawable(size, pressedColor));
        drawable.addState(new int[0], createCircleDrawable(size, defaultColor));
        return drawable;
    }

    /** A rounded rectangle in the default colour that turns to the pressed colour while pressed. */
    public static Drawable createSimpleSelectorRoundRectDrawable(int radius, int defaultColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, createRoundRectDrawable(radius, pressedColor));
        drawable.addState(new int[]{android.R.attr.state_selected}, createRoundRectDrawable(radius, pressedColor));
        drawable.addState(new int[0], createRoundRectDrawable(radius, defaultColor));
        return drawable;
    }

    /**
     * The rounded "service" plate drawn under floating views (e.g. the progress over the chat),
     * filled with the given paint. The plate redraws with its view.
     */
    public static Drawable createServiceDrawable(int radius, View view, SizeNotifierFrameLayout container, Paint paint) {
        // The container argument is not passed on; a null paint gives the plate its own paint.
        return new ServiceDrawable(radius, view, paint);
    }

    /** The blue rounded background of the main action buttons. */
    public static Drawable createRubinoButtonBackgroudDrawable(Context context) {
        return createRoundRectDrawable(AndroidUtilities.dp(8), getColor(key_rubinoBlueBackground));
    }

    /**
     * A rounded button background: the radius in dp, the colour, and the opacity in percent
     * (100 is fully opaque).
     */
    public static Drawable createRubinoButtonBackgroundDrawable(int radiusDp, int color, int alphaPercent) {
        // Percent is clamped to 0..100 and then scales the colour's own alpha; an opaque colour at
        // 50% gives 50 * 255 / 100 = 127 after integer division.
        int alpha = Math.max(0, Math.min(100, alphaPercent)) * Color.alpha(color) / 100;
        return createRoundRectDrawable(AndroidUtilities.dp(radiusDp), ColorUtils.setAlphaComponent(color, alpha));
    }

    /** The white rounded background with a light border of the "following" button. */
    public static Drawable createRubinoFollowBackground() {
        // The border is 1dp wide, drawn by GradientDrawable.setStroke around the white fill.
        return createRoundRectDrawableWithBorder(AndroidUtilities.dp(8), getColor(key_windowBackgroundWhite),
                getColor(key_rubinoFollowingBorderColor), AndroidUtilities.dp(1));
    }

    /**
     * Fills its bounds with a rounded rectangle. Alpha and filter changes go straight into the
     * paint and redraw the host view, not the drawable itself.
     */
    private static class ServiceDrawable extends Drawable {
        private final int radius;
        private final View view;
        private final Paint paint;
        private final RectF rect = new RectF();

        ServiceDrawable(int radius, View view, Paint paint) {
            this.radius = radius;
            this.view = view;
            // When no paint is given, it makes its own anti-aliased paint with a fixed colour.
            this.paint = paint != null ? paint : new Paint(Paint.ANTI_ALIAS_FLAG);
            if (paint == null) {
                this.paint.setColor(0x66000000);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            rect.set(getBounds());
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // The paint may be the caller's own instance, so this alpha also reaches any other
            // user of that Paint object.
            paint.setAlpha(alpha);
            view.invalidate();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            view.invalidate();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * The bubble behind a chat message: a rounded rectangle in the incoming or outgoing bubble
     * colour of its provider, optionally with a thin outline.
     */
    public static class MessageDrawable extends Drawable {

        public static final int TYPE_TEXT = 0;
        public static final int TYPE_MEDIA = 1;

        /**
         * TYPE_MEDIA limits the corner radius to 12dp at draw time; TYPE_TEXT uses the radius as
         * set.
         */
        private final int currentType;
        private final boolean isOut;
        private final boolean isSelected;
        private final ResourcesProvider resourcesProvider;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private int radius = AndroidUtilities.dp(16);
        private boolean drawStroke;
        /**
         * Kept apart from the paint because the paint's colour is reset on every draw; it scales
         * that colour's own alpha.
         */
        private int alpha = 255;

        public MessageDrawable(int type, boolean out, boolean selected, ResourcesProvider resourcesProvider) {
            this(type, out, selected, resourcesProvider, false);
        }

        /** @param drawStroke whether the bubble starts with its outline */
        public MessageDrawable(int type, boolean out, boolean selected, ResourcesProvider resourcesProvider, boolean drawStroke) {
            this.currentType = type;
            this.isOut = out;
            this.isSelected = selected;
            this.resourcesProvider = resourcesProvider;
            this.drawStroke = drawStroke;
            strokePaint.setStyle(Paint.Style.STROKE);
            // The stroke is at least 1 pixel even where dp(1) rounds to 0.
            strokePaint.setStrokeWidth(Math.max(1, AndroidUtilities.dp(1)));
        }

        public void setRoundRadius(int radius) {
            this.radius = radius;
            invalidateSelf();
        }

        /** Draws the thin outline around the bubble from now on. */
        public void setDrawStroke() {
            drawStroke = true;
            invalidateSelf();
        }

        private int bubbleColor() {
            // Read on every draw, so a change in the provider's colours shows at the next redraw.
            int color = getColor(isOut ? key_chat_outBubble : key_chat_inBubble, resourcesProvider);
            if (isSelected) {
                // A selected bubble gets the list selector colour composited over its bubble
                // colour.
                color = ColorUtils.compositeColors(getColor(key_listSelector, resourcesProvider), color);
            }
            return color;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            rect.set(bounds);
            // With the default 16dp radius, a media bubble gets 12dp; after setRoundRadius(dp(8)),
            // it gets 8dp.
            int r = currentType == TYPE_MEDIA ? Math.min(radius, AndroidUtilities.dp(12)) : radius;
            paint.setColor(bubbleColor());
            // An opaque bubble colour with setAlpha(128) is drawn at alpha 255 * 128 / 255 = 128.
            paint.setAlpha(Color.alpha(paint.getColor()) * alpha / 255);
            canvas.drawRoundRect(rect, r, r, paint);
            if (drawStroke) {
                float half = strokePaint.getStrokeWidth() / 2f;
                // Insetting by half the stroke width keeps the whole outline inside the bounds;
                // rect is reset from the bounds on each draw.
                rect.inset(half, half);
                // The outline is white with alpha 26 scaled by the drawable alpha: 26 at full
                // alpha, 13 at alpha 128.
                strokePaint.setColor(ColorUtils.setAlphaComponent(Color.WHITE, 26 * alpha / 255));
                canvas.drawRoundRect(rect, r, r, strokePaint);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            // The filter reaches only the fill paint; the outline is drawn without it.
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
