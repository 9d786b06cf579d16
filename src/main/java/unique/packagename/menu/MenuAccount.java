/*
 * Menu entry for the account screen, with a localized title and icon. It supplies no fragment;
 * instead performAction starts AccountFragmentActivity as a new activity on top of the given one.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jalvatra.vippie2.R;

import unique.packagename.features.recharge.AccountFragmentActivity;

public class MenuAccount implements IMenuFragment {

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_account);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
	
	@Override
	public void performAction(FragmentActivity activity) {
		activity.startActivity(new Intent(activity, AccountFragmentActivity.class));
	}

	@Override
	public int getIconId() {
		return R.drawable.more_account;
	}
}
