package unique.packagename.settings;

/**
 * A setting kept by SettingsStorage: its key, its default as text and its type.
 */
public interface ISettingDefault {

	String getKey();

	String getDefaultValue();

	EntryType getType();
}
