/*
 * Shows a country entry in the closed login spinner as the country's display name with its flag,
 * using the helpers of the shared country adapter.
 */
package unique.packagename.registration.signup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.registration.CountryAdapter;

public class LoginCountryAdapter extends CountryAdapter {
		
	public LoginCountryAdapter(Context context) {
		super(context);
	}

	@Override
	protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row is reused as it is. Only a new row is inflated, and with no parent, so
		// the layout root's params are ignored.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sign_up_login_spinner_item_closed, null);
		final String item = (String) getItem(position);
		
		TextView tv = (TextView) convertView.findViewById(R.id.country_name);
		tv.setText(prepareCountryName(item));

		// updateFlag gets the same row and label, so the flag matches the name set above.
		updateFlag(convertView, item);
		
		return convertView;
	}

}
