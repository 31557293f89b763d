/*
 * Adds an ImageView extension that sends the URL to GlideHelper when the Glide source is chosen,
 * then returns the same view so calls can be chained.
 */
package ir.jallavan.utils

import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.request.RequestListener

import ir.velsavan.iptv.helper.GlideHelper

fun ImageView.loadImage(
    url: String?,
    imageLoaderSource: ImageLoaderSource = DEFAULT.IMAGE_LOADER_SOURCE,
    listener: RequestListener<Drawable?>? = null,
): ImageView {
    // Only GLIDE starts a load; any other source leaves the view unchanged.
    when (imageLoaderSource) {
        ImageLoaderSource.GLIDE -> {
            GlideHelper.load(context, this, url)
        }
        else -> {}
    }
    return this
}
