package unique.packagename.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in their own preferences file. Each value is read under the entry's key, with the
 * entry's default when it was never written.
 */
public class SettingsStorage {

	private final SharedPreferences mPreferences;

	public SettingsStorage(Context context, String name) {
		mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor getEditor() {
		return mPreferences.edit();
	}

	public String getString(ISettingDefault entry) {
		return mPreferences.getString(entry.getKey(), entry.getDefaultValue());
	}

	/**
	 * Long values are written as decimal text; text that is not a number reads as 0.
	 */
	public long getLong(ISettingDefault entry) {
		try {
			return Long.parseLong(mPreferences.getString(entry.getKey(), entry.getDefaultValue()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getInt(ISettingDefault entry) {
		return mPreferences.getInt(entry.getKey(), Integer.parseInt(entry.getDefaultValue()));
	}

	public boolean getBoolean(ISettingDefault entry) {
		return mPreferences.getBoolean(entry.getKey(), Boolean.parseBoolean(entry.getDefaultValue()));
	}
}
