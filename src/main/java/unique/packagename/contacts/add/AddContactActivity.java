/*
 * Hosts a two-tab screen for adding a contact, with a search tab and a create tab supplied by a
 * pager adapter that builds both fragments once, when the activity is created. Swiping between
 * pages is turned off. Tapping the second tab starts the phone book insert flow through
 * PhoneBookActionsHandler. The handler returned by that call is kept so that onActivityResult can
 * pass the contacts app's result back to it. Each onStart moves the pager back to the first tab.
 */
package unique.packagename.contacts.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;

import unique.packagename.IVippieFragment;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.features.search.SearchContactFragment;
import unique.packagename.widget.MotorTrackerViewPager;

public class AddContactActivity extends VippieActionBarActivity {
	
	private MotorTrackerViewPager mViewPager;
	private PhoneBookActionsHandler mPBActionsHandler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_contact_activity);
		
		getSupportActionBar().setElevation(0);
		
		TabLayout tabLayout = (TabLayout) findViewById(R.id.add_contact_tabs);
		AddContactPagerAdapter adapter = new AddContactPagerAdapter(this, getSupportFragmentManager());
		
		mViewPager = (MotorTrackerViewPager)findViewById(R.id.add_contact_pager);
		// Paging is off, so the user cannot swipe across to the create page.
		mViewPager.setPagingEnabled(false);
		mViewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(mViewPager);
		// the "create" tab opens the system contact editor instead of switching pages
        LinearLayout layout = (LinearLayout)tabLayout.getChildAt(0);
        // Index 1 is the second tab view, which matches the order in which initTabs adds fragments
        // and titles.
        View rightChild = layout.getChildAt(1);
        rightChild.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestContactAdd();
			}
        });
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Every start, including the return from the contacts editor, resets the pager to the
		// search tab.
		mViewPager.setCurrentItem(0);
	}

	@Override
	public String getName() {
		return getString(R.string.add_contact_title);
	}
	
	/**
	 * Each call builds a fresh handler with no name or number set, so the insert screen opens
	 * without prefilled values. The handler is stored for onActivityResult.
	 */
	final void requestContactAdd() {
		mPBActionsHandler = new PhoneBookActionsHandler.AddNewContactAction().perform(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The handler is null until requestContactAdd has run, and results that arrive before then
		// are not forwarded.
		if (mPBActionsHandler != null) {
			mPBActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
		}
	}
	
	/**
	 * Pager adapter that keeps both tab fragments in a fixed list. Tabs and titles share indexes:
	 * 0 is search and 1 is create.
	 */
	static class AddContactPagerAdapter extends FragmentPagerAdapter {

		ArrayList<IVippieFragment> tabs = new ArrayList<IVippieFragment>();
		String[] titles;
		final AddContactActivity activity;

		AddContactPagerAdapter(final AddContactActivity activity,
				final FragmentManager fm) {
			super(fm);

			this.activity = activity;
			titles = new String[] {activity.getString(R.string.add_contact_search_tab),
							       activity.getString(R.string.add_contact_create_tab)};
			initTabs();
		}

		@Override
		public Fragment getItem(final int position) {
			return (Fragment) tabs.get(position);
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			return titles[position];
		}
		
		void initTabs() {
			tabs.add(new SearchContactFragment());
			tabs.add(new CreateContactFragment());
		}

	}
	
}
