package unique.packagename.sip;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jalvatra.sip.AbstractSipMessagesManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.ISipPresenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unique.packagename.contacts.ContactsRepositoryImpl;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.service.IServiceExecutor;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

/**
 * The app's SIP manager: starts the SipService and runs work in it, registers the account, holds the presence,
 * messages and voicemail indication managers and tells its listeners (on the main thread) how the stack and the
 * registration are doing.
 */
public class SipManager implements ISipManager, IServiceExecutor {

	private static SipService sService;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<ServiceRunnable> mPending = new ArrayList<ServiceRunnable>();
	private final CopyOnWriteArrayList<SipManagerListener> mListeners = new CopyOnWriteArrayList<SipManagerListener>();
	private final SipMessagesManager mMessagesManager = new SipMessagesManager();
	private final SipMwiManager mMwiManager = new SipMwiManager();
	private final WebPresenceManager mPresenceManager;
	private SipMediaManager mMediaManager;
	private boolean mOpen;
	private boolean mStartedFromPushNotification;
	private int mRegistrationState = -1;

	public SipManager(Context context) {
		mContext = context;
		mPresenceManager = new WebPresenceManager(context);
		registerListener(mPresenceManager);
	}

	/**
	 * The running SIP service, or null when it is not running.
	 */
	public static SipService getService() {
		return sService;
	}

	/**
	 * Opens the managers, starts the SIP service and registers the account.
	 *
	 * @param fromPushNotification whether a push notification (an incoming call) asked for it
	 */
	public synchronized void open(boolean fromPushNotification) {
		mStartedFromPushNotification = fromPushNotification;
		if (!mOpen) {
			mOpen = true;
			mMessagesManager.open(this);
			mMwiManager.open(mContext);
			mPresenceManager.open();
			ContactsRepositoryImpl.getInstance().registerListener(mPresenceManager);
			for (SipManagerListener listener : mListeners) {
				listener.onOpen(this);
			}
		}
		createOrModifyAccount();
	}

	@Override
	public void createOrModifyAccount() {
		for (SipManagerListener listener : mListeners) {
			listener.onRegistrationStarted(this);
		}
		execute(new ServiceRunnable() {
			@Override
			public void run(SipService service) {
				service.registerAccount();
			}
		});
	}

	@Override
	public synchronized void execute(ServiceRunnable runnable) {
		if (sService != null) {
			sService.post(runnable);
		} else {
			mPending.add(runnable);
			mContext.startService(new Intent(mContext, SipService.class));
		}
	}

	/**
	 * Called by the service once its stack is up: runs the work that waited for it.
	 */
	public void onServiceCreated(SipService service) {
		synchronized (this) {
			sService = service;
			for (ServiceRunnable runnable : mPending) {
				service.post(runnable);
			}
			mPending.clear();
		}
		for (SipManagerListener listener : mListeners) {
			listener.onReady(this);
		}
	}

	public void onServiceDestroyed() {
		synchronized (this) {
			sService = null;
		}
		mRegistrationState = -1;
		if (mOpen) {
			mOpen = false;
			mMessagesManager.close();
			mMwiManager.close(mContext);
			ContactsRepositoryImpl.getInstance().unregisterListener(mPresenceManager);
			mPresenceManager.close();
			for (SipManagerListener listener : mListeners) {
				listener.onClose(this);
			}
		}
	}

	/**
	 * Called by the service with each registration result (a SIP status code); the listeners hear of it on the
	 * main thread, and of the account once it is registered.
	 */
	public void onRegistrationResult(final int code, final String reason) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				int previous = mRegistrationState;
				mRegistrationState = code;
				for (SipManagerListener listener : mListeners) {
					listener.onRegistrationResult(SipManager.this, code, previous, reason);
				}
				if (code == 200 && sService != null && sService.getAccountID() >= 0) {
					for (SipManagerListener listener : mListeners) {
						listener.onAccounts(SipManager.this);
					}
				}
			}
		});
	}

	@Override
	public ISipPresenceManager getPresenceManager() {
		return mPresenceManager;
	}

	@Override
	public synchronized ISipMediaManager getMediaManager() {
		if (mMediaManager == null) {
			mMediaManager = new SipMediaManager(mContext);
		}
		return mMediaManager;
	}

	@Override
	public AvatarManager getAvatarsManager() {
		return AvatarManager.getInstance();
	}

	@Override
	public AbstractSipMessagesManager getMassagesManager() {
		return mMessagesManager;
	}

	@Override
	public boolean isRegistered() {
		return mRegistrationState == 200;
	}

	@Override
	public boolean isStartedFromPushNotification() {
		return mStartedFromPushNotification;
	}

	@Override
	public void registerListener(SipManagerListener listener) {
		mListeners.addIfAbsent(listener);
	}

	@Override
	public void unregisterListener(SipManagerListener listener) {
		mListeners.remove(listener);
	}
}
