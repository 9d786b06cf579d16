/*
 * Hosts the login flow on one screen, showing either the provisioning-code fragment or the login
 * fragment in fragment_content. Callers build the start intent with one of the two factory
 * methods, which record the choice as an int extra. onCreate reads that extra, falls back to
 * provisioning when it is absent, and swaps the chosen fragment in without a back-stack entry. The
 * public show methods let the hosted fragments switch between the two forms. They also replace
 * rather than stack, so Back leaves the activity instead of returning to the previous form.
 */
package unique.packagename.registration.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.WindowManager;

import com.jalvatra.vippie2.R;

import unique.packagename.registration.id.LoginFragment;
import unique.packagename.registration.provisioning.ProvisioningFragment;

public class SingleActivityLogin extends FragmentActivity {
	private static final String EXTRA_START_FRAGMENT = "EXTRA_START_FRAGMENT";
	private static final int START_PROVISIONING_FRAGMENT = 0;
	private static final int START_EMAIL_FRAGMENT = 1;

	public static Intent newInstanceLoginViaProvisioningCode(Context ctx){
		Intent intent = new Intent(ctx, SingleActivityLogin.class);
		intent.putExtra(EXTRA_START_FRAGMENT, START_PROVISIONING_FRAGMENT);
		return intent;
	}
	public static Intent newInstanceLoginViaLogin(Context ctx){
		Intent intent = new Intent(ctx, SingleActivityLogin.class);
		intent.putExtra(EXTRA_START_FRAGMENT, START_EMAIL_FRAGMENT);
		return intent;
	}
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case android.R.id.home:
				// The action bar's up button behaves exactly like Back.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_screen_login);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent intent = getIntent();
		// Any value other than START_PROVISIONING_FRAGMENT selects the login fragment. For
		// example, 1 from newInstanceLoginViaLogin does.
		int extra = intent.getIntExtra(EXTRA_START_FRAGMENT, START_PROVISIONING_FRAGMENT);
		if(extra == START_PROVISIONING_FRAGMENT){
			Fragment fragment = ProvisioningFragment.newInstance();
			showFragment(fragment, false);
		}else{
			Fragment fragment = LoginFragment.newInstance();
			showFragment(fragment, false);
		}
	}
	
	public void showFragment(Fragment toShow, boolean bAddToBackStack){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Replace removes whatever fragment currently fills the container, so only one form is
		// shown at a time.
		ft.replace(R.id.fragment_content, toShow);
		if(bAddToBackStack)
			ft.addToBackStack(null);
		ft.commit();
	}

	public void showProvisioningFragment(){
		showFragment(ProvisioningFragment.newInstance(), false);
	}

	public void showLoginFragment(){
		showFragment(LoginFragment.newInstance(), false);
	}
}
