package unique.packagename.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;

/**
 * Lets the user pick the presence status (online, away, busy) and type the status text. OK stores
 * both in the profile, tells the profile's subscribers, shows them in the given views and
 * publishes the presence.
 */
public class StatusInputAlert {

	/**
	 * Presence codes offered, in the order of the choices.
	 */
	private static final int[] STATUSES = { 2, 4, 5 };

	private final Activity mActivity;

	public StatusInputAlert(Activity activity) {
		mActivity = activity;
	}

	public void showInputAlert(final TextView statusView, final ImageView iconView) {
		final IMyProfile profile = MyProfileProvider.getProfile();
		final EditText input = new EditText(mActivity);
		input.setText(profile.getPresenceText());
		final int[] chosen = { 0 };
		for (int i = 0; i < STATUSES.length; i++) {
			if (STATUSES[i] == profile.getPresenceStatus()) {
				chosen[0] = i;
			}
		}
		final String[] labels = { mActivity.getString(R.string.presence_online),
				mActivity.getString(R.string.presence_away), mActivity.getString(R.string.presence_busy) };

		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.profile_my_status)
				.setSingleChoiceItems(labels, chosen[0], new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						chosen[0] = which;
					}
				})
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final int status = STATUSES[chosen[0]];
						final String text = input.getText().toString();
						profile.edit().setPresenceStatus(status).setPresenceText(text).commitAndNotify(mActivity);
						statusView.setText(text);
						iconView.setImageResource(MyProfileProvider.getPresenceIcon(status));
						VippieApplication.getSipManager().getPresenceManager().publishMyPresence(true, true);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
