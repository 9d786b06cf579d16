/*
 * Per-contact collector for the pay-call sync. It holds the contact's native phone numbers and raw
 * ids, plus the app's own phone and message rows keyed by number.
 */
package unique.packagename.contacts.sync.provider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class NativeContact {
	
	long contactId = -1;
	long rawContactId = -1;
	String mimetype;
    String displayName = "";

	Set<String> nativePhones = new HashSet<String>();
	Map<String, OurPhoneUriId> ourPhones = new HashMap<String, OurPhoneUriId>();
	Set<Long> nativeRawIds = new HashSet<Long>();
	NativeContact(long contactId, long rawContactId, String displayName) {
		this.contactId = contactId;
		this.rawContactId = rawContactId;
		this.displayName = displayName;
	}

}
