package unique.packagename.rlmi;

import android.content.Context;

/**
 * Presence of the phone book's buddies (the whole buddy list from the server), kept apart from
 * the per-login last-active results.
 */
public class RlmiPhonebookPresenceStorage extends RlmiFilePresenceStorage {

	public RlmiPhonebookPresenceStorage(Context context) {
		super(context, "rlmi_phonebook_presence");
	}
}
