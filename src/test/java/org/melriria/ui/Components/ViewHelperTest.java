package org.melriria.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.rbmain.a.R;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.jallavan.vod.ui.activity.videoDetail.VodMediaDetailActivity;

/** ViewHelper's change animation, as the video page's like button plays it. */
@RunWith(RobolectricTestRunner.class)
public class ViewHelperTest {

    @Test
    public void likeSwapsItsIconAndSettles() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        VodMediaEntity media = new Gson().fromJson("{\"media_id\":\"m1\",\"title\":\"A film\"}", VodMediaEntity.class);
        activity.presentFragment(new VodMediaDetailActivity("m1", media, false, null));
        ImageView like = activity.getLastFragment().getFragmentView().findViewById(R.id.like_icon);

        like.performClick();
        // the animation starts from the old icon (vodMedia is liked at once)
        assertEquals(R.drawable.vod_like_stroke, shadowOf(like.getDrawable()).getCreatedFromResId());
        assertEquals(VodMediaEntity.LikeStatus.Liked, media.getLikeStatus());
        // then settles on the new one, fully shown at its size, and does not start again
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(R.drawable.vod_like_fill1, shadowOf(like.getDrawable()).getCreatedFromResId());
        assertEquals(1f, like.getScaleX(), 0.001f);
        assertEquals(1f, like.getAlpha(), 0.001f);
    }
}
