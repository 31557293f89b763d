package org.melriria.ui.Components;

import androidx.core.graphics.ColorUtils;

import org.melriria.ui.ActionBar.Theme;

/**
 * Gives dark colours whatever the current theme is: each theme colour keeps its hue, saturation
 * and alpha, with its lightness inverted (white becomes black and the reverse).
 */
public class DarkThemeResourceProvider implements Theme.ResourcesProvider {

    @Override
    public int getColor(int key) {
        int color = Theme.getColor(key);
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        hsl[2] = 1f - hsl[2];
        return ColorUtils.setAlphaComponent(ColorUtils.HSLToColor(hsl), android.graphics.Color.alpha(color));
    }
}
