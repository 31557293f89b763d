/*
 * Keeps per-account AI feature state in a SharedPreferences file whose name joins "aiPreferences"
 * with the account's suffix from UserConfig, with one lazily built instance per account slot.
 * Public save/get pairs map onto private typed helpers keyed by the Key enum's names, and each
 * write is committed synchronously before returning. Feedback issues and settings are stored as
 * Gson JSON strings and parsed back on read, with parse failures logged and turned into null.
 * Service access and the two timestamps default to false and 0 when never saved.
 */
package ir.jallavan.ai;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import syviRel.utilites.MyLog;

import com.google.gson.reflect.TypeToken;

import ir.jallavan.ai.model.AiSettingsObject;
import ir.jallavan.ai.model.IssueItemObject;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.BaseController;
import org.melriria.messenger.UserConfig;

public class AiAppPreferences extends BaseController {
	/**
	 * Holds one instance per account index, so getInstance accepts only 0 to 2; a larger index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static volatile AiAppPreferences[] Instance = new AiAppPreferences[3];
	private String namePreferences = "aiPreferences";
	private SharedPreferences sharedPreferences;

	public AiAppPreferences(int accountNum) {
		super(accountNum);
		sharedPreferences = ApplicationLoader.applicationContext.getSharedPreferences(namePreferences + UserConfig.getAcountAppendString(currentAccount), Context.MODE_PRIVATE);

	}

	public static AiAppPreferences getInstance(int account) {
		AiAppPreferences aiAppPreferences = Instance[account];
		if (aiAppPreferences == null) {
			// The second read under the class lock stops two threads that both saw null from
			// building two instances for one account.
			synchronized (AiAppPreferences.class) {
				aiAppPreferences = Instance[account];
				if (aiAppPreferences == null) {
					aiAppPreferences = new AiAppPreferences(account);
					Instance[account] = aiAppPreferences;
				}
			}
		}
		return aiAppPreferences;
	}

	private void setString(Key key, String value) {
		// key + "" stores under the enum constant's name, e.g. Key.Settings becomes "Settings",
		// which is also the name saveSettings removes with name().
		sharedPreferences.edit().putString(key + "", value).commit();
	}

	private String getString(Key key, String de) {
		return sharedPreferences.getString(key + "", de);
	}

	private String getString(Key key) {
		return getString(key, "");
	}

	private void setLong(Key key, long value) {
		setLong(key + "", value);
	}

	private void setLong(String key, long value) {
		sharedPreferences.edit().putLong(key + "", value).commit();
	}

	private long getLong(Key key, long de) {
		return sharedPreferences.getLong(key + "", de);
	}

	public void clear() {
		sharedPreferences.edit().clear().commit();
	}

	private void setBoolean(Key key, boolean value) {
		sharedPreferences.edit().putBoolean(key + "", value).commit();
	}

	private boolean getBoolean(Key key, boolean def) {
		return sharedPreferences.getBoolean(key + "", def);
	}

	public void saveAccessService(boolean value) {
		setBoolean(Key.HasServiceAccess, value);
	}

	public boolean getAccessService() {
		return getBoolean(Key.HasServiceAccess, false);
	}

	public void saveLastAccessServiceTime(long value) {
		setLong(Key.AccessServiceUpdateTime, value);
	}

	public long getLastAccessServiceTime() {
		return getLong(Key.AccessServiceUpdateTime, 0);
	}

	public ArrayList<IssueItemObject> getFeedbackIssues() {
		ArrayList<IssueItemObject> issues = null;
		try {
			String json = getString(Key.FeedbackIssues);
			Type type = new TypeToken<ArrayList<IssueItemObject>>() {
			}.getType();
			issues = ApplicationLoader.getGson().fromJson(json, type);
		} catch (Exception e) {
			MyLog.handleException(e);
		}
		// Absent, unparseable or empty-list data all return null, so callers never receive an
		// empty list.
		return (issues != null && !issues.isEmpty()) ? issues : null;
	}

	public void saveFeedbackIssues(ArrayList<IssueItemObject> items) {
		String json = ApplicationLoader.getGson().toJson(items);
		setString(Key.FeedbackIssues, json);
	}

	public void saveLastAccessFeedbackIssues(long value) {
		setLong(Key.AccessFeedbackIssues, value);
	}

	public long getLastAccessFeedbackIssues() {
		return getLong(Key.AccessFeedbackIssues, 0);
	}

	public void saveSettings(AiSettingsObject settings) {
		if (settings == null) {
			// Passing null deletes the stored entry, so getSettings returns null afterwards.
			sharedPreferences.edit().remove(Key.Settings.name()).commit();
			return;
		}
		String json = ApplicationLoader.getGson().toJson(settings);
		setString(Key.Settings, json);
	}

	public AiSettingsObject getSettings() {
		String json = getString(Key.Settings);
		AiSettingsObject settings = null;
		// Skips Gson when nothing was ever saved.
		if (TextUtils.isEmpty(json)) return settings;
		try {
			settings = ApplicationLoader.getGson().fromJson(json, AiSettingsObject.class);
		} catch (Exception e) {
			MyLog.handleException(e);
		}
		return settings;
	}

	private enum Key {
		HasServiceAccess, AccessServiceUpdateTime, FeedbackIssues, AccessFeedbackIssues, Settings
	}
}
