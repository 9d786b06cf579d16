/*
 * Shows the closed spinner of the number sign-up screen as the selected country's dialing code
 * only, with no name or flag.
 */
package unique.packagename.registration.signup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.registration.CountryAdapter;

public class NumberCountryAdapter extends CountryAdapter {
		
	public NumberCountryAdapter(Context context) {
		super(context);
	}

	@Override
	protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sign_up_number_spinner_item_closed, null);
		final String item = (String) getItem(position);
		
		TextView tv = (TextView) convertView.findViewById(R.id.country_code);
		// The base class pulls the code out of the country label and a plus sign is put in front,
		// so a code of 48 shows as +48.
		tv.setText("+"+getCountryCodeFromLabel(item));
		
		return convertView;
	}


}
