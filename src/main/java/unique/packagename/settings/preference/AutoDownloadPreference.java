package unique.packagename.settings.preference;

/**
 * Auto-download choice for received media. The settings keep a Type by its ordinal as a string,
 * in the order of R.array.settings_autodownload.
 */
public class AutoDownloadPreference {

	public enum Type {
		AUTODOWNLOAD_NEVER,
		AUTODOWNLOAD_WIFI,
		AUTODOWNLOAD_WIFI_AND_3G
	}
}
