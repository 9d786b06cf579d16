/*
 * Menu entry for help, with its title and icon taken from resources. It supplies no fragment, so
 * its only behaviour is performAction, which starts HelpActivity from the given activity.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalvatra.vippie2.R;

import unique.packagename.dialer.HelpActivity;

public class MenuHelp implements IMenuFragment {

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_help);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		activity.startActivity(new Intent(activity, HelpActivity.class));
	}

	@Override
	public int getIconId() {
		return R.drawable.more_help;
	}

}
