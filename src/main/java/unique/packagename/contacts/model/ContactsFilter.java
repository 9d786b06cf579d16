package unique.packagename.contacts.model;

/**
 * Which contacts a list shows: app users, everybody with a number, or the starred ones. Stored as
 * an ordinal in intents and arguments.
 */
public enum ContactsFilter {
	BUDDY,
	ALL,
	FAVORITE
}
