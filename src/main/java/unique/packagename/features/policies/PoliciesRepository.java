package unique.packagename.features.policies;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import unique.packagename.VippieApplication;
import unique.packagename.VippieDatabase;

/**
 * Reads policies from the policies table of VippieDatabase; an identifier without a row gets a
 * policy with the defaults, stored on its first save.
 */
public class PoliciesRepository {

	static final String WHERE = VippieDatabase.KEY_POLICIES_IDENTIFY + "=? AND " + VippieDatabase.KEY_POLICIES_TYPE + "=?";

	public PoliciesRepository() {
	}

	public Policy fetch(Policy.FetchValues values) {
		return fetch(values.identifier, values.type);
	}

	public Policy fetch(String identifier, int type) {
		Cursor c = database().query(VippieDatabase.TABLE_POLICIES, null, WHERE,
				new String[] { identifier, String.valueOf(type) }, null, null, null);
		try {
			return c.moveToFirst() ? new Policy(c) : new Policy(identifier, type);
		} finally {
			c.close();
		}
	}

	static SQLiteDatabase database() {
		VippieDatabase.open(VippieApplication.getContext());
		return VippieDatabase.getDatabase();
	}
}
