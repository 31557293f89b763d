package ir.jallavan.vod.ui.activity.wishList;

import org.melriria.messenger.LocaleController;

import app.rbmain.a.R;
import ir.jallavan.vod.domain.model.ListObject;
import ir.jallavan.vod.ui.activity.home.VodListObjectFragment;

/**
 * The videos the user put on the wish list: the server's list "wish_list", as a grid.
 */
public class VodWishListViewActivity extends VodListObjectFragment {

    public static final String WISH_LIST_ID = "wish_list";

    public VodWishListViewActivity() {
        super(new ListObject(WISH_LIST_ID, null, null, ListObject.ListObjectType.Media, 0, 0, true,
                        ListObject.ShowTypeEnum.Grid, false, null),
                LocaleController.getString("VodWishList", R.string.VodWishList));
    }
}
