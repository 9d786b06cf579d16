/*
 * Supplies a new PlansFragment as the content of this InnerActivity screen.
 */
package unique.packagename.features.plans;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

public class PlansFragmentActivity extends InnerActivity {
	
	@Override
	public Fragment getFragment() {
		return new PlansFragment();
	}
	
}
