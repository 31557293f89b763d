package ir.jallavan.vod.ui.activity.relatedMovieList;

import org.melriria.messenger.LocaleController;

import app.rbmain.a.R;
import ir.jallavan.vod.domain.model.ListObject;
import ir.jallavan.vod.ui.activity.home.VodListObjectFragment;

/**
 * The videos a cast member plays in: the server's list "cast:" + the cast's id, as a grid.
 */
public class VodCastMediasFragment extends VodListObjectFragment {

    public VodCastMediasFragment(String castId) {
        super(new ListObject("cast:" + castId, null, null, ListObject.ListObjectType.Media, 0, 0, true,
                        ListObject.ShowTypeEnum.Grid, false, null),
                LocaleController.getString("VodCastMedias", R.string.VodCastMedias));
    }
}
