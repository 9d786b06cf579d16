/*
 * Turns directory groups into contacts provider Groups operations and queues them on a
 * BatchOperation, which the caller applies later. insertGroup writes a row tagged with the account
 * and with the group id as its source id. updateGroup and deleteGroup find that same row again
 * through SELECTION, using the same id, account name and type. Every URI passes through
 * asSyncAdapter. findMatchedGroup pairs a group with its counterpart in another list by id.
 */
package unique.packagename.contacts.operations;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;

import java.util.List;

import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.sync.BatchOperation;

/**
 * Writes the directory groups as Groups rows of the app's account (see GroupManager).
 */
public class GroupOperations {

	/**
	 * The placeholders are filled in this order: group id as text, account name, account type.
	 * These are the values insertGroup stores, so an update or delete reaches only this account's
	 * row for that group.
	 */
	private static final String SELECTION = Groups.SOURCE_ID + "=? AND " + Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=?";

	/**
	 * Returns the first group in the list whose id equals the given group's id. Returns null when
	 * no id matches, which includes an empty list.
	 */
	public static Group findMatchedGroup(Group group, List<Group> groups) {
		for (Group g : groups) {
			if (g.getId() == group.getId()) {
				return g;
			}
		}
		return null;
	}

	/**
	 * The parent id goes to SYNC1 and the default flag to SYNC2 as "1" or "0". For example, a
	 * default group with id 7 and parent 3 gets source id "7", SYNC1 "3" and SYNC2 "1", and it is
	 * stored visible.
	 */
	public static void insertGroup(Account account, Group group, BatchOperation batch) {
		batch.add(ContentProviderOperation.newInsert(asSyncAdapter(Groups.CONTENT_URI))
				.withValue(Groups.ACCOUNT_NAME, account.name)
				.withValue(Groups.ACCOUNT_TYPE, account.type)
				.withValue(Groups.SOURCE_ID, String.valueOf(group.getId()))
				.withValue(Groups.SYNC1, String.valueOf(group.getParentId()))
				.withValue(Groups.SYNC2, group.isDefault() ? "1" : "0")
				.withValue(Groups.TITLE, group.getName())
				.withValue(Groups.GROUP_VISIBLE, 1)
				.build());
	}

	/**
	 * The row is selected by the old group's id. Only the parent, default flag and title are taken
	 * from newGroup; the source id and visibility stay as they were.
	 */
	public static void updateGroup(Account account, Group oldGroup, Group newGroup, BatchOperation batch) {
		batch.add(ContentProviderOperation.newUpdate(asSyncAdapter(Groups.CONTENT_URI))
				.withSelection(SELECTION, new String[] { String.valueOf(oldGroup.getId()), account.name, account.type })
				.withValue(Groups.SYNC1, String.valueOf(newGroup.getParentId()))
				.withValue(Groups.SYNC2, newGroup.isDefault() ? "1" : "0")
				.withValue(Groups.TITLE, newGroup.getName())
				.build());
	}

	public static void deleteGroup(Account account, Group group, BatchOperation batch) {
		batch.add(ContentProviderOperation.newDelete(asSyncAdapter(Groups.CONTENT_URI))
				.withSelection(SELECTION, new String[] { String.valueOf(group.getId()), account.name, account.type })
				.build());
	}

	/**
	 * The CALLER_IS_SYNCADAPTER=true parameter tells the contacts provider that the change comes
	 * from the sync adapter. As a result, the provider does not mark the change dirty for upload.
	 */
	private static android.net.Uri asSyncAdapter(android.net.Uri uri) {
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}
}
