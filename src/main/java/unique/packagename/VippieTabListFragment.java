package unique.packagename;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetzC.PagerSlidingTabStrip;
import com.jalvatra.vippie2.R;

/**
 * A list fragment shown as a tab of the main screen, with a count badge on its tab.
 */
public abstract class VippieTabListFragment extends VippieListFragment {

	/** Position of this fragment's tab in the main screen's tab strip. */
	protected abstract int getBadgeIndex();

	/** Shows the count on the tab, or hides the badge for 0; nothing outside the tabbed screen. */
	public void updateBadge(int count) {
		View strip = getActivity() == null ? null : getActivity().findViewById(R.id.tabs);
		if (!(strip instanceof PagerSlidingTabStrip)) {
			return;
		}
		LinearLayout tabs = ((PagerSlidingTabStrip) strip).getTabsContainer();
		View tab = tabs.getChildAt(getBadgeIndex());
		TextView badge = tab == null ? null : (TextView) tab.findViewById(R.id.tab_badge);
		if (badge != null) {
			badge.setText(String.valueOf(count));
			badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
