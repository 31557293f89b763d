/*
 * Loads remote or resource images into ImageViews with Glide. Every loader first asks with() for a
 * request manager and does nothing when it gets null. It then applies one crop (circle, center or
 * fit) and, for some loaders, a placeholder. Rounded corners are handed to the helper of the same
 * name in the other package.
 */
package ir.velsavan.iptv.helper;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/** Image loading into views through Glide. */
public class GlideHelper {

    private static final int ROUNDED_CORNER_DP = 8;

    public static void load(Context context, ImageView imageView, String url) {
        RequestManager manager = with(context, imageView);
        if (manager != null) {
            // No transform is applied, so the image is shown as the ImageView's own scale type
            // lays it out.
            manager.load(url).into(imageView);
        }
    }

    public static void loadCircle(Context context, ImageView imageView, String url) {
        RequestManager manager = with(context, imageView);
        if (manager != null) {
            manager.load(url).apply(RequestOptions.circleCropTransform()).into(imageView);
        }
    }

    /** model is a URL or a drawable resource id; the placeholder shows while loading and on error. */
    public static void loadCircle(Context context, ImageView imageView, Object model, int placeholderRes) {
        RequestManager manager = with(context, imageView);
        if (manager != null) {
            // model is typed Object so Glide can choose its loader by the runtime type, a String
            // URL or an Integer resource id.
            manager.load(model)
                    .apply(RequestOptions.circleCropTransform().placeholder(placeholderRes).error(placeholderRes))
                    .into(imageView);
        }
    }

    /** Rounded corners of 8dp; the rounding itself is done by syviRel.helper.GlideHelper. */
    public static void loadRoundedCorner(Context context, ImageView imageView, String url, int placeholderRes) {
        // The 8 is passed on as it stands; nothing in this method converts it from dp to pixels.
        syviRel.helper.GlideHelper.loadRoundedCorner(context, imageView, url, ROUNDED_CORNER_DP, placeholderRes);
    }

    public static void loadWithColorPlaceHolder(Context context, ImageView imageView, String url, int color) {
        RequestManager manager = with(context, imageView);
        if (manager != null) {
            // centerCrop fills the view and cuts off what overflows, and the flat colour drawable
            // fills the view until the image arrives.
            manager.load(url).apply(RequestOptions.centerCropTransform().placeholder(new ColorDrawable(color))).into(imageView);
        }
    }

    public static void loadWithColorPlaceHolderFitCenter(Context context, ImageView imageView, String url, int color) {
        RequestManager manager = with(context, imageView);
        if (manager != null) {
            // fitCenter scales the whole image to fit inside the target without cropping, unlike
            // the centerCrop variant above.
            manager.load(url).apply(RequestOptions.fitCenterTransform().placeholder(new ColorDrawable(color))).into(imageView);
        }
    }

    /** Null when there is no view or its activity is already gone. */
    private static RequestManager with(Context context, ImageView imageView) {
        if (imageView == null) {
            return null;
        }
        // A null context falls back to the view's own context.
        Context ctx = context != null ? context : imageView.getContext();
        // Glide.with on a destroyed activity throws, so such loads are skipped instead.
        if (ctx instanceof android.app.Activity && ((android.app.Activity) ctx).isDestroyed()) {
            return null;
        }
        return Glide.with(ctx);
    }
}
