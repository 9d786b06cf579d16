/*
 * Shows a three-page swipe screen (contacts, message threads, call log) under a toolbar, with a
 * side drawer that holds the more-menu fragment. On create it either runs a background version
 * check and registration or registers at once, then sends share and call-intercept intents onward
 * and opens the page named by the intent extras that newInstance sets. The worker thread hands
 * dialog requests to mHandler, which shows update alerts on the main thread. Drawer callbacks move
 * the title and the options menu between the current page's fragment and the more menu, and that
 * fragment's hidden flag decides what Back does.
 */
package unique.packagename.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.astuetzC.PagerSlidingTabStrip;
import com.astuetzC.PagerSlidingTabStrip.IconAndBagesTabProvider;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.IVippieFragment;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.callslog.CallsLogCursorFragment;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.dialog.PhotoChangeDialogFragment.OnMyProfilePhotoChanged;
import unique.packagename.features.tellfriend.ReferUtil;
import unique.packagename.http.FastPostHttp;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.ui.TypefaceSpan;
import unique.packagename.util.NativeActionInterceptHelper;
import unique.packagename.util.ShareActionHelper;

public class TabsFragmentActivity extends VippieActionBarActivity implements OnMyProfilePhotoChanged {

	ViewPager mViewPager;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	MoreMenuFragment mMoreMenuFragment;
	DialerTabsPagerAdapter mPagerAdapter;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ActionBar mActionBar;

	private final static int MSG_HELLO_OBLIGATORY = 0;
	private final static int MSG_HELLO_OPTIONAL = 1;

	private static final String WS_HELLO_LINK = "/hello.ashx";
	private static final String START_TAB_EXTRA = "start_tab_extra";

	/**
	 * Each value is also the pager index of its page, so the order here must match the order in
	 * which DialerTabsPagerAdapter.initPages adds fragments.
	 */
	public static enum Tabs {
		TAB_CONTACTS(0),
		TAB_MESSAGES(1),
		TAB_CALLSLOG(2);
		private int value;

		Tabs(int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}
	}
	private static final String START_FILTER_EXTRA = "start_filter_extra";
	private View mMenuFrame;

	public static Intent newInstance(Context c){
		return newInstance(c, Tabs.TAB_CONTACTS, 0);
	}

	public static Intent newInstance(Context c, Tabs startTab){
		return newInstance(c, startTab, 0);
	}

	/**
	 * filterTab is passed only to the call-log page, and only when the activity is first created.
	 * The shorter overloads use contacts and filter 0.
	 */
	public static Intent newInstance(Context c, Tabs startTab, int filterTab) {
		Intent i = new Intent(c, TabsFragmentActivity.class);
		i.putExtra(START_TAB_EXTRA, startTab.getValue());
		i.putExtra(START_FILTER_EXTRA, filterTab);
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Hello check, share, call-intercept and feedback handling run before setContentView and
		// do not need the views. handleStartTab must wait until mViewPager has its adapter.
		super.onCreate(savedInstanceState);
		Log.d("TabsActivity.OnCreate");
		if(!VippieApplication.wasHelloChecked()){
			handleHelloCheck();
		}else if(!VippieApplication.getSipManager().isStartedFromPushNotification()){
			Log.d("DialerTabsFragmentActivity.onCreate register is triggered");
			VippieApplication.register();//register here only if not started from a push notification
		}
		handleSharePicker(getIntent());
		handleActivityStartIntent(getIntent());
		handleFeedbackRequest();
		Log.d("DialerTabsFragmentActivity: OnCreate end");

		setContentView(R.layout.drawer_layout);
		setupToolbar();
		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		mPagerSlidingTabStrip = (PagerSlidingTabStrip)findViewById(R.id.tabs); 
		mPagerAdapter = new DialerTabsPagerAdapter(getSupportFragmentManager(), getIntent().getIntExtra(START_FILTER_EXTRA, 0));
		// With three pages, a limit of 2 keeps every page alive whichever page is showing.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mPagerAdapter);
		handleStartTab(getIntent());
		setupTabs();
		setupDrawer();
		ReferUtil.checkRefering(this);
	}

	private void setupToolbar() 
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setupActionBar();
	}

	private void handleSharePicker(Intent startIntent) {
		if(ShareActionHelper.isActionShareForIntent(startIntent)){
			showContactPickerForShare(startIntent);			
		}
	}

	private void showContactPickerForShare(Intent startIntent) {
		Intent pickerIntent = new Intent(this, ShareMessagesActivity.class);
		ShareActionHelper.extractDataFromStartIntent(startIntent, pickerIntent);
		startActivity(pickerIntent);
	}

	/**
	 * Reads the stored boolean and does nothing with the result.
	 */
	private void handleFeedbackRequest() {
		VippieApplication.getSettings().getEditor().get("feedback_request_shown").getValueBoolean();
	}

	@Override
	protected void onNewIntent(Intent intent){
		Log.d("TabsActivity.onNewIntent");
		super.onNewIntent(intent);
		handleActivityStartIntent(intent);
		handleSharePicker(intent);
		// START_FILTER_EXTRA is read only in onCreate, so a new intent can change the page but not
		// the call-log filter.
		handleStartTab(intent);
		Log.d("TabsActivity.onNewIntent end");
	}

	private void handleStartTab(Intent intent) {
		// With no extra the contacts page (index 0) opens. The value is passed to setCurrentItem
		// as is.
		int startTAb = intent.getIntExtra(START_TAB_EXTRA, Tabs.TAB_CONTACTS.getValue());
		mViewPager.setCurrentItem(startTAb);

	}

	/**
	 * Handles a call intercept carried by the given intent, if there is one.
	 * @param intent
	 */

	private void handleActivityStartIntent(Intent intent){
		if(intent != null){
			NativeActionInterceptHelper helper = new NativeActionInterceptHelper(this);
			helper.handleCallInterceptFromIntentIfProvided(intent);
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		Log.d("TabsActivity.onDestroy");
		// mDrawerToggle is created in setupDrawer, so this relies on onCreate having run to the
		// end.
		mDrawerToggle.setDrawerIndicatorEnabled(false);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Log.i("DialerTabsFragmentActivity: back pressed");
		// The flag is set in the drawer callbacks. While the drawer is open, Back closes it
		// instead of leaving the screen.
		if(!mMoreMenuFragment.isHiddenn()){
			setDrawerState(false);
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Runs on a plain worker thread, so VippieApplication.register() is called from that thread in
	 * every branch except an obligatory update. A null reply or one of three characters or fewer
	 * only registers and leaves the check flag unset.
	 */
	private void handleHelloCheck(){
		new Thread(new Runnable() {
			public void run() {
				String res = doHello();
				String client_version = VippieApplication.getAppVersion();
				Log.d("DialerTabsFragmentActivity: response from Hello: "+res+" version is: "+client_version);
				if(res != null){
					if(res.length() > 3){
						try{
							JSONObject obj = new JSONObject(res);
							String muv = obj.getString("mv");
							String cuv = obj.getString("cv");
							String message = obj.getString("rn");
							String [] client_version_array = client_version.split("\\.");
							String [] mv_array = muv.split("\\.");
							String [] cv_array = cuv.split("\\.");
							// The check is marked done before the versions are compared. On a
							// parsed response registration starts unless an update is obligatory.
							VippieApplication.setHelloCheck(true);
							// A client below the minimum version gets the blocking dialog and is
							// not registered. Otherwise a client below the current version gets
							// the optional dialog and is still registered.
							if(isMyVersionLower(client_version_array, mv_array)){
								mHandler.sendMessage(mHandler.obtainMessage(MSG_HELLO_OBLIGATORY, message));
							}else{
								if(isMyVersionLower(client_version_array, cv_array)){
									mHandler.sendMessage(mHandler.obtainMessage(MSG_HELLO_OPTIONAL, message));
								}
								VippieApplication.register();
							} 
						}catch (Exception e) {
							Log.e("DialerActivity problem parsing version response, conditionaly register", e);
							VippieApplication.setHelloCheck(true);
							VippieApplication.register();
						}
					}else{
						VippieApplication.register();//forced register
					}
				}else{
					Log.e("DialerTabsFragmentActivity: can't do hello check repsonse is "+res);
					VippieApplication.register();//forced register
				}
			}
		}).start();
	}

	/**
	 * Compares parts in order and stops at the first difference, looking only at as many parts as
	 * otherVersion has. For example, my {2,3,1} against {2,4}: 2 equals 2, then 3 < 4 gives true.
	 * For my {2,5} against {2,4,9}: 5 > 4 stops with false. Equal versions give false.
	 */
	final boolean isMyVersionLower(String[] my, String[] otherVersion){
		boolean isLower = false;
		for(int i = 0; i < otherVersion.length; i++){
			Integer myDigit = Integer.valueOf(my[i]);
			Integer otherDigit = Integer.valueOf(otherVersion[i]);

			if(myDigit > otherDigit){
				break;
			}
			if(myDigit < otherDigit){
				isLower = true;
				break;
			}
		}
		return isLower;
	};

	/**
	 * Posts the form fields os and dv (the app version) to the hello path on the WA server. Any
	 * exception is logged and yields null, which the caller treats as no reply.
	 */
	final String doHello(){
		String client_version = VippieApplication.getAppVersion();
		String res = null;
		List<NameValuePair> formparams = new ArrayList<NameValuePair>(2);
		formparams.add(new BasicNameValuePair("os", "and"));
		formparams.add(new BasicNameValuePair("dv", client_version));
		FastPostHttp request = new FastPostHttp();
		try {
			res = request.request(formparams, VippieApplication.getWAServersProvider().createUri(WS_HELLO_LINK));
		} catch (Exception e) {
			Log.e("Error setting voicemail attachmend send email ", e);
		}
		return res;
	}

	/**
	 * Its negative button only closes the dialog. Registration has already been started by the
	 * caller.
	 */
	final void showOptionalUpdateHelloAlert(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hello_title_optional);
		builder.setMessage(getString(R.string.hello_message_optional)+"\n"+message);
		builder.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateApp();
			} 
		});
		builder.setNegativeButton(getText(R.string.hello_do_not_update), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Not cancelable by Back or an outside touch, so the user must pick update or exit.
	 */
	final void showObligatoryHelloAlert(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hello_title_obligatory);
		builder.setMessage(getString(R.string.hello_message_obligatory)+"\n"+message);
		builder.setPositiveButton(getText(R.string.hello_update), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateApp();
			}
		});
		builder.setNegativeButton(getText(R.string.hello_exit), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exit();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}
	/**
	 * Opens the app's store page through an ACTION_VIEW intent with a market: URI.
	 */
	final void updateApp(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.jalvatra.vippie2"));
		startActivity(intent);
	};

	protected void exit(){
		VippieApplication.exitApp();
		finish();
	};
	/**
	 * Created while the activity is built on the main thread, so it handles messages on that
	 * thread's looper. That is why the worker thread posts to it instead of building dialogs
	 * itself.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The reply may come after the user left the screen: a finished screen shows no dialog.
			if (isFinishing() || getSupportFragmentManager().isDestroyed()) {
				return;
			}
			String message = null;
			switch(msg.what){
			case MSG_HELLO_OBLIGATORY:
				message = (String) msg.obj;
				showObligatoryHelloAlert(message);
				break;
			case MSG_HELLO_OPTIONAL:
				message = (String)msg.obj;
				showOptionalUpdateHelloAlert(message);
				break;
			}
		}

	};

	/**
	 * Must run after setupToolbar, since the callbacks change the support action bar, and before
	 * onPostCreate, which calls syncState on the toggle made here.
	 */
	private void setupDrawer() {
		mMenuFrame = findViewById(R.id.left_drawer);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(TabsFragmentActivity.this, mDrawerLayout,
				R.string.drawer_open, R.string.drawer_close){
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				int currentItemIndex = mViewPager.getCurrentItem();
				// Takes the instance from the adapter's list. The cast assumes every page
				// implements IVippieFragment, which holds for the three fragments initPages adds.
				Fragment currentFragment = mPagerAdapter.getItem(currentItemIndex);
				//set the action bar back
				String tabTitle =  ((IVippieFragment) currentFragment).getName(view.getContext());
				currentFragment.setHasOptionsMenu(true);
				getSupportActionBar().setTitle(tabTitle);
				// Rebuilds the menu so that the page's items come back after
				// setHasOptionsMenu(true). The open callback does the reverse, hiding them while
				// the more menu shows.
				supportInvalidateOptionsMenu();
				mMoreMenuFragment.setIsHidden(true);
			}

			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				int currentItemIndex = mViewPager.getCurrentItem();
				Fragment currentFragment = mPagerAdapter.getItem(currentItemIndex);
				currentFragment.setHasOptionsMenu(false);
				getSupportActionBar().setTitle(R.string.more_menu);
				supportInvalidateOptionsMenu();
				mMoreMenuFragment.setIsHidden(false);
			}

		};

		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// A new more-menu fragment replaces whatever is in the drawer container each time the
		// activity is created.
		mMoreMenuFragment = new MoreMenuFragment();
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.left_drawer, mMoreMenuFragment).commit();
	}

	/**
	 * Acts on mMenuFrame, the drawer container found in setupDrawer, so it must not be called
	 * before setupDrawer has run.
	 */
	public void setDrawerState(boolean shouldShow){
		if (shouldShow) {
			mDrawerLayout.openDrawer(mMenuFrame);
		} else {
			mDrawerLayout.closeDrawer(mMenuFrame);
		}
	};

	private void setupTabs() {
		mActionBar = getSupportActionBar();
		
        // Builds the tabs from the adapter already set on mViewPager, so it must follow
        // setAdapter.
        mPagerSlidingTabStrip.setViewPager(mViewPager);

	}

	private void setupActionBarStyle(){
		SpannableString s = new SpannableString(getString(R.string.app_name));
		// The span covers the whole title, from 0 to its length.
		s.setSpan(new TypefaceSpan(), 0, s.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		mActionBar.setTitle(s);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the drawer indicator in line with the drawer's state after restore, once the
		// layout is ready.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles the home button and opens or closes the drawer. Other items go to the
		// default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}// Handle action buttons    	
		return super.onOptionsItemSelected(item);
	}

	public void nop(View v){

	}

	public void forceCrash(View v){
		throw new RuntimeException("This is a crash");
	}

	@Override
	public String getName() {
		return getString(R.string.contacts_title);
	}

	/**
	 * Builds its fragments once, in the constructor. titles and icon are indexed by the same
	 * position as pages, so all three must keep the order of Tabs.
	 */
	class DialerTabsPagerAdapter extends FragmentPagerAdapter implements IconAndBagesTabProvider{

		ArrayList<IVippieFragment> pages = new ArrayList<IVippieFragment>();

		String [] titles = {getString(R.string.contacts_title),  getString(R.string.messages_threads_title), getString(R.string.calls_log_title)};
		int [] icon = {R.drawable.contacts_tab_selector, R.drawable.messages_tab_selector, R.drawable.callslog_tab_selector};
		
		
		DialerTabsPagerAdapter(FragmentManager fm, int filterIndex) {
			super(fm);
			initPages(filterIndex);
		}



		@Override
		public Fragment getItem(int index) {
			return (Fragment)pages.get(index);
		}

		@Override
		public int getCount() {
			// Fixed at 3, matching the sizes of pages, titles and icon. Adding a page means
			// changing all four.
			return 3;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		void initPages(int filter) {
			pages.add(ContactsListFragment.newInstance(((ContactsFilter.BUDDY))));
			pages.add(MsgThreadsFragment.newInstance(false));
			// Only the call-log page gets the filter index passed in from the start intent.
			pages.add(CallsLogCursorFragment.newInstance(filter));
		}



		@Override
		public int getPageIconResId(int position) {
			return icon[position];
		}



		@Override
		public View getCustomTabView(ViewGroup parent, int position) {
			// Each tab shows only the page's icon, put into an ImageView inflated from tab_layout.
			View v = LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, parent, false);
			ImageView iv = (ImageView)v.findViewById(R.id.tab_title);
			iv.setImageDrawable(getResources().getDrawable(icon[position]));
			return v;
		}

	} 

	public LinearLayout getTabsContainer(){
		return mPagerSlidingTabStrip.getTabsContainer();
	}



	@Override
	public void photoChanged() {
		// May be called off the main thread, so the avatar is updated through runOnUiThread. The
		// null check covers calls made before setupDrawer has created the fragment.
		runOnUiThread(new Runnable(){


			@Override
			public void run() {
				if(mMoreMenuFragment != null){
					mMoreMenuFragment.setMoreMenuAvatar();
				}				
			}

		});
	}

	/**
	 * GONE also takes the strip out of the layout, so the pager can use the space it leaves.
	 */
	public void setupTabsVisible(boolean on){
		if(on){
			mPagerSlidingTabStrip.setVisibility(View.VISIBLE);
		}else{
			mPagerSlidingTabStrip.setVisibility(View.GONE);
		}
	}
	


}
