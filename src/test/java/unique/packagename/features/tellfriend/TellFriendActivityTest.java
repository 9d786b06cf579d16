/*
 * Checks that both invitation buttons of the screen opened from the drawer start the right
 * intents: the SMS one sends ACTION_SENDTO to an smsto URI with a body, and the share one opens a
 * chooser wrapping an ACTION_SEND whose text equals that SMS body. Robolectric records started
 * activities instead of running them, so each click is read back as the next started intent.
 */
package unique.packagename.features.tellfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalvatra.vippie2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unique.packagename.RegisteredUser;

/**
 * Tell friends (the drawer's entry) of a registered user: the invitation goes out by SMS or through an app picked
 * in the share chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class TellFriendActivityTest {

	private RegisteredUser mUser;

	@After
	public void tearDown() {
		mUser.close();
	}

	@Test
	public void invitesBySmsAndByShare() throws Exception {
		mUser = new RegisteredUser();
		TellFriendActivity activity = mUser.fromDrawer("Tell friends", TellFriendActivity.class);

		activity.findViewById(R.id.tell_sms).performClick();
		// getNextStartedActivity hands out each recorded start once, so the read after the share
		// click gets that click's intent and not this one.
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto", sms.getData().getScheme());
		assertTrue(sms.getStringExtra("sms_body").startsWith("Join me on"));

		activity.findViewById(R.id.tell_share).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser carries the real share intent in EXTRA_INTENT; its text must equal the SMS
		// body, so both routes send the same invitation.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(sms.getStringExtra("sms_body"), share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
