package ir.velsavan.iptv.model;

import org.melriria.messenger.ApplicationLoader;

import app.rbmain.a.R;
import ir.velsavan.iptv.helper.FlavorHelper;
import ir.velsavan.iptv.helper.ToastiLikeSnack;

/**
 * Keeps the social network closed in the kids build.
 */
public class ChildLockCheck {

    /** Whether the social network may open; when it may not, the user is told so. */
    public static boolean canOpenRubinoWithAlert() {
        if (!FlavorHelper.isKids()) {
            return true;
        }
        if (ApplicationLoader.applicationActivity != null) {
            ToastiLikeSnack.showL(ApplicationLoader.applicationActivity, ApplicationLoader.applicationActivity.getString(R.string.rubino_child_lock));
        }
        return false;
    }
}
