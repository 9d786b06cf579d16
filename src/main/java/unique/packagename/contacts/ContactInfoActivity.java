/*
 * Shows the details of either a phone book contact or a user found by search; the two newInstance
 * methods build intents for each, and getFragment picks the fragment by whether the found-user
 * extra is present.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.jalvatra.contacts.Contact;

import unique.packagename.InnerActivity;
import unique.packagename.features.search.FoundUser;

/**
 * A contact's details: ContactInfoFragment for a phone book contact (EXTRA_CONTACT_ID,
 * EXTRA_LOOKUP_KEY), FoundUserInfoFragment for a user found by search (EXTRA_FOUND_USER).
 */
public class ContactInfoActivity extends InnerActivity {

	private static final String EXTRA_FOUND_USER = "EXTRA_FOUND_USER";

	public static Intent newInstance(Context context, Contact contact) {
		Intent intent = new Intent(context, ContactInfoActivity.class);
		// These keys are literal strings, unlike the found-user key.
		intent.putExtra("EXTRA_CONTACT_ID", contact.getId());
		intent.putExtra("EXTRA_LOOKUP_KEY", contact.getLookupKey());
		return intent;
	}

	public static Intent newInstance(Context context, FoundUser foundUser) {
		Intent intent = new Intent(context, ContactInfoActivity.class);
		intent.putExtra(EXTRA_FOUND_USER, foundUser);
		return intent;
	}

	@Override
	public Fragment getFragment() {
		FoundUser foundUser = getIntent().getParcelableExtra(EXTRA_FOUND_USER);
		// A found user wins when both kinds of extras are present; ContactInfoFragment is created
		// with no arguments here.
		return foundUser != null ? FoundUserInfoFragment.newInstance(foundUser) : new ContactInfoFragment();
	}
}
