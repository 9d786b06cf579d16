package unique.packagename.settings;

/**
 * Value type of a stored setting (ISettingDefault.getType).
 */
public enum EntryType {
	STRING, LONG
}
