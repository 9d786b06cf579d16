/*
 * Shows a small card for a SIP address with an optional contact: a name and picture, voice call,
 * video call and chat buttons, and a details button. Each button starts its screen and then closes
 * the card.
 */
package unique.packagename.contacts.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The quick contact badge opened from an avatar: the contact's picture and name with free call,
 * video, chat and (for a phone book contact) details buttons.
 */
public class ContactBadgeFragmentActivity extends FragmentActivity {

	private static final String EXTRA_URI = "uri";
	private static final String EXTRA_CONTACT = "EXTRA_CONTACT";

	/**
	 * The contact may be null. The uri must be given, since every button reads it and the name may
	 * fall back to it.
	 */
	public static Intent newInstance(Context context, SipUri uri, Contact contact) {
		Intent intent = new Intent(context, ContactBadgeFragmentActivity.class);
		intent.putExtra(EXTRA_URI, uri);
		intent.putExtra(EXTRA_CONTACT, contact);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_badge);
		final SipUri uri = getIntent().getParcelableExtra(EXTRA_URI);
		final Contact contact = getIntent().getParcelableExtra(EXTRA_CONTACT);
		// The name falls back from the contact's display name to the URI's display name, then to
		// its user part; for example, with no contact and no display name, a user such as "alice"
		// is shown.
		String name = contact != null ? contact.getDisplayName() : uri.getDisplayName();
		if (name == null) {
			name = uri.getUser();
		}
		((TextView) findViewById(R.id.contact_badge_name)).setText(name);
		// With no contact, no photo uri is passed and the loader gets only the name.
		AppImageLoader.getInstance().displayPhoto(contact != null ? contact.getPhotoUri() : null,
				(ImageView) findViewById(R.id.avatar_image), name);

		findViewById(R.id.contact_badge_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The last argument separates this call (false) from the video button's call
				// (true).
				CallActivity.makeOutgoingSipToSipCall(ContactBadgeFragmentActivity.this, uri.buildFormattedUri(), contact, false);
				finish();
			}
		});
		findViewById(R.id.contact_badge_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallActivity.makeOutgoingSipToSipCall(ContactBadgeFragmentActivity.this, uri.buildFormattedUri(), contact, true);
				finish();
			}
		});
		findViewById(R.id.contact_badge_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(MessagesFragmentActivity.newInstance(ContactBadgeFragmentActivity.this, uri, contact));
				finish();
			}
		});
		View info = findViewById(R.id.contact_badge_info);
		// Only contacts with a non-negative id open the details screen; for others the button is
		// hidden.
		if (contact != null && contact.getId() >= 0) {
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(ContactInfoActivity.newInstance(ContactBadgeFragmentActivity.this, contact));
					finish();
				}
			});
		} else {
			info.setVisibility(View.GONE);
		}
	}
}
