/*
 * Builds the video details cell entirely in code: a ConstraintLayout root holding one padded
 * vertical column pinned to the parent's top, start and end. The column stacks a description, a
 * starring line, a "more" row of text plus icon, and a row of six equally wide action slots. Only
 * the root and the "more" text view are kept as fields; the other views carry resource ids, so
 * callers find them with findViewById on getRoot().
 */
package org.melriria.messenger.databinding;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.melriria.messenger.AndroidUtilities;

import app.rbmain.a.R;

/**
 * The views of the video "about" cell: description, cast line, the "more" row and the action
 * icons (like, dislike, download, add to list, follow, share), each under its id.
 */
public final class VodAboutVideoCellBinding {

    private final ConstraintLayout rootView;
    public final TextView moreTextview;

    /**
     * Private, so instances come only from inflate, which builds the whole view tree first.
     */
    private VodAboutVideoCellBinding(ConstraintLayout rootView, TextView moreTextview) {
        this.rootView = rootView;
        this.moreTextview = moreTextview;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Uses the inflater only for its context; no parent is given, so the root receives its layout
     * params when the caller adds it to one.
     */
    public static VodAboutVideoCellBinding inflate(LayoutInflater inflater) {
        Context context = inflater.getContext();
        ConstraintLayout root = new ConstraintLayout(context);

        LinearLayout column = new LinearLayout(context);
        // The column has no resource id, so it gets a generated one that is unique within the
        // process.
        column.setId(View.generateViewId());
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = AndroidUtilities.dp(16);
        column.setPadding(padding, AndroidUtilities.dp(8), padding, AndroidUtilities.dp(8));
        // Width MATCH_CONSTRAINT with both start and end tied to the parent stretches the column
        // across the parent's full width.
        ConstraintLayout.LayoutParams columnParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        columnParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        columnParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        columnParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        root.addView(column, columnParams);

        TextView description = new TextView(context);
        description.setId(R.id.video_description);
        column.addView(description, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView starring = new TextView(context);
        starring.setId(R.id.video_starring);
        LinearLayout.LayoutParams starringParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        starringParams.topMargin = AndroidUtilities.dp(8);
        column.addView(starring, starringParams);

        LinearLayout moreLayout = new LinearLayout(context);
        moreLayout.setId(R.id.moreLinearLayout);
        moreLayout.setOrientation(LinearLayout.HORIZONTAL);
        moreLayout.setGravity(Gravity.CENTER_VERTICAL);
        TextView moreText = new TextView(context);
        moreText.setId(R.id.moreTextview);
        // The text and its icon sit side by side, centred vertically by the row's gravity.
        moreLayout.addView(moreText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ImageView moreIcon = new ImageView(context);
        moreIcon.setId(R.id.moreIcon);
        moreLayout.addView(moreIcon, new LinearLayout.LayoutParams(AndroidUtilities.dp(20), AndroidUtilities.dp(20)));
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        moreParams.topMargin = AndroidUtilities.dp(8);
        column.addView(moreLayout, moreParams);

        LinearLayout actions = new LinearLayout(context);
        actions.setId(R.id.actionsContainerLayout);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        addIcon(actions, context, R.id.like_icon);
        addIcon(actions, context, R.id.dislike_icon);
        // The download slot wraps its icon in a FrameLayout, so the smaller icon is centred inside
        // a slot as large as the others.
        FrameLayout downloadContainer = new FrameLayout(context);
        downloadContainer.setId(R.id.downloadContainer);
        ImageView downloadIcon = new ImageView(context);
        downloadIcon.setId(R.id.download_icon);
        downloadContainer.addView(downloadIcon, new FrameLayout.LayoutParams(AndroidUtilities.dp(28), AndroidUtilities.dp(28), Gravity.CENTER));
        // Width 0 with weight 1, like each addIcon slot, so the six slots split the row's width
        // equally.
        actions.addView(downloadContainer, new LinearLayout.LayoutParams(0, AndroidUtilities.dp(44), 1f));
        addIcon(actions, context, R.id.add_to_list_icon);
        addIcon(actions, context, R.id.follow_icon);
        addIcon(actions, context, R.id.share_icon);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = AndroidUtilities.dp(12);
        column.addView(actions, actionsParams);

        return new VodAboutVideoCellBinding(root, moreText);
    }

    /**
     * Adds one equal-weight, fixed-height slot; CENTER_INSIDE centres the drawable and scales it
     * down only when it is larger than the slot, never up.
     */
    private static void addIcon(LinearLayout row, Context context, int id) {
        ImageView icon = new ImageView(context);
        icon.setId(id);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        row.addView(icon, new LinearLayout.LayoutParams(0, AndroidUtilities.dp(44), 1f));
    }
}
