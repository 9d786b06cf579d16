package unique.packagename.features.qrCode;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

/**
 * Class Activated when action to login via qr code was selected
 */
public class LoginViaQrCodeActivity extends InnerActivity{
	/**
	 * Hosts a new LoginViaQrCodeFragment on each call.
	 */
	@Override
	public Fragment getFragment(){
		return new LoginViaQrCodeFragment();
	}
}
