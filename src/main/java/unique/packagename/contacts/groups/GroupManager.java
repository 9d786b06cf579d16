package unique.packagename.contacts.groups;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.contacts.auth.Authenticator;

/**
 * Reads the directory groups that the sync stored as Groups rows of the app's account
 * (SOURCE_ID = group id, SYNC1 = parent id, SYNC2 = "1" for the default group).
 */
public class GroupManager {

	private static final GroupManager sDao = new GroupManager();

	public static GroupManager getDao() {
		return sDao;
	}

	public List<Group> getGroups(Context context) {
		List<Group> result = new ArrayList<Group>();
		Account account = Authenticator.getAccount(context);
		if (account == null) {
			return result;
		}
		Cursor c = context.getContentResolver().query(Groups.CONTENT_URI,
				new String[] { Groups.SOURCE_ID, Groups.SYNC1, Groups.TITLE, Groups.SYNC2 },
				Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " + Groups.DELETED + "=0",
				new String[] { account.name, account.type }, null);
		if (c != null) {
			while (c.moveToNext()) {
				Group group = new Group(Integer.parseInt(c.getString(0)), Integer.parseInt(c.getString(1)), c.getString(2));
				group.setDefault("1".equals(c.getString(3)));
				result.add(group);
			}
			c.close();
		}
		return result;
	}
}
