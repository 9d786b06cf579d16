/*
 * Menu entry for the user's own profile, with a localized title and the profile icon, and no
 * fragment. Unlike the other entries it starts MyProfileActivity for a result, so the outcome
 * returns to the given activity's onActivityResult with request code 15.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalvatra.vippie2.R;

import unique.packagename.features.profile.MyProfileActivity;

public class MenuMyProfile implements IMenuFragment {

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_my_profile);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		activity.startActivityForResult(new Intent(activity, MyProfileActivity.class), 15);
	}

	@Override
	public int getIconId() {
		return R.drawable.ic_profile_id;
	}

}
