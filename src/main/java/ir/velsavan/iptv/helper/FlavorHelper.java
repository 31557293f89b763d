package ir.velsavan.iptv.helper;

import org.melriria.messenger.ApplicationLoader;

import app.rbmain.a.R;

/** The build flavour: the kids flavour hides the banners and the media actions. */
public class FlavorHelper {

    public static boolean isKids() {
        return ApplicationLoader.applicationContext != null
                && ApplicationLoader.applicationContext.getResources().getBoolean(R.bool.flavor_is_kids);
    }
}
