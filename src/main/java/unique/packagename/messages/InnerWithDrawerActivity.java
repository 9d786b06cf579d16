/*
 * Base activity that shows a content fragment with a drawer fragment beside it and keeps the
 * action bar title matched to whichever is in view. Subclasses supply both fragments. onCreate
 * adds them only on a fresh start, sets up the drawer toggle and takes the title from the content
 * fragment. Opening the drawer shows the drawer fragment's name, and closing it brings back the
 * content fragment's name.
 */
package unique.packagename.messages;

import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import unique.packagename.IVippieFragment;
import unique.packagename.VippieActionBarActivity;

public abstract class InnerWithDrawerActivity extends VippieActionBarActivity {

	protected DrawerLayout mDrawerLayout;
	protected ActionBarDrawerToggle mDrawerToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set a custom layout for this activity
		setContentView(R.layout.inner_activity_with_drawer);

		// After recreation the fragment manager restores both fragments itself, so replacing them
		// again here would rebuild them needlessly.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			transaction.replace(R.id.content_frame, getContentFragment());
			transaction.replace(R.id.drawer_frame, getDrawerFragment());

			transaction.commit();
		}

		initDrawerOptions();
		
		handleTitleIfProvided(getContentFragment());		
	}
	
	abstract public Fragment getContentFragment();
	
	abstract public Fragment getDrawerFragment();
	
	protected void initDrawerOptions() {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, // "open drawer" description for accessibility
				R.string.drawer_close // "close drawer" description for accessibility
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				handleTitleIfProvided(getContentFragment());
				
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				handleTitleIfProvided(getDrawerFragment());
			}
		};
		// The toggle is the drawer's listener, so its open and close overrides run on every drawer
		// state change.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Only the right-hand drawer is checked. If it is closed, Home acts as the back
			// button.
			if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
				mDrawerLayout.closeDrawers();
			else
				onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
		
	/**
	 * Only an IVippieFragment can provide a title; any other fragment leaves the current title
	 * unchanged and only logs a warning.
	 */
	final void handleTitleIfProvided(Fragment f){
		if(f instanceof IVippieFragment){
			setActionBarTitle(((IVippieFragment)f).getName(this));
		}else{
			Log.w("Use Vippie wraped Fragments if you want actionBar title to be set here");
		}
		
	}

}
