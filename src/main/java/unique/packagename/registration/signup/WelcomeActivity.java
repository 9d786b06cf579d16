/*
 * Shows the first registration screen, where the user picks how to sign up. Tapping the phone
 * number text opens the sign-up screen in number mode, and tapping the email text opens it in
 * email-or-username mode. Both paths get their intent from factory methods on SignUpActivity.
 */
package unique.packagename.registration.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_welcome);

		TextView phoneNumber = (TextView) findViewById(R.id.phone_number);
		phoneNumber.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final Intent intent = SignUpActivity.newInstanceSignUpByPhoneNumber(WelcomeActivity.this);
				startActivity(intent);
			}
		});
		
		final TextView welcomeTo=(TextView)findViewById(R.id.welcome_to);
		// The brand name is passed as the format argument of the welcome string.
		welcomeTo.setText(getString(R.string.welcome_to_vippie, "Vippie"));
		
		TextView email = (TextView) findViewById(R.id.email);
		email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final Intent intent = SignUpActivity.newInstanceSignUpByEmailOrUsername(WelcomeActivity.this);
				startActivity(intent);
			}
		});
		
	}
}
