/*
 * Builds a centered column on demand. It holds a 120dp avatar with a 40dp indeterminate progress
 * spinner centered over it, then a retry link and a line of explanation. The parts are exposed
 * through public fields so the caller can show, hide and hook them up. Every field stays null
 * until createView has run, and view is the column to add to a screen.
 */
package ir.velsavan.iptv;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.rbmain.a.R;

/**
 * The avatar picker block of the page setup: the round avatar with a progress sign over it while
 * it uploads, and a retry link with a line of explanation after a failed upload.
 */
public class RubinoAddAvatarCell {

    public View view;
    public ImageView imageView;
    public ProgressBar progressView;
    public TextView retryTextView;
    public TextView retryDescriptionTextView;

    public void createView(Activity activity) {
        // Sizes are dp values turned into pixels by hand; at density 2 the avatar is 240 px
        // square.
        float density = activity.getResources().getDisplayMetrics().density;
        int avatarSize = (int) (120 * density);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout avatarFrame = new FrameLayout(activity);
        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.rubino_profile_placeholder);
        avatarFrame.addView(imageView, new FrameLayout.LayoutParams(avatarSize, avatarSize));
        progressView = new ProgressBar(activity);
        progressView.setIndeterminate(true);
        // Starts hidden; the caller changes its visibility while an upload runs.
        progressView.setVisibility(View.INVISIBLE);
        int progressSize = (int) (40 * density);
        avatarFrame.addView(progressView, new FrameLayout.LayoutParams(progressSize, progressSize, Gravity.CENTER));
        column.addView(avatarFrame, new LinearLayout.LayoutParams(avatarSize, avatarSize));

        retryTextView = new TextView(activity);
        retryTextView.setText(R.string.rubino_avatar_retry);
        retryTextView.setTextColor(0xff1e88e5);
        retryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        retryTextView.setGravity(Gravity.CENTER);
        // GONE, so the retry link and its explanation take no space until the caller shows them.
        retryTextView.setVisibility(View.GONE);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Leaves an 8dp gap between the avatar and the retry link.
        retryParams.topMargin = (int) (8 * density);
        column.addView(retryTextView, retryParams);

        retryDescriptionTextView = new TextView(activity);
        retryDescriptionTextView.setText(R.string.rubino_avatar_upload_failed);
        retryDescriptionTextView.setTextColor(0xff757575);
        retryDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        retryDescriptionTextView.setGravity(Gravity.CENTER);
        retryDescriptionTextView.setVisibility(View.GONE);
        column.addView(retryDescriptionTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Assigned last, so view only becomes non-null once the whole column is built.
        view = column;
    }
}
