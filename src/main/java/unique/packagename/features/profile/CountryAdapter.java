/*
 * Country spinner adapter for the profile screen. It reuses the registration adapter's data, name
 * formatting and flag logic, and swaps only the closed spinner view for a profile-specific layout.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

public class CountryAdapter extends unique.packagename.registration.CountryAdapter {

	public CountryAdapter(Context context) {
		super(context);
	}
	
	@Override
	protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
		
		// A recycled view is reused as is. Only a new one is inflated, and the label and flag are
		// refreshed either way.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item_profile, null);
		}
		
		String label = mEntries[position];
		TextView text = (TextView) convertView.findViewById(R.id.label);
		text.setText(prepareCountryName(label));
		updateFlag(convertView, label);
		
		return convertView;
		
	}
	

}
