/*
 * Development menu entry with a fixed, untranslated title and the bug icon. It has no fragment,
 * and a click calls DbExporter.dump with the application's package name string.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalvatra.vippie2.R;

import unique.packagename.util.DbExporter;

/**
 * Menu item only for test and development purposes; dumps the application database.
 */
public class MenuDebug implements IMenuFragment {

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
		DbExporter.dump("com.jalvatra.vippie2");
	}

	@Override
	public int getIconId() {
		return R.drawable.ic_bug;
	}

}
