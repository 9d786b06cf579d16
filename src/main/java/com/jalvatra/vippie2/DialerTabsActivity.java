/*
 * Builds the app's main screen of five tabs (contacts, messages, dialpad, calls log and More) plus
 * a pop-up More menu anchored below a view. onCreate adds the tabs, picks the starting tab from
 * the launching intent, starts registration and routes the intent, and onNewIntent routes later
 * intents the same way. Tab highlighting is drawn by hand: updateTabStyles follows the TabHost's
 * current tab, while selectTab and setMoreIconSelected restyle without changing it, which
 * restoreCurrentTab undoes. The package-level static helpers act on a passed activity's moreMenu,
 * statusIcon and moreMenuShowing fields, and showMoreMenu and onPause share the status controller
 * and avatar listener.
 */
package com.jalvatra.vippie2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalvatra.account.UserStatus;
import com.jalvatra.util.AppLogger;
import com.jalvatra.vippie2.callslog.CallsLogActivity;
import com.jalvatra.vippie2.contacts.ContactsActivity;
import com.jalvatra.vippie2.dialer.DialerActivity;
import com.jalvatra.vippie2.dialer.StatusController;
import com.jalvatra.vippie2.features.avatar.AvatarListener;
import com.jalvatra.vippie2.features.avatar.ProfileNotifier;
import com.jalvatra.vippie2.features.profile.AvatarCache;
import com.jalvatra.vippie2.features.profile.MyProfileActivity;
import com.jalvatra.vippie2.messages.MsgThreadsActivity;
import com.jalvatra.vippie2.net.HttpRequester;
import com.jalvatra.vippie2.util.IntentRouter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class DialerTabsActivity extends VippieTabsActivity implements OnTabChangeListener {
	
	/**
	 * Static, so every instance shares it and the static restoreCurrentTab can read it; each
	 * onCreate overwrites it with that instance's TabHost.
	 */
	public static TabHost tabHost;
	Context context;	
	/**
	 * Set by showMoreMenu; back presses and tab changes dismiss it only when it is non-null and
	 * moreMenuShowing is true.
	 */
	PopupWindow moreMenu=null;
	StatusController statusController;
	AvatarListener avatarListener;


	ImageView statusIcon=null;

	boolean moreMenuShowing=false;	

	Handler handler = new DialerHandler(this);

	/**
	 * Refreshes the popup's state and then closes it.
	 */
	static void updateAndDismiss(PopupWindow popup) {
		popup.update();
		popup.dismiss();
	}

	/**
	 * Sends the status only when the edited text differs from the stored text, so pressing OK
	 * without changes makes no call; the stored text must not be null because equals is called on
	 * it.
	 */
	static void saveStatus(UserStatus myStatus, EditText infoStatus) {
		String oldStatus = myStatus.getStatusText();
		String newStatus = infoStatus.getText().toString();
		if (!oldStatus.equals(newStatus)) {
			MyProfileActivity.sendStatus(newStatus);
			myStatus.setStatusText(newStatus);
		}
	}

	/**
	 * The dialog's input starts with the field's current text, and the OK and Cancel listeners
	 * receive the same field, input and status objects.
	 */
	static void showStatusEditDialog(DialerTabsActivity activity, EditText infoStatus, UserStatus myStatus) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.more_status_title);
		EditText input = new EditText(activity);
		input.setText(infoStatus.getText().toString());
		builder.setView(input);
		builder.setPositiveButton(R.string.more_status_ok, new StatusSaveClickListener(activity, infoStatus, input, myStatus));
		builder.setNegativeButton(R.string.more_status_cancel, new StatusCancelClickListener(activity));
		builder.show();
	}

	/**
	 * Back presses and outside touches cannot cancel this dialog, so it stays until update or exit
	 * is pressed; the details text goes on its own line after the standard message.
	 */
	static void showObligatoryUpdateDialog(DialerTabsActivity activity, String details) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.hello_title_obligatory);
		builder.setMessage(activity.getString(R.string.hello_message_obligatory) + "\n" + details);
		builder.setPositiveButton(activity.getText(R.string.hello_update), new ObligatoryUpdateClickListener(activity));
		builder.setNegativeButton(activity.getText(R.string.hello_exit), new ExitClickListener(activity));
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Compares version parts; true if the current version is lower than the latest one.
	 */
	static boolean isVersionLower(String[] current, String[] latest) {
		boolean lower = false;
		// Walks the parts left to right, stops at the first part where current exceeds latest, and
		// returns true at the first strictly lower part. Example: current {1,2,3} against latest
		// {1,3,0} passes part 0 as equal, then 2<3 gives true; {2,0} against {1,5} stops at part 0
		// and gives false; equal versions give false. Each part must parse as an int, or valueOf
		// throws NumberFormatException.
		for (int i = 0; i < latest.length && Integer.valueOf(current[i]).intValue() <= Integer.valueOf(latest[i]).intValue(); i++) {
			if (Integer.valueOf(current[i]).intValue() < Integer.valueOf(latest[i]).intValue()) {
				lower = true;
				break;
			}
		}
		return lower;
	}

	/**
	 * Only swaps the More tab's icon; the TabHost's current tab stays as it was.
	 */
	static void selectMoreIcon(DialerTabsActivity activity) {
		activity.setMoreIconSelected(true);
	}

	/**
	 * Unlike the obligatory dialog this one keeps default cancellation, and the user may skip the
	 * update.
	 */
	static void showOptionalUpdateDialog(DialerTabsActivity activity, String details) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.hello_title_optional);
		builder.setMessage(activity.getString(R.string.hello_message_optional) + "\n" + details);
		builder.setPositiveButton(activity.getText(R.string.hello_update), new OptionalUpdateClickListener(activity));
		builder.setNegativeButton(activity.getText(R.string.hello_do_not_update), new SkipUpdateClickListener(activity));
		builder.create().show();
	}

	/**
	 * Index 4 is the More tab, the last of the five added in onCreate; the TabHost's selection is
	 * not changed, only the styling.
	 */
	static View selectMoreTab(DialerTabsActivity activity) {
		return activity.selectTab(4);
	}

	/**
	 * REORDER_TO_FRONT brings an existing activity for this action forward instead of stacking a
	 * new one, and NO_ANIMATION suppresses the transition.
	 */
	static void startOutgoingCall(DialerTabsActivity activity) {
		Intent intent = new Intent("com.jalvatra.vippie2.ACTION_SIP_OUTGOING_CALL");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivity(intent);
	}

	/**
	 * Opens this package's store listing through ACTION_VIEW.
	 */
	static void openMarket(DialerTabsActivity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.jalvatra.vippie2"));
		activity.startActivity(intent);
	}

	/**
	 * Clears the activity's field and returns the cleared value.
	 */
	static PopupWindow clearMoreMenu(DialerTabsActivity activity) {
		activity.moreMenu = null;
		return null;
	}

	static ImageView clearStatusIcon(DialerTabsActivity activity) {
		activity.statusIcon = null;
		return null;
	}

	static boolean clearMoreMenuShowing(DialerTabsActivity activity) {
		activity.moreMenuShowing = false;
		return false;
	}

	/**
	 * Undoes the hand-drawn More highlight: the More icon is reset and the tab the TabHost still
	 * reports as current is re-highlighted, because selectTab never changes that tab.
	 */
	static void restoreCurrentTab(DialerTabsActivity activity) {
		int currentTab = tabHost.getCurrentTab();
		activity.setMoreIconSelected(false);
		activity.selectTab(currentTab);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets the window's soft-input mode and pixel format before this layout
		// is inflated.
		super.onCreate(savedInstanceState);
		AppLogger.debug("TabsActivity.OnCreate");
		context=this;
		VippieApplication.init();
		setContentView(R.layout.dialer_tab_activity);
		//Tab creation
		tabHost = getTabHost();
		tabHost.setFadingEdgeLength(0);
		tabHost.setOnTabChangedListener(this);
		// These strip methods throw NoSuchMethodError on older platforms; catching it keeps the
		// default strips there.
		try {
			tabHost.getTabWidget().setLeftStripDrawable(R.drawable.tab_strip);
			tabHost.getTabWidget().setRightStripDrawable(R.drawable.tab_strip);			
		} catch(NoSuchMethodError e){
			// not available on older platforms
		}
		tabHost.getTabWidget().setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, getResources().getDimensionPixelSize(R.dimen.tab_host_height)));
		tabHost.getTabWidget().setGravity(Gravity.CENTER);
		
		// Contacts
		Drawable tabContactsDrawable = getResources().getDrawable(R.drawable.tab_contacts_selector);		
		TabSpec specContactsTab = tabHost
				.newTabSpec("TAB_CONTACTS")
				.setIndicator("", tabContactsDrawable)
				.setContent(new Intent(this, ContactsActivity.class));
		tabHost.addTab(specContactsTab);

		// Messages
		Intent intent = getIntent();
		Intent msgThreadsIntent = new Intent(this, MsgThreadsActivity.class);
		
		// Extras from the launching intent are copied into the messages and dialpad tab intents;
		// the contacts, calls log and More tabs get intents without them.
		IntentRouter.copyExtras(intent,msgThreadsIntent);
		Drawable tabMessagesDrawable = getResources().getDrawable(R.drawable.tab_msg_threads_selector);		
		TabSpec specMessagesTab = tabHost.newTabSpec("TAB_MESSAGES").setIndicator("", tabMessagesDrawable).setContent(msgThreadsIntent);
		tabHost.addTab(specMessagesTab);

		// Dialpad
		Intent dialerIntent = new Intent(this, DialerActivity.class);
		IntentRouter.copyExtras(intent,dialerIntent);
		Drawable tabDialerDrawable = getResources().getDrawable(R.drawable.tab_dialer_selector);		
		TabSpec specDialerTab = tabHost.newTabSpec("TAB_DIALPAD").setIndicator("", tabDialerDrawable).setContent(dialerIntent);
		tabHost.addTab(specDialerTab);

		// Calls log		
		Drawable tabCallsLogDrawable = getResources().getDrawable(R.drawable.tab_calls_log_selector);		
		TabSpec specCallsLogTab = tabHost.newTabSpec("TAB_CALLSLOG").setIndicator("", tabCallsLogDrawable).setContent(new Intent(this, CallsLogActivity.class));
		tabHost.addTab(specCallsLogTab);
		
		//More
		Drawable tabMoreDrawable = getResources().getDrawable(R.drawable.tab_more_selector);		
		// The More tab's content is EmptyActivity; its menu is the popup from showMoreMenu rather
		// than tab content.
		TabSpec specMoreTab = tabHost.newTabSpec("TAB_MORE").setIndicator("", tabMoreDrawable).setContent(new Intent(this, EmptyActivity.class));
		tabHost.addTab(specMoreTab);
		// Must run after all five tabs are added, because it looks up tab views by index.
		initTabClickListeners();				

		// tab indices: 1 = messages, 2 = dialpad
		int activeTabIndex=2;
		// A message action chooses messages; otherwise a notification-bar state extra of 3 does,
		// and any other value, including the default 0 when the extra is missing, keeps the
		// dialpad.
		if (IntentRouter.isMessageAction(intent.getAction())==true) {
			activeTabIndex=1;
		} else {
			int state=intent.getIntExtra("CALLED_FROM_NOTIFICATION_BAR_STATE", 0);
			switch(state) {
				case 3:
					activeTabIndex=1;
					break;
			}				
		}
		// Changing the current tab calls onTabChanged, which draws the initial highlight.
		tabHost.setCurrentTab(activeTabIndex);
		VippieApplication.setDialerStarted(true);
	   	// If the application is not initialized, registration runs on a new thread through
	   	// RegisterRunnable; if it is initialized but the core is unregistered, it registers
	   	// directly; a registered core needs nothing.
	   	if (VippieApplication.isInitialized()==false) {
	   		Thread register=new Thread(new RegisterRunnable(this));
	   		register.start();
	   	} else {
	   	  	if (VippieApplication.getCore().isRegistered()==false) {
	   	  	 AppLogger.debug("DialerTAbsActivity.onCreate register is triggered");
	   	  		VippieApplication.register();
	   	  	} 
	   	}
	   	// An intent whose action is CALLED_FROM_NOTIFICATION_BAR_STATE is not routed; every other
	   	// launch intent, including one with no action, goes to IntentRouter.
	   	if (getIntent().getAction() != null && getIntent().getAction().equals("CALLED_FROM_NOTIFICATION_BAR_STATE")) {
	   	} else {
	   		handleIntent(getIntent());
	   		AppLogger.debug("DialerTabsActivity: OnCreate end");
	   	}
	}
	
	/**
	 * Tab 4 (More) gets ContactsTabClickListener, and every other tab gets a TabClickListener with
	 * its index; each call replaces any earlier click listener on that tab view.
	 */
	private void initTabClickListeners() {
		TabWidget tabs = tabHost.getTabWidget();		
		View tab = tabs.getChildAt(4);		
		tab.setOnClickListener(new ContactsTabClickListener(this));
		
		for (int i = 0; i < tabs.getChildCount(); i++) {		
			if (i!=4) {			
				tab = tabs.getChildAt(i);		
				tab.setOnClickListener(new TabClickListener(this,i));
			}
		}

	}	

	@Override
	protected void onResume() {
		AppLogger.debug("TabsActivity.onResume");
		super.onResume();
		VippieApplication.setTabsResumed(true);
		// Any exception while restoring the calling activity is logged and swallowed, so onResume
		// always completes.
		try {
			CallingActivityRestorer callingActivityRestorer= new CallingActivityRestorer(this);
			callingActivityRestorer.restore();
		} catch (Exception e) {
			AppLogger.error("DialerTabsActivity restoreCallingActivity error: "+e); 
		}
		AppLogger.debug("TabsActivity.onResume end");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		AppLogger.debug("TabsActivity.onNewIntent");
		super.onNewIntent(intent);
		handleIntent(intent);
		AppLogger.debug("TabsActivity.onNewIntent end");
	}

	/**
	 * Null intents are ignored; each call builds a new IntentRouter.
	 */
	private void handleIntent(Intent intent) {
		if (intent != null) {
			IntentRouter intentRouter = new IntentRouter(this);
			intentRouter.route(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the controller that showMoreMenu created and unregisters the avatar listener;
		// avatarListener is still null if showMoreMenu never had to request an avatar.
		if (statusController != null) {
			statusController.stopListening();
		}
		ProfileNotifier profileNotifier=VippieApplication.getCore().getProfileNotifier();
		profileNotifier.removeListener(avatarListener);
		VippieApplication.onTabsPaused();
	}

	@Override
	public void onTabChanged(String tab) {
		AppLogger.verbose("Tab changed to: " + tab);
		if (tabHost != null) {
			updateTabStyles();
			tabHost.setPressed(false);
		}
		if (moreMenuShowing==true && moreMenu!=null) {
			moreMenu.dismiss();		
		}
	}

	/**
	 * Resets all tabs' background and text colors to default and styles the
	 * active tab's background and text colors.
	 */

	private void updateTabStyles() {
		TabWidget widget = getTabWidget();
		for (int i = 0; i < widget.getChildCount(); i++) {
			View tab = widget.getChildAt(i);
			tab.setBackgroundResource(R.drawable.tab_bg);
			styleTabLabel(false, tab);
		}

		// The current tab is styled after the reset loop, so it ends up as the only highlighted
		// tab.
		int currentTab = tabHost.getCurrentTab();
		View tab = widget.getChildAt(currentTab);
		tab.setBackgroundResource(R.drawable.tab_bg_selected);
		styleTabLabel(true, tab);
		
	}
	
	/**
	 * Needs tab 4 to contain an ImageView with android.R.id.icon; only the image changes, not the
	 * background or the selection.
	 */
	private void setMoreIconSelected(boolean selected) {
		TabWidget widget = getTabWidget();
		View tab = widget.getChildAt(4);
		ImageView img=(ImageView) (tab.findViewById(android.R.id.icon));
			
		if (selected==true) {
			img.setImageDrawable(getResources().getDrawable(R.drawable.tab_more_selected));		
		} else {
			img.setImageDrawable(getResources().getDrawable(R.drawable.tab_more));				
		}	
	}	

	/**
	 * Same styling as updateTabStyles but for any index nr; the TabHost's current tab is not
	 * changed, and the styled tab view is returned.
	 */
	private View selectTab(int nr) {
		TabWidget widget = getTabWidget();
		for (int i = 0; i < widget.getChildCount(); i++) {
			View tab = widget.getChildAt(i);
			tab.setBackgroundResource(R.drawable.tab_bg);
			styleTabLabel(false, tab);
		}

		View tab = widget.getChildAt(nr);
		tab.setBackgroundResource(R.drawable.tab_bg_selected);
		styleTabLabel(true, tab);
		return tab;
	}	
	/**
	 * Styles the label of the given tab.
	 * 
	 * @param hasFocus
	 *            true if the tab is selected.
	 * @param tab
	 *            The View that contains the tab.
	 */
	
	private void styleTabLabel(boolean hasFocus, View tab) {
		// Tabs without a TextView title are left alone; a scale of 0.7 narrows the label text
		// horizontally.
		View v=tab.findViewById(android.R.id.title);
		if (v != null && v instanceof TextView) {
			TextView labelTxt = (TextView) v;
			if (hasFocus) {
				labelTxt.setTextColor(getResources().getColor(R.color.tab_label_color_selected));			
			} else {
				labelTxt.setTextColor(getResources().getColor(R.color.tab_label_color_unselected));			
			}
			labelTxt.setTextScaleX((float) 0.7); 
		}
	}
	

	@Override
	public void onDestroy() {
		AppLogger.debug("TabsActivity.onDestroy");
		// Marks the tabs as not resumed before the base onDestroy releases the lifecycle helper.
		VippieApplication.setTabsResumed(false);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {		
		AppLogger.info("DialerTabsActivity: back pressed");
		// Back closes an open More menu first; the activity handles back normally only when no
		// menu is showing.
		if (moreMenu!=null && moreMenuShowing==true) {
			moreMenu.dismiss();
		} else {
			super.onBackPressed();
		}
	}		
	
	
	/**
	 * Posts the OS tag and the app version as form fields; any exception is logged and null is
	 * returned, so callers must handle null as well as the server's text.
	 */
	static String fetchHelloResponse() {
	    String version = VippieApplication.getVersion();
	    String helloResult = null;

	    List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
	    nameValuePairs.add(new BasicNameValuePair("os", "and"));
	    nameValuePairs.add(new BasicNameValuePair("dv", version));

	    HttpRequester requester = new HttpRequester();
	    try {
	      helloResult = requester.post(nameValuePairs, "https://service.example/hello.ashx", null);
	    }
	    catch (Exception e) {
	      AppLogger.info("Error setting voicemail attachmend send email ", e);
	    }
	    return(helloResult);
	}	
	
	protected final void shutdownAndFinish() {
		// Shuts the application down before this activity finishes.
		VippieApplication.shutdown();
		finish();
	}
	
	/**
	 * The popup's top edge is the view's on-screen bottom, its height is display height minus
	 * that, and its width is display width minus startX. Example: on a 480x800 display with view
	 * bottom 100, dimension 60 and shadow 10, startX is 50 and the popup is 430 by 700, shown at
	 * the top right at y=100.
	 */
	protected final void showMoreMenu(Context p_ctx, View view) {
		LayoutInflater inflater = (LayoutInflater)p_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.more_new, null);
		Rect viewRect = new Rect();
		view.getGlobalVisibleRect(viewRect);		
		int startY = viewRect.bottom;
		int shadowWidth=getResources().getDimensionPixelSize(R.dimen.more_shadow_width);	
		int startX=getResources().getDimensionPixelSize(R.dimen.contacts_avatar_container_height)-shadowWidth;
		int height=getWindowManager().getDefaultDisplay().getHeight();
		int width=getWindowManager().getDefaultDisplay().getWidth();	
		int more_height=height-startY;
		int more_width=width-startX;
		moreMenu = new PopupWindow(popupView, more_width,more_height);

		
		statusIcon = (ImageView)popupView.findViewById(R.id.contacts_info_status_icon);
		// Any earlier controller is stopped before it is replaced, so only one listens at a time.
		if (statusController != null) {
			statusController.stopListening();
		}
		statusController = new StatusController(statusIcon);
		statusController.refresh();
		statusController.startListening();		
		
		final PopupWindow popup= moreMenu;
		
        final LinearLayout settingsReceiver=(LinearLayout) popupView.findViewById(R.id.more_settings_click_receiver);
        final LinearLayout tellFriendsReceiver=(LinearLayout) popupView.findViewById(R.id.more_tell_friends_click_receiver);
        final LinearLayout myProfileReceiver=(LinearLayout) popupView.findViewById(R.id.more_my_profile_click_receiver);
        final LinearLayout voicemailReceiver=(LinearLayout)popupView.findViewById(R.id.more_voicemail_click_receiver);
        final LinearLayout topUpReceiver=(LinearLayout)popupView.findViewById(R.id.more_top_up_click_receiver);
        popupView.findViewById(R.id.more_top_up);
        final LinearLayout helpReceiver=(LinearLayout)popupView.findViewById(R.id.more_help_click_receiver);
        popupView.findViewById(R.id.more_debug_click_receiver);
        final RelativeLayout debugMenu=(RelativeLayout) popupView.findViewById(R.id.more_debug);
        
     // Voicemail receiver
        voicemailReceiver.setOnClickListener(new VoicemailClickListener(this, popup));
        settingsReceiver.setOnClickListener(new SettingsClickListener(this, popup));
        topUpReceiver.setOnClickListener(new TopUpClickListener(this, popup));
        tellFriendsReceiver.setOnClickListener(new TellFriendsClickListener(this, popup));		
		myProfileReceiver.setOnClickListener(new MyProfileClickListener(this, popup));
		helpReceiver.setOnClickListener(new HelpClickListener(this, popup));			
		// The debug section is always hidden in this menu.
		debugMenu.setVisibility(View.GONE);	
		
        Bitmap image = null;
    	ImageView icon=(ImageView) popupView.findViewById(R.id.avatar_image);
        // A cached avatar is shown at once; otherwise the old listener is removed before the new
        // one is added, so repeated menus keep at most one registered, and the avatar is then
        // requested.
        if (icon!=null) {
        	image=AvatarCache.getAvatar();  
           	if (image!=null) {
           		icon.setImageBitmap(image);
           	} else {
            	ProfileNotifier profileNotifier=VippieApplication.getCore().getProfileNotifier();
            	profileNotifier.removeListener(avatarListener);
               	avatarListener=new AvatarLoadListener(this, popupView);
            	profileNotifier.addListener(avatarListener);
            	profileNotifier.requestAvatar();        		        		
           	 }  
        } 	

		EditText infoStatus=(EditText)popupView.findViewById(R.id.contact_info_status);
		// Not focusable, so a tap goes to StatusEditClickListener instead of starting inline
		// editing.
		infoStatus.setFocusable(false);
        UserStatus myStatus=VippieApplication.getUserStatus();           
		infoStatus.setText(myStatus.getStatusText());
		infoStatus.setOnClickListener(new StatusEditClickListener(this, infoStatus, myStatus));
		// The popup accepts touches but not focus or outside touches, so back, tab changes and its
		// own items close it; disabling clipping lets it keep its computed size even past the
		// screen edges.
		moreMenu.setTouchable(true);
		moreMenu.setAnimationStyle(R.style.more_menu_animation);
		moreMenu.setOutsideTouchable(false);
		moreMenu.setFocusable(false);
		moreMenu.setClippingEnabled(false);
		
		AppLogger.debug("Contacts: clicked at x,y: "+startY+" , "+0);
		
		moreMenu.setOnDismissListener(new DismissListener(this));
		moreMenu.showAtLocation(view, Gravity.TOP|Gravity.RIGHT, 0, startY);
		// Set only after the popup is shown; onBackPressed and onTabChanged check it together with
		// moreMenu.
		moreMenuShowing=true;
	}
	 
}
