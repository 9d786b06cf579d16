/*
 * Menu entry for inviting friends, with a localized title and icon. It has no fragment, and its
 * click starts TellFriendActivity from the given activity.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalvatra.vippie2.R;

import unique.packagename.features.tellfriend.TellFriendActivity;

public class MenuTellFriends implements IMenuFragment {

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_tell_friends);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		activity.startActivity(new Intent(activity, TellFriendActivity.class));
	}

	@Override
	public int getIconId() {
		return R.drawable.more_tell_friend;
	}

}
