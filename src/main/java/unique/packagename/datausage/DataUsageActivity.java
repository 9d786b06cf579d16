/*
 * Shows data usage in two swipeable tabs: message count and transferred bytes. Each tab is a
 * DataUsageFragment, and the adapter builds both once, in a fixed order. The tab strip is tied to
 * the ViewPager and gets its tab views from the adapter. The refresh menu item finds the current
 * tab's fragment and reloads its data.
 */
package unique.packagename.datausage;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetzC.PagerSlidingTabStrip;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.ui.TypefaceSpan;

/**
 * This class is used to display data usage to the user.
 */
public class DataUsageActivity extends VippieActionBarActivity {
	
	private PagerSlidingTabStrip mPagerSlidingTabStrip;
	private DataUsagePagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.data_usage);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mPagerAdapter = new DataUsagePagerAdapter(DataUsageActivity.this, getSupportFragmentManager());
		// With only two pages, a limit of 2 keeps both fragments created while the user swipes
		// between them.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mPagerAdapter);
		mPagerSlidingTabStrip.setViewPager(mViewPager);
	}
	
	@Override
	public String getName() {
		return getString(R.string.data_usage_title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.storage_usage, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.storage_refresh:
				// FragmentPagerAdapter.instantiateItem returns the fragment already attached for
				// that position, or attaches a new one in a pending transaction; finishUpdate
				// commits that transaction before refresh is called.
				DataUsageFragment page = (DataUsageFragment) mPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
				mPagerAdapter.finishUpdate(mViewPager);
				page.refresh();
			// There is no break, so after a refresh the item also reaches the superclass and its
			// result is returned.
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Both pages are created eagerly in the constructor. Position 0 is the message-count page and
	 * position 1 the bytes page, matching the order of titles.
	 */
	@SuppressWarnings("deprecation")
	static class DataUsagePagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {
		
		final DataUsageActivity activity;
		String[] titles;
		ArrayList<DataUsageFragment> pages = new ArrayList<>();
		
		public DataUsagePagerAdapter(DataUsageActivity activity, FragmentManager fm) {
			super(fm);
			this.activity = activity;
			titles = new String[] {
				activity.getString(R.string.data_usage_tab_messages), activity.getString(R.string.data_usage_tab_size)
			};
			initPages();
		}
		
		@Override
		public DataUsageFragment getItem(int position) {
			return pages.get(position);
		}
		
		@Override
		public int getCount() {
			// Fixed at 2, matching the sizes of titles and pages.
			return 2;
		}
		
		public CharSequence getPageTitle(int position) {
			SpannableString s = new SpannableString(titles[position]);
			// Applies TypefaceSpan across the whole title, from index 0 to its length.
			s.setSpan(new TypefaceSpan(), 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			return s;
		}
		
		public void initPages() {
			pages.add(DataUsageFragment.newInstance(DataUsageFragment.MODE_MESSAGES_COUNT));
			pages.add(DataUsageFragment.newInstance(DataUsageFragment.MODE_MESSAGES_TRANSFERRED_BYTES));
		}
		
		@Override
		public View getCustomTabView(ViewGroup parent, int position) {
			// Inflates against the parent without attaching, so the tab strip adds the view
			// itself.
			LayoutInflater inflater = LayoutInflater.from(activity.getContext());
			View view = inflater.inflate(R.layout.tab_layout_text, parent, false);
			TextView title = (TextView) view.findViewById(R.id.tab_title);
			title.setText(titles[position]);
			return view;
		}
		
		/**
		 * Tabs need no change of look on selection.
		 */
		public void tabSelected(View tab) {
			// no-op
		}
		
		public void tabUnselected(View tab) {
			// no-op
		}
	}
}
