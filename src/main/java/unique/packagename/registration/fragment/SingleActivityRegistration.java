/*
 * Shows two registration fragments found in the layout by id, one for a phone number and one for
 * an email id, with an "or" label between them. It can hide one of them so only the other remains.
 * The intent may carry a registration type set through setTotalSingleTypeExtra. onCreate finds
 * both fragments and the label, and when extras exist it hides the fragment of the other type and
 * passes the extras to the number fragment. The screen reports itself as outside the scope of a
 * registered user.
 */
package unique.packagename.registration.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.registration.number.RegistrationFragment;

@Deprecated
public class SingleActivityRegistration extends VippieActionBarActivity implements IOnRegistrationBtnListener {

	public static final int REGISTRATION_NUMBER = 1;
	public static final int REGISTRATION_EMAIL = 2;
	
	private static final String REGISTRATION_TYPE_EXTRA = "registration_type_extra";
	private RegistrationFragment mRegistrationNumber;
	private Fragment mRegistrationEmail;
	TextView mOr;
	
	/**
	 * Returns the same intent so calls can chain. Only REGISTRATION_NUMBER or REGISTRATION_EMAIL
	 * make onRegistrationZeroStep hide anything.
	 */
	public static Intent setTotalSingleTypeExtra(Intent intent, int registrationType) {
		return intent.putExtra(REGISTRATION_TYPE_EXTRA, registrationType);
	}
	
	public static Intent getCreateAccountIntent(Activity source) {
		return new Intent(source, SingleActivityRegistration.class);
	}
	
	public String getName() {
		return getString(R.string.registration_create_account_title);
	};
	
	@Override
	protected boolean isActivityInScopeOfRegisteredUser() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_screen_registration);
		mRegistrationNumber = (RegistrationFragment) getSupportFragmentManager().findFragmentById(R.id.single_screen_register_number);
		mRegistrationEmail = getSupportFragmentManager().findFragmentById(R.id.single_screen_register_id);
		mOr = (TextView)findViewById(R.id.registration_mode_or);
		setupTypeNumberEmail();
		handleIntentExtra();
		
	}

	private void handleIntentExtra() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If extras are present but no type is stored, getInt yields 0. That matches neither
			// constant, so both fragments stay visible.
			onRegistrationZeroStep(extras.getInt(REGISTRATION_TYPE_EXTRA));
			mRegistrationNumber.setRegistrationArguments(extras);
		}
	}
	
	public void setupTypeNumberEmail(){
	}

	@Override
	public void onRegistrationTypeChangeClicked() {
		// NOT SUPPORTED		
	}
	@Override
	public void onRegistrationZeroStep(int registrationType){
		Fragment toHide = null;
		// EMAIL (2) hides the number fragment and NUMBER (1) hides the email one. Any other value
		// hides nothing and leaves the label shown.
		if(registrationType == REGISTRATION_EMAIL){
			toHide = mRegistrationNumber;
		}else if(registrationType == REGISTRATION_NUMBER){
			toHide = mRegistrationEmail;
		}
		
		if(toHide != null)
			hideFragment(toHide);
	}
	public void hideFragment(Fragment toHide){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).hide(toHide).commit();
		// The "or" label only separates two visible forms, so it is removed as soon as either form
		// is hidden.
		mOr.setVisibility(View.GONE);
	}
}
