package ir.jallavan.rubinonew;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import org.melriria.messenger.ApplicationLoader;

import java.util.ArrayList;

import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.RubinoRecentSearchObject;
import ir.jallavan.rubinonew.model.api.GetExplorePostTopicsOutput;
import ir.jallavan.rubinonew.model.api.GetMetricsConfigOutput;
import ir.jallavan.rubinonew.model.api.GetMyProfileListOutput;
import ir.jallavan.rubinonew.model.api.GetProfileSettingOutput;

/**
 * Stored Rubino state of one account (0..2): my profile list with its permissions, the current and
 * default profile, the current profile's settings, explore topics and recent searches per profile,
 * and the metrics config. Values are kept as Gson JSON in the account's own SharedPreferences and
 * read back lazily; the read copy is kept in memory and handed out as is.
 */
public class RubinoAppPreferences {

    private static final String KEY_PROFILES = "profilesOutput";
    private static final String KEY_CURRENT_PROFILE = "currentProfile";
    private static final String KEY_DEFAULT_PROFILE = "defaultProfile";
    private static final String KEY_PROFILE_SETTING = "profileSetting";
    private static final String KEY_EXPLORE_TOPICS = "exploreTopics_";
    private static final String KEY_RECENT_SEARCH = "recentSearch_";
    private static final String KEY_METRICS_CONFIG = "metricsConfig";
    private static final String KEY_METRICS_CONFIG_TIME = "metricsConfigTime";
    /** The most recent searches kept per profile; older ones drop off the end. */
    private static final int MAX_RECENT_SEARCH = 20;

    private static final RubinoAppPreferences[] instances = new RubinoAppPreferences[3];

    private final SharedPreferences preferences;

    private GetMyProfileListOutput profilesOutput;
    private RubinoProfileObject currentProfile;
    private RubinoProfileObject defaultProfile;
    private GetProfileSettingOutput profileSetting;
    private GetMetricsConfigOutput metricsConfig;

    public static synchronized RubinoAppPreferences getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new RubinoAppPreferences(account);
        }
        return instances[account];
    }

    private RubinoAppPreferences(int account) {
        preferences = ApplicationLoader.applicationContext.getSharedPreferences("rubinoPreferences" + account, Context.MODE_PRIVATE);
    }

    private <T> T read(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        return ApplicationLoader.getGson().fromJson(json, type);
    }

    private void write(String key, Object value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, ApplicationLoader.getGson().toJson(value)).apply();
        }
    }

    /*
     * My profiles
     */

    public synchronized GetMyProfileListOutput getProfilesOutput2() {
        if (profilesOutput == null) {
            profilesOutput = read(KEY_PROFILES, GetMyProfileListOutput.class);
        }
        return profilesOutput;
    }

    /**
     * Stores my profile list. The default profile becomes the Main one of the list (the first one
     * when none is Main). The current profile is refreshed from the list, or falls back to the
     * default when there is none yet or it is no longer in the list.
     */
    public synchronized void setRubinoProfilesOutput(GetMyProfileListOutput output) {
        profilesOutput = output;
        write(KEY_PROFILES, output);
        if (output == null || output.getProfiles() == null || output.getProfiles().isEmpty()) {
            return;
        }
        RubinoProfileObject main = null;
        for (RubinoProfileObject profile : output.getProfiles()) {
            if (profile.isDefault()) {
                main = profile;
                break;
            }
        }
        if (main == null) {
            main = output.getProfiles().get(0);
        }
        updateRubinoDefaultProfileObject(main);

        RubinoProfileObject current = getRubinoCurrentProfileObject();
        RubinoProfileObject inList = current == null ? null : getMyProfileFromList(current.getId());
        setRubinoCurrentProfileObject(inList != null ? inList : main);
    }

    /** The profile of my stored list with this id, or null (also when no list is stored). */
    public synchronized RubinoProfileObject getMyProfileFromList(String id) {
        GetMyProfileListOutput output = getProfilesOutput2();
        if (output == null || output.getProfiles() == null || id == null) {
            return null;
        }
        for (RubinoProfileObject profile : output.getProfiles()) {
            if (id.equals(profile.getId())) {
                return profile;
            }
        }
        return null;
    }

    public synchronized RubinoProfileObject getRubinoCurrentProfileObject() {
        if (currentProfile == null) {
            currentProfile = read(KEY_CURRENT_PROFILE, RubinoProfileObject.class);
        }
        return currentProfile;
    }

    /** Also replaces the same profile inside the stored list, so both stay alike. */
    public synchronized void setRubinoCurrentProfileObject(RubinoProfileObject profile) {
        currentProfile = profile;
        write(KEY_CURRENT_PROFILE, profile);
        replaceInList(profile);
    }

    public synchronized RubinoProfileObject getRubinoDefaultProfileObject() {
        if (defaultProfile == null) {
            defaultProfile = read(KEY_DEFAULT_PROFILE, RubinoProfileObject.class);
        }
        return defaultProfile;
    }

    public synchronized void updateRubinoDefaultProfileObject(RubinoProfileObject profile) {
        defaultProfile = profile;
        write(KEY_DEFAULT_PROFILE, profile);
        replaceInList(profile);
    }

    private void replaceInList(RubinoProfileObject profile) {
        GetMyProfileListOutput output = getProfilesOutput2();
        if (profile == null || output == null || output.getProfiles() == null) {
            return;
        }
        ArrayList<RubinoProfileObject> profiles = output.getProfiles();
        for (int i = 0; i < profiles.size(); i++) {
            if (profile.getId().equals(profiles.get(i).getId())) {
                if (profiles.get(i) != profile) {
                    profiles.set(i, profile);
                    write(KEY_PROFILES, output);
                }
                return;
            }
        }
    }

    /*
     * Settings of the current profile
     */

    public synchronized GetProfileSettingOutput getRubinoProfileSetting() {
        if (profileSetting == null) {
            profileSetting = read(KEY_PROFILE_SETTING, GetProfileSettingOutput.class);
        }
        return profileSetting;
    }

    public synchronized void saveRubinoProfileSetting(GetProfileSettingOutput output) {
        profileSetting = output;
        write(KEY_PROFILE_SETTING, output);
    }

    /*
     * Explore topics, per profile
     */

    public synchronized GetExplorePostTopicsOutput getExplorePostTopics(String profileId) {
        return read(KEY_EXPLORE_TOPICS + profileId, GetExplorePostTopicsOutput.class);
    }

    public synchronized void setExplorePostTopics(String profileId, GetExplorePostTopicsOutput output) {
        write(KEY_EXPLORE_TOPICS + profileId, output);
    }

    /*
     * Recent searches, per profile, newest first
     */

    public synchronized ArrayList<RubinoRecentSearchObject> getRecentSearch(String profileId) {
        String json = preferences.getString(KEY_RECENT_SEARCH + profileId, null);
        if (json == null) {
            return new ArrayList<>();
        }
        ArrayList<RubinoRecentSearchObject> list = ApplicationLoader.getGson().fromJson(json, new TypeToken<ArrayList<RubinoRecentSearchObject>>() {
        }.getType());
        return list != null ? list : new ArrayList<>();
    }

    /** An equal earlier entry moves to the front instead of standing twice. */
    public synchronized void addToRecentSearch(String profileId, RubinoRecentSearchObject item) {
        ArrayList<RubinoRecentSearchObject> list = getRecentSearch(profileId);
        list.remove(item);
        list.add(0, item);
        while (list.size() > MAX_RECENT_SEARCH) {
            list.remove(list.size() - 1);
        }
        write(KEY_RECENT_SEARCH + profileId, list);
    }

    public synchronized void removeFromRecentSearch(String profileId, RubinoRecentSearchObject item) {
        ArrayList<RubinoRecentSearchObject> list = getRecentSearch(profileId);
        if (list.remove(item)) {
            write(KEY_RECENT_SEARCH + profileId, list);
        }
    }

    public synchronized void clearRecentSearch(String profileId) {
        preferences.edit().remove(KEY_RECENT_SEARCH + profileId).apply();
    }

    /*
     * Client metrics config
     */

    public synchronized GetMetricsConfigOutput getMetricsConfig() {
        if (metricsConfig == null) {
            metricsConfig = read(KEY_METRICS_CONFIG, GetMetricsConfigOutput.class);
        }
        return metricsConfig;
    }

    public synchronized void saveMetricsConfig(GetMetricsConfigOutput output) {
        metricsConfig = output;
        write(KEY_METRICS_CONFIG, output);
    }

    public long getLastMetricsConfigTime() {
        return preferences.getLong(KEY_METRICS_CONFIG_TIME, 0);
    }

    public void saveLastMetricsConfigTime(long time) {
        preferences.edit().putLong(KEY_METRICS_CONFIG_TIME, time).apply();
    }

    /**
     * Drops what belongs to the current profile (the current profile and its settings). On sign
     * out everything stored for the account goes.
     */
    public synchronized void clear(boolean signOut) {
        currentProfile = null;
        profileSetting = null;
        if (signOut) {
            profilesOutput = null;
            defaultProfile = null;
            metricsConfig = null;
            preferences.edit().clear().apply();
        } else {
            preferences.edit().remove(KEY_CURRENT_PROFILE).remove(KEY_PROFILE_SETTING).apply();
        }
    }
}
