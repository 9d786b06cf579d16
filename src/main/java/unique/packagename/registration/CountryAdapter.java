package unique.packagename.registration;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Spinner adapter over country labels of the form "Poland [PL] (+48)" (R.array.countries_list
 * unless a subclass loads others). Subclasses draw the closed spinner (getSpinnerView).
 */
public abstract class CountryAdapter extends BaseAdapter {

	protected final Context mContext;
	protected String[] mEntries;

	public CountryAdapter(Context context) {
		mContext = context;
		loadEntries(context);
	}

	protected void loadEntries(Context context) {
		mEntries = context.getResources().getStringArray(R.array.countries_list);
	}

	@Override
	public int getCount() {
		return mEntries.length;
	}

	@Override
	public Object getItem(int position) {
		return mEntries[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getSpinnerView(position, convertView, parent);
	}

	/** the closed spinner: the label by default */
	protected View getSpinnerView(int position, View convertView, ViewGroup parent) {
		return getDropDownView(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.registration_spinner_item, null);
		}
		((TextView) convertView.findViewById(R.id.label)).setText(prepareCountryName(mEntries[position]));
		updateFlag(convertView, mEntries[position]);
		return convertView;
	}

	/** "Poland [PL] (+48)" -> "Poland (+48)" */
	protected String prepareCountryName(String label) {
		return label.replaceAll("\\s*\\[[A-Z]{2}\\]", "");
	}

	/** puts the country's flag (assets flags/<iso>.png, when there is one) before the row's text */
	protected void updateFlag(View row, String label) {
		TextView text = firstText(row);
		if (text == null) {
			return;
		}
		try {
			InputStream in = mContext.getAssets().open("flags/" + getCountryIsoFromLabel(label).toLowerCase() + ".png");
			try {
				text.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mContext.getResources(), in), null, null, null);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			text.setCompoundDrawables(null, null, null, null);
		}
	}

	private static TextView firstText(View view) {
		if (view instanceof TextView) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView text = firstText(group.getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	/** "Poland [PL] (+48)" -> "PL"; "" without one */
	public String getCountryIsoFromLabel(String label) {
		int start = label.indexOf('[');
		int end = label.indexOf(']', start + 1);
		return start < 0 || end < 0 ? "" : label.substring(start + 1, end);
	}

	/** "Poland [PL] (+48)" -> "48"; "" without one */
	public String getCountryCodeFromLabel(String label) {
		int start = label.indexOf("(+");
		int end = label.indexOf(')', start + 2);
		return start < 0 || end < 0 ? "" : label.substring(start + 2, end);
	}

	public String getCountryIso(int position) {
		return getCountryIsoFromLabel(mEntries[position]);
	}

	public String getCountryCode(int position) {
		return getCountryCodeFromLabel(mEntries[position]);
	}

	/** the position of the country, 0 when it is not in the list */
	public int findCountryPosByIso(String iso) {
		if (iso != null && !iso.isEmpty()) {
			for (int i = 0; i < mEntries.length; i++) {
				if (mEntries[i].contains("[" + iso.toUpperCase() + "]")) {
					return i;
				}
			}
		}
		return 0;
	}

	/** the calling code of the country, "" when it is not in the list */
	public String findCountryCodeByIso(String iso) {
		if (iso != null && !iso.isEmpty()) {
			for (String entry : mEntries) {
				if (entry.contains("[" + iso.toUpperCase() + "]")) {
					return getCountryCodeFromLabel(entry);
				}
			}
		}
		return "";
	}
}
