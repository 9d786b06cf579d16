/*
 * Development-only menu entry with a fixed, untranslated title "debug" and the clear icon. It
 * supplies no fragment, and clicking it does nothing because performAction has an empty body.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalvatra.vippie2.R;

/**
 * Menu item only for test and development purposes.
 */
public class Debug implements IMenuFragment {

	@Override
	public String getTitle(Resources resources) {
		return "debug";
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public void performAction(FragmentActivity activity) {

	}

	@Override
	public int getIconId() {
		return R.drawable.ic_menu_clear;
	}

}
