/*
 * Menu entry with a hard-coded English title and no fragment. A click first finishes the current
 * activity and then calls VippieApplication.exitApp.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;

public class MenuExit implements IMenuFragment {


	@Override
	public String getTitle(Resources resources) {
		return "Exit (only in Debug)";
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {
		activity.finish();
		VippieApplication.exitApp();
	}

	@Override
	public int getIconId() {
		return R.drawable.ic_menu_clear;
	}

}
