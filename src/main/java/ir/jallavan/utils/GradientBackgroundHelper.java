package ir.jallavan.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import androidx.palette.graphics.Palette;

import java.util.ArrayList;
import java.util.List;

public class GradientBackgroundHelper {

    // Generate a gradient with dominant colors from the bitmap
    public static GradientDrawable createGradient(Bitmap bitmap) {
        // Returns null rather than a default gradient, so callers must handle a missing bitmap.
        if (bitmap == null) return null;

        // Get dominant colors from the bitmap
        List<Integer> dominantColors = getDominantColors(bitmap, 3); // At most 3 dominant colors

        // Create a gradient drawable using these dominant colors
        GradientDrawable gradientDrawable = createGradientFromColors(dominantColors);
        return gradientDrawable;
    }

    // Extract up to N dominant colors from the bitmap
    public static List<Integer> getDominantColors(Bitmap bitmap, int numberOfColors) {
        // Palette may return fewer swatches than asked for, or none for a blank bitmap.
        Palette palette = Palette.from(bitmap).maximumColorCount(numberOfColors).generate();
        List<Palette.Swatch> swatches = palette.getSwatches();

        // Collect the colors of all swatches
        List<Integer> colors = new ArrayList<>();
        for (Palette.Swatch swatch : swatches) {
            colors.add(swatch.getRgb());
        }

        // If we have less than 2 colors, add defaults so the gradient has at least two
        if (colors.size() < 2) {
            if (colors.size() == 1) {
                int darkColor = colors.get(0);
                // Example: black (0,0,0) with factor 0.2 gives about (51,51,51).
                int lightColor = lightenColor(darkColor, 0.2f); // Make a lighter version for contrast
                colors.add(lightColor);
            } else {
                colors.add(Color.BLACK); // Add black if no colors found
                colors.add(Color.DKGRAY); // Add a dark gray
            }
        }

        return colors;
    }

    /**
     * Moves each channel the given fraction of the way toward 255. Inputs from 0 to 255 stay in
     * that range, since 255 maps to 255.
     */
    private static int lightenColor(int color, float factor) {
        int red = (int) ((Color.red(color) * (1 - factor) / 255 + factor) * 255);
        int green = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
        int blue = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
        return Color.rgb(red, green, blue);
    }

    // Create a gradient drawable with the given dominant colors
    public static GradientDrawable createGradientFromColors(List<Integer> colors) {
        int[] colorsArray = new int[colors.size()];
        for (int i = colors.size() - 1; i >= 0; i--) {
            colorsArray[i] = colors.get(i);
        }

        // Create a GradientDrawable with a linear gradient from top to bottom
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, colorsArray);

        // Set the gradient type to linear
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        return gradientDrawable;
    }

}
