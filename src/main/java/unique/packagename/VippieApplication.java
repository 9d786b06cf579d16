package unique.packagename;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.vippie2.R;

import unique.packagename.events.service.EventsService;
import unique.packagename.notification.NotificationService;
import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.ContactsRepositoryImpl;
import unique.packagename.features.FeaturesManager;
import unique.packagename.features.IFeaturesManager;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.IWebApiServersProvider;
import unique.packagename.util.WebApiServersProvider;
import unique.packagename.sip.SipManager;

/**
 * The application: holds the app-wide singletons that the rest of the code reaches through static accessors.
 */
public class VippieApplication extends Application {

	/** broadcast by the call screen when its last call has ended */
	public static final String ACTION_NO_ACTIVE_CALLS = "com.jalvatra.vippie2.NO_ACTIVE_CALLS";

	private static VippieApplication sInstance;
	private static AndroidSettings sSettings;
	private static IWebApiServersProvider sWAServersProvider;
	private static Tracker sTracker;
	private static boolean sForeground;
	private static boolean sRestartOnExit;
	private static boolean sHelloChecked;
	private static SipManager sSipManager;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		sSettings = new AndroidSettings(this);
		sWAServersProvider = new WebApiServersProvider();
		sSipManager = new SipManager(this);
		ContactsDAOProvider.setContactFactory(new ContactsDAO());
		EventsService.startService(this);
		NotificationService.startService(this);
	}

	public static Context getContext() {
		return sInstance;
	}

	public static ContentResolver getContentResolverStatic() {
		return sInstance.getContentResolver();
	}

	/** the phone book as the app sees it */
	public static ContactsRepository getContactsRepository() {
		return ContactsRepositoryImpl.getInstance();
	}

	/** lets the user choose one of a contact's numbers */
	public static void showContactNumbersDialog(Context context, String title, String[] numbers,
			DialogInterface.OnClickListener listener) {
		new android.support.v7.app.AlertDialog.Builder(context).setTitle(title).setItems(numbers, listener).show();
	}

	public static String getAppVersion() {
		try {
			return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static AssetManager getAssetsManager() {
		return sInstance.getAssets();
	}

	public static AndroidSettings getSettings() {
		return sSettings;
	}

	/** the provider's web API (the web_server_url setting) */
	public static IFeaturesManager getFeaturesManager() {
		return FeaturesManager.getInstance();
	}

	public static IWebApiServersProvider getWAServersProvider() {
		return sWAServersProvider;
	}

	/** the analytics tracker of the screen views */
	public static synchronized Tracker getTracker() {
		if (sTracker == null) {
			sTracker = new Tracker(sInstance.getString(R.string.ga_trackingId));
		}
		return sTracker;
	}

	/** the name of the contact with this login or number, or the text itself */
	public static String getDisplayName(String loginOrNumber) {
		Contact contact = ContactsDAOProvider.getProvider().fetchByLoginOrPhoneNumber(loginOrNumber, loginOrNumber, false);
		return contact == null || TextUtils.isEmpty(contact.getDisplayName()) ? loginOrNumber : contact.getDisplayName();
	}

	public static void setApplicationForeground(boolean foreground) {
		sForeground = foreground;
	}

	public static boolean wasHelloChecked() {
		return sHelloChecked;
	}

	public static void setHelloCheck(boolean checked) {
		sHelloChecked = checked;
	}

	public static void showToast(String text) {
		Toast.makeText(sInstance, text, Toast.LENGTH_LONG).show();
	}

	public static boolean isWifiConectionActive() {
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnectionActive() {
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isConnected(int type) {
		ConnectivityManager cm = (ConnectivityManager) sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == type;
	}

	/** with true, exitApp opens the app again from its start (after a log out) */
	public static void setRestartOnExit(boolean restart) {
		sRestartOnExit = restart;
	}

	/** closes every screen of the app */
	public static void exitApp() {
		ActivityFinishRequestHandler.finishAll();
		if (sRestartOnExit) {
			sRestartOnExit = false;
			Intent start = sInstance.getPackageManager().getLaunchIntentForPackage(sInstance.getPackageName());
			sInstance.startActivity(start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/** forgets the account: settings back to their defaults, the profile and the app's tables emptied */
	public static void clearData(Context context) {
		sSettings.getEditor().resetToDefaults();
		sSettings.getEditor().commit();
		MyProfileProvider.getProfile().clear();
		VippieDatabase.clearData();
		sWAServersProvider.reset();
	}

	public static SipManager getSipManager() {
		return sSipManager;
	}

	/**
	 * Starts the SIP stack and registers the user's account with the SIP server.
	 */
	public static void register() {
		sSipManager.open(false);
	}

	/**
	 * As register(), for an incoming call announced by a push notification.
	 */
	public static void registerFromPushNotification() {
		sSipManager.open(true);
	}
}
