/*
 * Loads a bitmap or a url into an ImageView through Glide, both paths sharing one option set that
 * centre-crops and then rounds the corners. The dp radius is turned into pixels with the screen
 * density. A null context or view makes either call return without loading.
 */
package syviRel.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads images into views with rounded corners (radius in dp), centre-cropped.
 */
public class GlideHelper {

    public static void loadRoundBitmap(Context context, Bitmap bitmap, int radiusDp, ImageView imageView) {
        if (context == null || imageView == null) {
            return;
        }
        Glide.with(context)
                .load(bitmap)
                .apply(roundedOptions(context, radiusDp))
                .into(imageView);
    }

    /** placeholderRes 0 means no placeholder. */
    public static void loadRoundedCorner(Context context, ImageView imageView, String url, int radiusDp, int placeholderRes) {
        if (context == null || imageView == null) {
            return;
        }
        RequestOptions options = roundedOptions(context, radiusDp);
        // RequestOptions.placeholder returns the options to use, so the result is assigned back.
        if (placeholderRes != 0) {
            options = options.placeholder(placeholderRes);
        }
        Glide.with(context)
                .load(url)
                .apply(options)
                .into(imageView);
    }

    private static RequestOptions roundedOptions(Context context, int radiusDp) {
        // Example: 8 dp at density 2.75 gives 22 px; 0 dp or a negative radius rounds to 0 or
        // below and is raised to 1, as RoundedCorners takes a positive radius.
        int radiusPx = Math.max(1, Math.round(radiusDp * context.getResources().getDisplayMetrics().density));
        // CenterCrop runs first, so the corners are rounded on the already cropped image.
        return new RequestOptions().transform(new CenterCrop(), new RoundedCorners(radiusPx));
    }
}
