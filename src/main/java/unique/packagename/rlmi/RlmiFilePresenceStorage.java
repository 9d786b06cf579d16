/*
 * Reads and writes presence entries in a private preferences file, "rlmi_presence" unless a
 * subclass passes another name. Each login has three keys, and the ":s" key alone decides whether
 * the login is known.
 */
package unique.packagename.rlmi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import unique.packagename.sip.PresenceInfo;

/**
 * Presence per login in a preferences file: status, timestamp and text under "login:s",
 * "login:t" and "login:ts".
 */
public class RlmiFilePresenceStorage implements IRlmiPresenceStorage {

	private final SharedPreferences mPreferences;

	public RlmiFilePresenceStorage(Context context) {
		this(context, "rlmi_presence");
	}

	protected RlmiFilePresenceStorage(Context context, String fileName) {
		mPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	@Override
	public PresenceInfo getPresenceInfo(String login, long contactId) {
		// A stored status of 0 still counts as known. Only a missing ":s" key gives the shared
		// NULL_PRESENCE_INFO.
		if (!mPreferences.contains(login + ":s")) {
			return RlmiPresenceManager.NULL_PRESENCE_INFO;
		}
		PresenceInfo info = new PresenceInfo();
		info.setPresenceStatus(mPreferences.getInt(login + ":s", 0));
		info.setPresenceTimestamp(mPreferences.getLong(login + ":t", 0));
		info.setPresenceText(mPreferences.getString(login + ":ts", null));
		return info;
	}

	@Override
	public void storePresenceInfo(Map<String, PresenceInfo> presences) {
		// One editor collects the whole map and commits once, synchronously. Logins absent from
		// the map keep their earlier entries.
		SharedPreferences.Editor editor = mPreferences.edit();
		for (Map.Entry<String, PresenceInfo> entry : presences.entrySet()) {
			PresenceInfo info = entry.getValue();
			editor.putInt(entry.getKey() + ":s", info.getPresenceStatus());
			editor.putLong(entry.getKey() + ":t", info.getPresenceTimestamp());
			// Putting a null text removes the ":ts" key, so a later read gets the null default.
			editor.putString(entry.getKey() + ":ts", info.getPresenceText());
		}
		editor.commit();
	}
}
