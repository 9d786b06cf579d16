/*
 * Shows two invitation buttons. The SMS one opens the SMS app through TellFriendUtils with no
 * recipient. The share one sends a subject and the invitation text, with the referral link when
 * ReferUtil gives one, to whichever app the user picks in the system chooser.
 */
package unique.packagename.features.tellfriend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieActionBarActivity;

/**
 * Tell friends: invites by SMS or through any app that shares text, with the referral link when there is one.
 */
public class TellFriendActivity extends VippieActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tell_friend);
		setupActionBar();
		findViewById(R.id.tell_sms).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty number gives the URI "smsto:", so the SMS app opens with the body
				// filled in and the recipient left for the user to choose.
				new TellFriendUtils(TellFriendActivity.this).tellBySms("");
			}
		});
		findViewById(R.id.tell_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tell_friends_email_title));
				share.putExtra(Intent.EXTRA_TEXT, getInvitation());
				startActivity(Intent.createChooser(share, getString(R.string.messages_share_app_chooser_title)));
			}
		});
	}

	private String getInvitation() {
		String text = getString(R.string.tell_friend_sms, getString(R.string.app_name));
		String link = ReferUtil.getReferLink();
		// With no link the invitation is the bare text; with one it is the text, a space, then the
		// link.
		return link == null ? text : text + " " + link;
	}

	@Override
	public String getName() {
		return getString(R.string.more_tell_friends);
	}
}
