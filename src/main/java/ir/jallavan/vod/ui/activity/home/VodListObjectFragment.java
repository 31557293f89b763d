/*
 * Shows one ListObject full screen by putting a single VodListObjectCell, with its own recycled
 * view pool, into a dark frame under the shared dark title bar and handing it the list. Clicks on
 * media, links and cast go to MainClickHandler with this fragment as the host. Continue-watching
 * and channel items open the player directly with the Main play type. Impressions the cell reports
 * are queued in the account's VodController and sent when the fragment pauses.
 */
package ir.jallavan.vod.ui.activity.home;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

import app.rbmain.a.R;
import ir.jallavan.vod.VodController;
import ir.jallavan.vod.domain.model.LinkItem;
import ir.jallavan.vod.domain.model.ListObject;
import ir.jallavan.vod.domain.model.VodCastEntity;
import ir.jallavan.vod.domain.model.input.GetPlayInfoInput;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.velsavan.iptv.components.VodListObjectCell;
import ir.velsavan.iptv.presenter.MainClickHandler;

/**
 * One list of the video part, whole, as a grid under a title bar: it loads more pages as it
 * scrolls, and its cells open as they do on the video home.
 */
public class VodListObjectFragment extends BaseFragment {

    /**
     * The list the cell shows; it is handed to the cell once, when the view is built.
     */
    protected final ListObject listObject;
    /**
     * May be null, in which case the title bar shows an empty title.
     */
    private final CharSequence title;

    public VodListObjectFragment(ListObject listObject, CharSequence title) {
        this.listObject = listObject;
        this.title = title;
    }

    /** The dark title bar of the video screens, whose back button closes the screen. */
    public static void setUpDarkActionBar(BaseFragment fragment) {
        ActionBar actionBar = fragment.getActionBar();
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setBackgroundColor(Color.parseColor("#101010"));
        actionBar.setTitleColor(Color.parseColor("#f1f1f1"));
        actionBar.setItemsColor(Color.WHITE, false);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the id the title bar reports for its back button; every other item id is
                // ignored.
                if (id == -1) {
                    fragment.finishFragment();
                }
            }
        });
    }

    @Override
    public View createView(Context context) {
        setUpDarkActionBar(this);
        actionBar.setTitle(title != null ? title : "");
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(0xff101010);
        // The cell gets a fresh RecycledViewPool, so its item views are not shared with any other
        // list.
        VodListObjectCell cell = new VodListObjectCell(context, true, false, true, compositeDisposable,
                currentAccount, new RecyclerView.RecycledViewPool(), new VodListObjectCell.ListObjectDelegate() {
            @Override
            public void onMovieCellClicked(VodMediaEntity media) {
                MainClickHandler.onMediaDeatilClick(VodListObjectFragment.this, media);
            }

            @Override
            public void onLinkCellClicked(LinkItem linkItem) {
                MainClickHandler.onLinkItemClicked(VodListObjectFragment.this, linkItem);
            }

            @Override
            public void onCastCellClicked(VodCastEntity cast) {
                MainClickHandler.onCastClick(VodListObjectFragment.this, cast);
            }

            @Override
            public void onContinueWatchingMediaClick(VodMediaEntity media) {
                // Continue-watching and channel items skip the detail page and go straight to the
                // player.
                MainClickHandler.openPlayerByMedia(media, GetPlayInfoInput.TypeEnum.Main);
            }

            @Override
            public void onChannelCellClicked(VodMediaEntity media) {
                MainClickHandler.openPlayerByMedia(media, GetPlayInfoInput.TypeEnum.Main);
            }

            @Override
            public void onMovieImpression(ArrayList<VodMediaEntity> medias) {
                // Impressions are only queued here; they leave the device in onPause.
                VodController.getInstance(currentAccount).addImpressions(medias);
            }
        });
        frameLayout.addView(cell, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        cell.setListObject(listObject);
        fragmentView = frameLayout;
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends the impressions queued so far each time the screen pauses, so what the user
        // scrolled past is reported when they leave it.
        VodController.getInstance(currentAccount).sendImpressions();
    }
}
