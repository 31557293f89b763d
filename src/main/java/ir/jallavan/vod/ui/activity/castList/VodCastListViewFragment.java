/*
 * Builds, in createView, a dark scrolling screen from the media given to the constructor, with one
 * block per entry of its castsData. Each block comes from createRoleView as a right-aligned role
 * title over a row of cast cells that scrolls sideways. Nothing is fetched here: the screen shows
 * only what the media already carries. A null castsData gives an empty screen, and a null casts
 * list gives an empty row. Each cell's click pushes a VodCastMediasFragment built from that cast's
 * id.
 */
package ir.jallavan.vod.ui.activity.castList;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.Components.LayoutHelper;

import app.rbmain.a.R;
import ir.jallavan.vod.ui.activity.home.VodListObjectFragment;
import ir.jallavan.vod.domain.model.VodCastEntity;
import ir.jallavan.vod.domain.model.VodRoleCastsEntity;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.jallavan.vod.ui.activity.relatedMovieList.VodCastMediasFragment;
import ir.velsavan.iptv.components.VodCastCell;

/**
 * The whole cast of a video: for each role its title and a row of its casts. A tap on a cast
 * opens the videos the cast plays in.
 */
public class VodCastListViewFragment extends BaseFragment {

    /**
     * Read only in createView; its title and castsData decide everything the screen shows.
     */
    private final VodMediaEntity media;

    public VodCastListViewFragment(VodMediaEntity media) {
        this.media = media;
    }

    @Override
    public View createView(Context context) {
        // Uses the same dark action bar setup as VodListObjectFragment before the title is set.
        VodListObjectFragment.setUpDarkActionBar(this);
        // Falls back to the localized generic title when the media has no title of its own.
        actionBar.setTitle(media.getTitle() != null ? media.getTitle() : LocaleController.getString("VodCastList", R.string.VodCastList));
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(0xff101010);
        ScrollView scrollView = new ScrollView(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        // Roles keep the server's order; with a null castsData only the dark background is shown.
        if (media.getCastsData() != null) {
            for (VodRoleCastsEntity role : media.getCastsData()) {
                list.addView(createRoleView(context, role), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            }
        }
        // The vertical ScrollView moves all roles together, while each role's row scrolls sideways
        // on its own.
        scrollView.addView(list);
        frameLayout.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = frameLayout;
        return fragmentView;
    }

    private View createRoleView(Context context, VodRoleCastsEntity role) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView roleView = new TextView(context);
        // A null role still gets a title view, just empty, so the 12 dp top padding still
        // separates the blocks.
        roleView.setText(role.getRole() != null ? role.getRole() : "");
        roleView.setTextColor(0xfff1f1f1);
        roleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        roleView.setGravity(Gravity.RIGHT);
        roleView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(4));
        layout.addView(roleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // With RTL direction the first cast sits at the right edge, in line with the right-aligned
        // role title above it.
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        if (role.getCasts() != null) {
            for (VodCastEntity cast : role.getCasts()) {
                VodCastCell cell = new VodCastCell(context);
                cell.setData(cast);
                // The lambda captures this iteration's cast, so each cell opens its own cast's id.
                cell.setOnClickListener(v -> presentFragment(new VodCastMediasFragment(cast.getCastId())));
                // Every cell gets the fixed size VodCastCell reports, cut down to whole pixels by
                // the int casts.
                row.addView(cell, new LinearLayout.LayoutParams((int) VodCastCell.Companion.getCellWidth(), (int) VodCastCell.Companion.getCellHeight()));
            }
        }
        scrollView.addView(row);
        layout.addView(scrollView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return layout;
    }
}
