/*
 * Menu entry for settings, with its title and icon from resources. It supplies no fragment;
 * performAction simply starts SettingsActivity from the activity passed in.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalvatra.vippie2.R;

import unique.packagename.settings.SettingsActivity;

public class MenuSettings implements IMenuFragment {

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_settings);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		activity.startActivity(new Intent(activity, SettingsActivity.class));
	}

	@Override
	public int getIconId() {
		return R.drawable.more_settings;
	}

}
