package ir.velsavan.iptv.model;

import android.text.TextUtils;

import org.melriria.messenger.UserConfig;

import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.ProfileStatusEnum;
import syviRel.ServiceLocator;

/**
 * A social network profile in the form the story and chat screens use. The relation to it
 * (followed, requested, blocked) is the one the social core knows for the selected account.
 */
public class RubinoProfileObject {

    public String id;
    public String name;
    public String username;
    public String bio;
    public String full_thumbnail_url;
    public String full_photo_url;
    public ProfileStatusEnum profile_status;
    public boolean is_verified;
    public String track_id;
    public String store_id;
    public int follower_count;
    public int following_count;
    public int post_count;

    public RubinoProfileObject() {
    }

    public RubinoProfileObject(String id) {
        this.id = id;
    }

    /** Fills what is shown from what was given: a profile without a name shows its username. */
    public void makeData() {
        if (TextUtils.isEmpty(name)) {
            name = username;
        }
    }

    public boolean isFollowed() {
        ir.jallavan.rubinonew.model.RubinoProfileObject profile = getCoreProfile();
        return profile != null && getRubinoCore().isProfileFollowed(profile);
    }

    public boolean isRequested() {
        ir.jallavan.rubinonew.model.RubinoProfileObject profile = getCoreProfile();
        return profile != null && getRubinoCore().isProfileFollowRequested(profile);
    }

    public boolean isBlocked() {
        ir.jallavan.rubinonew.model.RubinoProfileObject profile = getCoreProfile();
        return profile != null && getRubinoCore().isProfileBlocked(profile);
    }

    private ir.jallavan.rubinonew.model.RubinoProfileObject getCoreProfile() {
        return id == null ? null : getRubinoCore().getProfileFromMap(id);
    }

    private static RubinoCore getRubinoCore() {
        return ServiceLocator.getInstance(UserConfig.selectedAccount).getRubinoCore();
    }
}
