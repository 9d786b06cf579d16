/*
 * Builds each settings header row from the given layout, filling the icon, title and summary
 * views. The layout must contain views with ids icon, title and summary.
 */
package unique.packagename.settings.preference;

import android.app.Activity;
import android.preference.PreferenceActivity.Header;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import java.util.List;

/**
 * The rows of the settings headers: icon, title, summary (and a divider, when the layout has one).
 */
public class CustomHeaderAdapter extends ArrayAdapter<Header> {

	private final int mLayout;

	public CustomHeaderAdapter(Activity activity, List<Header> headers, int layout, boolean withDivider) {
		// Resource 0 is passed because getView inflates the row itself.
		super(activity, 0, headers);
		mLayout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when there is one; only new rows are inflated, without attaching
		// them to the parent, as the list adds them itself.
		View row = convertView != null ? convertView
				: ((Activity) getContext()).getLayoutInflater().inflate(mLayout, parent, false);
		Header header = getItem(position);
		((ImageView) row.findViewById(R.id.icon)).setImageResource(header.iconRes);
		((TextView) row.findViewById(R.id.title)).setText(header.getTitle(getContext().getResources()));
		CharSequence summary = header.getSummary(getContext().getResources());
		TextView summaryView = (TextView) row.findViewById(R.id.summary);
		summaryView.setText(summary);
		// A header with no summary hides the summary view, so the title alone fills the row.
		summaryView.setVisibility(summary == null ? View.GONE : View.VISIBLE);
		return row;
	}
}
