package unique.packagename;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.contacts.ContactsProviderStandIn;
import stubs.sip.LoopbackSipServer;
import stubs.sip.SipUserAgent;
import stubs.webapi.WebApiServer;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsRepositoryImpl;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.features.profile.MyProfileProvider.OnProfileListener;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.sync.ContactsSyncAdapter;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.contacts.sync.provider.BuddyContactSyncProvider;
import unique.packagename.messages.MessageCreateActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Test helper: a registered user (alice, +48 600 100 200) on this machine's web API and SIP server
 * replacements, with the host's parts a phone has (contacts provider, granted permissions).
 */
public final class RegisteredUser implements AutoCloseable {

	public final WebApiServer web;
	public final WebApiServer.Account account;
	public final LoopbackSipServer sip;
	private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<>();

	public RegisteredUser() throws Exception {
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		ContactsRepositoryImpl.getInstance().close();
		web = AppFlow.startServer();
		account = web.createAccount("48", "48600100200", "secret");
		sip = new LoopbackSipServer(user -> {
			WebApiServer.Account found = web.findAccount(user);
			return found == null ? null : found.password;
		});
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting(SettingsEditor.KEY_USER_NAME, account.login);
		editor.setSetting(SettingsEditor.KEY_PASSWORD, "secret");
		editor.setSetting(SettingsEditor.KEY_SIP_SERVER, sip.getDomain());
		editor.commit();
		VippieApplication.getSettings().setRegistrationNumber(account.number);
		// Every sign-up route leaves the app's account on the phone.
		Authenticator.registerAppAccount(RuntimeEnvironment.getApplication(), account.login, account.password, "secret");
		VippieApplication.setHelloCheck(false);
		// The host's part: the phone's notification sound,
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
		// and permissions granted when the app was installed.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MODIFY_AUDIO_SETTINGS",
				"android.permission.RECORD_AUDIO", "android.permission.INTERNET", "android.permission.READ_CONTACTS",
				"android.permission.WRITE_CONTACTS", "android.permission.CAMERA");
	}

	/** the app from its launcher icon: the tabs once the version check is done, the app's services run and SIP has registered */
	public TabsFragmentActivity launch() {
		// the user's profile lives as long as the process (earlier tests filled it): sign-up fetches it anew
		final boolean[] fetched = new boolean[1];
		MyProfileProvider.fetchProfileIfNeeded(RuntimeEnvironment.getApplication(), new OnProfileListener() {
			public void onProfileError() {
			}

			public void onProfileDownloaded(IMyProfile profile) {
				fetched[0] = true;
			}
		}, true);
		AppFlow.waitFor(() -> fetched[0]);
		TabsFragmentActivity tabs = (TabsFragmentActivity) AppFlow.launch();
		AppFlow.waitFor(() -> VippieApplication.wasHelloChecked());
		startServices();
		AppFlow.waitFor(() -> VippieApplication.getSipManager().isRegistered());
		shadowOf(Looper.getMainLooper()).idle();
		return tabs;
	}

	/** Robolectric records started services without running them: runs each service the app asked for */
	@SuppressWarnings("unchecked")
	public void startServices() {
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			if (mServices.containsKey(name)) {
				// a running service gets each further start
				mServices.get(name).withIntent(started).startCommand(0, 1);
			} else {
				try {
					Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
					mServices.put(name, Robolectric.buildService(type, started).create().startCommand(0, 1));
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** another app user with a registered SIP user agent */
	public SipUserAgent buddy(String number, String password) throws Exception {
		WebApiServer.Account buddy = web.createAccount("48", number, password);
		SipUserAgent agent = new SipUserAgent(buddy.login, password, sip.getDomain());
		agent.register(3600);
		return agent;
	}

	/** the Messages tab, as the user opens it: its list of chats */
	public ListView messages(TabsFragmentActivity tabs) {
		tabs.getTabsContainer().getChildAt(TabsFragmentActivity.Tabs.TAB_MESSAGES.getValue()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MsgThreadsFragment) {
				return ((MsgThreadsFragment) fragment).getListView();
			}
		}
		throw new AssertionError("no Messages tab");
	}

	/** the Messages tab's menu Refresh: the history sync runs (3 s after its start) */
	public void syncHistory(TabsFragmentActivity tabs) {
		shadowOf(tabs).clickMenuItem(R.id.action_refresh);
		startServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	@Override
	public void close() {
		for (ServiceController<? extends Service> service : mServices.values()) {
			service.destroy();
		}
		sip.close();
		web.stop();
		ContactsRepositoryImpl.getInstance().close();
		// the next test is another process: the data base and the sync adapter are opened again, on its application
		VippieDatabase.release();
		ReflectionHelpers.setStaticField(EventsSyncService.class, "sSyncAdapter", null);
		// and its event bus, which this test's screens (never stopped) stay subscribed to
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
	}

	/** a phone book entry of another account, as the contacts app would write it */
	public void addPhoneBookContact(String name, String number) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues raw = new ContentValues();
		raw.put(RawContacts.ACCOUNT_NAME, "me@example.com");
		raw.put(RawContacts.ACCOUNT_TYPE, "com.example.phonebook");
		long rawId = Long.parseLong(resolver.insert(RawContacts.CONTENT_URI, raw).getLastPathSegment());
		String[][] rows = { { StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name },
				{ Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number } };
		for (String[] row : rows) {
			ContentValues data = new ContentValues();
			data.put(Data.RAW_CONTACT_ID, rawId);
			data.put(Data.MIMETYPE, row[0]);
			data.put(row[1], row[2]);
			resolver.insert(Data.CONTENT_URI, data);
		}
	}

	/** the user's contacts upload is on, and the system's sync manager runs the app's sync adapter once */
	public void syncContacts() {
		Context context = RuntimeEnvironment.getApplication();
		Authenticator.registerAppAccount(context, account.login, account.password, "token");
		Account appAccount = Authenticator.getAccount(context);
		AccountManager.get(context).setUserData(appAccount, BuddyContactSyncProvider.BUDDY_CONTACTS_UPLOAD_ENABLE, "true");
		new ContactsSyncAdapter(context, true).onPerformSync(appAccount, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
	}

	/** the list of the Contacts tab */
	public static ListView contactsList(TabsFragmentActivity tabs) {
		for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ContactsListFragment) {
				return ((ContactsListFragment) fragment).getListView();
			}
		}
		throw new AssertionError("no Contacts tab");
	}

	/** waits until a contacts list shows these names, in order */
	public static void waitForContacts(ListView list, String... names) {
		AppFlow.waitFor(() -> {
			if (list.getAdapter() == null || list.getAdapter().getCount() != names.length) {
				return false;
			}
			for (int i = 0; i < names.length; i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (!names[i].equals(((TextView) row.findViewById(R.id.contacts_row_name)).getText().toString())) {
					return false;
				}
			}
			return true;
		});
	}

	/** the details of the contact in the Contacts tab's first row, once the list shows it */
	public static ContactInfoActivity openFirstContact(TabsFragmentActivity tabs) {
		ListView list = contactsList(tabs);
		AppFlow.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, list.getAdapter().getItemId(0));
		return AppFlow.next(ContactInfoActivity.class);
	}

	/** the app started, then the drawer's entry of this label: the screen it opened */
	public <T extends Activity> T fromDrawer(String label, Class<T> screen) {
		ViewGroup menu = (ViewGroup) launch().findViewById(R.id.main_menu);
		for (int i = 0; i < menu.getChildCount(); i++) {
			if (label.equals(((TextView) menu.getChildAt(i).findViewById(R.id.main_menu_entry_label)).getText().toString())) {
				menu.getChildAt(i).findViewById(R.id.main_menu_entry).performClick();
				return AppFlow.next(screen);
			}
		}
		throw new AssertionError("no drawer entry " + label);
	}

	/** Messages tab, new message of the given kind (R.id.messages_new_free_msg or _pay_msg), the phone book contact of that name */
	public static MessagesFragmentActivity openChat(TabsFragmentActivity tabs, int kind, String name) {
		tabs.getTabsContainer().getChildAt(TabsFragmentActivity.Tabs.TAB_MESSAGES.getValue()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tabs.findViewById(R.id.messages_new_fab).performClick();
		tabs.findViewById(kind).performClick();
		MessageCreateActivity create = AppFlow.next(MessageCreateActivity.class);
		ListView list = (ListView) create.findViewById(android.R.id.list);
		AppFlow.waitFor(() -> list.getCount() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((Cursor) list.getItemAtPosition(i)).getString(1))) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				MessagesFragmentActivity chat = AppFlow.next(MessagesFragmentActivity.class);
				shadowOf(Looper.getMainLooper()).idle();
				return chat;
			}
		}
		throw new AssertionError("no contact " + name);
	}

	/** the phone's active network becomes a connected one of this type (ConnectivityManager.TYPE_*), as the system tells it */
	public static void switchNetwork(int type) {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
