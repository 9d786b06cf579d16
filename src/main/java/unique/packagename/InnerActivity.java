package unique.packagename;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.jalvatra.vippie2.R;

/**
 * A screen that shows one fragment (getFragment()) under an action bar with an up button.
 */
public abstract class InnerActivity extends VippieActionBarActivity {

	public abstract Fragment getFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}
		setupContentView();
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, getFragment()).commit();
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setupActionBar();
	}

	/** sets the layout; it must hold the content_frame container */
	protected void setupContentView() {
		setContentView(R.layout.base_frame);
	}

	/** shows the fragment in place of the current one; back returns to it */
	public void addToBackStack(Fragment fragment, String name, String tag) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag)
				.addToBackStack(name).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
