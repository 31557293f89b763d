package ir.velsavan.iptv.fragment.rubino.rbtv;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;

import app.rbmain.a.R;
import ir.aaap.messengercore.LoadListener;
import ir.velsavan.iptv.helper.ToastiLikeSnack;

/**
 * Result of deleting a reel from its menu. On success the core posts rubinoPostDeleted, which
 * takes the reel out of the reels list; a failed delete is reported with a toast.
 */
public class DeletePostCallback implements LoadListener<Integer> {

    @Override
    public void onDidLoad(Integer result) {
        // Nothing more to do here: the reels screen reacts to rubinoPostDeleted.
    }

    @Override
    public void onError(Exception e) {
        if (ApplicationLoader.applicationContext != null) {
            ToastiLikeSnack.showL(ApplicationLoader.applicationContext, LocaleController.getString(R.string.rubino_error));
        }
    }
}
