/*
 * Holds four shared background queues, created once when the class loads, and stateless helpers:
 * lenient number parsing through one shared regex, clamping, MD5 hex digests and an in-place
 * bitmap blur. The blur copies the bitmap into an int array, runs a horizontal box pass into a
 * second array and a vertical pass back, then writes the pixels back.
 */
package org.melriria.messenger;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Background queues and small number, hash and bitmap helpers. */
public class Utilities {

    /**
     * Matches an optional minus sign followed by digits; find() takes the first match anywhere in
     * the text, so "ab-12c34" yields -12.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+");

    public static volatile DispatchQueue stageQueue = new DispatchQueue("stageQueue");
    public static volatile DispatchQueue fileQueue = new DispatchQueue("fileQueue");
    public static volatile DispatchQueue searchQueue = new DispatchQueue("searchQueue");
    public static volatile DispatchQueue rubinoQueue = new DispatchQueue("rubinoQueue");

    /** The first integer found in the text, or 0. */
    public static int parseInt(CharSequence value) {
        if (value == null) {
            return 0;
        }
        Matcher matcher = NUMBER_PATTERN.matcher(value);
        if (matcher.find()) {
            try {
                // A digit run too large for an int, such as "99999999999", throws here and gives 0
                // rather than a clamped value.
                return Integer.parseInt(matcher.group());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** The first long found in the text, or 0. */
    public static long parseLong(String value) {
        if (value == null) {
            return 0;
        }
        Matcher matcher = NUMBER_PATTERN.matcher(value);
        if (matcher.find()) {
            try {
                return Long.parseLong(matcher.group());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Caps at maxValue first, then raises to minValue, so clamp(15, 10, 0) gives 10 and, if
     * minValue exceeds maxValue, minValue wins.
     */
    public static float clamp(float value, float maxValue, float minValue) {
        return Math.max(Math.min(value, maxValue), minValue);
    }

    public static String MD5(String md5) {
        if (md5 == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : array) {
                // Setting bit 8 makes each byte print as three hex digits, and keeping characters
                // 1 and 2 gives a zero-padded pair: 0x0A becomes "10a", then "0a".
                sb.append(Integer.toHexString((b & 0xFF) | 0x100), 1, 3);
            }
            return sb.toString();
        } catch (Exception e) {
            FileLog.e(e);
        }
        return null;
    }

    /** Blurs a mutable bitmap in place: a horizontal and a vertical box blur of the given radius. */
    public static void stackBlurBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        // The horizontal pass writes into tmp and the vertical pass reads tmp back into pixels, so
        // neither pass reads the array it is writing.
        boxBlur(pixels, tmp, w, h, radius, true);
        boxBlur(tmp, pixels, w, h, radius, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges and count shrinks with it: at i = 0 with
                // radius 2, only k = 0..2 are averaged and count is 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    count++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                out[index] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
