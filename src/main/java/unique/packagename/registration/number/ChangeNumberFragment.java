/*
 * Registration screen reused to change the account's phone number, shown inside a dimmed dialog
 * container. The RegistrationFragment base runs number entry and activation. This class supplies
 * the layout, the dialog-wrapped view, the activated text and the final step. When the base calls
 * setUserDataAndGo, the new login, password and prepared number are saved to settings and the SIP
 * account is created or modified. The host is then told the new number through
 * OnChangeNumberResult, and the fragment removes itself. The host must implement that interface,
 * which onAttach checks.
 */
package unique.packagename.registration.number;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import unique.packagename.VippieApplication;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.settings.SettingsEditor;

public class ChangeNumberFragment extends RegistrationFragment implements IOnRegistrationBtnListener {

	public static final String CHANGED_NUMBER = "changed_number";
	private OnChangeNumberResult mCallback;
	private View v;
	private TextView dialogTitle, dialogViewMsg;
	private View layoutParent, activityView, dialogView;
	private Button okButton, noButton;
	
	public interface OnChangeNumberResult {
		void onChangeNumberSuccess(String newPhoneNumber);
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.change_number_group_view;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		// Puts the base's state handler into state 1 right after the base has built the view.
		mStatehandler.setRegistrationState(1);
		return root;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails as soon as the fragment attaches, with a clearer message, if the host cannot
			// receive the result.
			mCallback = (OnChangeNumberResult) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnChangeNumberResult");
		}
	}

	@Override
	protected boolean isPhoneNumberAdd() {
		return true;
	}

	@Override
	public void onRegistrationTypeChangeClicked() {

	}

	@Override
	protected View setLayout(LayoutInflater inflater, ViewGroup container) {
		// Inflated with no parent, so the dimmed container is the root returned to the base. The
		// registration layout is attached inside its container view.
		layoutParent = inflater.inflate(R.layout.dimmed_dialog_custom_container, null);
		LinearLayout dialogContainer = (LinearLayout) layoutParent.findViewById(R.id.container);
		v = inflater.inflate(getLayoutID(), dialogContainer, true);
		activityView = v.findViewById(R.id.activity_view);
		
		TextView textView = (TextView) activityView.findViewById(R.id.registration_create_info);
		textView.setText(getActivity().getResources().getString(R.string.registration_activation_new_number));
		
		return layoutParent;
	}

	public void onBackPressed() {
		closeFragment();
	}
	
	private View.OnClickListener finishOnClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeFragment();
			}
		};
	}
	
	final void closeFragment() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Removes only this fragment. The commit is scheduled and applied on a later main-thread
		// pass.
		ft.remove(this).commit();
	}
	
	@Override
	protected void setUserDataAndGo(final String login, final String password, final String cc, final RegistrationNumber number) {
		final SettingsEditor edit = VippieApplication.getSettings().getEditor();
		
		edit.get("settings_key_user_name").setValue(login);
		edit.get("settings_key_password").setValue(password);
		edit.get("settings_key_registration_username").setValue(number.preparedNumber);
		edit.get("settings_key_display_name").setValue(number.preparedNumber);
		// Committed before createOrModifyAccount runs, so any settings it reads already hold the
		// new values.
		edit.commit();

        Log.d("ChangeNumberFragment reregistering");
		VippieApplication.getSipManager().createOrModifyAccount();

		// The host is notified before removal, while the fragment is still attached to it.
		mCallback.onChangeNumberSuccess(number.preparedNumber);
		closeFragment();
	}
	
	@Override
	protected String provideActivatedAccountText() {
		return getText(R.string.registration_set_new_number_set).toString();
	}

	@Override
	public void onRegistrationZeroStep(int nextField) {}
	
}
