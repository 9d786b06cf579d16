/*
 * Shows a new SettingsProfileFragment as its inner screen each time getFragment is called.
 */
package unique.packagename.settings.profile;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

public class SettingsProfileActivity extends InnerActivity {

	@Override
    public Fragment getFragment() {
        return new SettingsProfileFragment();
    }
}
