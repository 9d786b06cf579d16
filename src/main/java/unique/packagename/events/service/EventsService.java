/*
 * Background Android service that watches the events content URI and the network state, and
 * dispatches dirty event rows through their factories. A content change and a regained connection
 * both call postProcessingEvents, which collapses bursts into one message. That message runs on a
 * private background HandlerThread after 500 ms, and it does work only while the network monitor
 * reports an active internet connection. onCreate builds the thread, observer and monitor in that
 * order, and onDestroy tears them down.
 */
package unique.packagename.events.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.Date;

import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.DataColumns;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;

public class EventsService extends Service {

	static final String TAG = "EventsService";

	private static final int MSG_PROCESS_EVENT = 1;
	/**
	 * Delay in milliseconds before a posted processing request runs.
	 */
	private static final int MSG_PROCESS_EVENT_DELAY = 500;

	/**
	 * Bound to the background looper, so both observer callbacks and processEvent run off the main
	 * thread.
	 */
	private Handler mServiceHandler;
	/**
	 * Created in onCreate and set to null in onDestroy, which is why the handler tests it for null
	 * before asking about connectivity.
	 */
	NetworkConnectionMonitor mNetworkConnectionMonitor;
	private ContentObserver mObserver;

	public static void startService(Context context) {
		Intent intent = new Intent(context, EventsService.class);
		context.startService(intent);
	}

	public static void stopService(Context context) {
		Intent intent = new Intent(context, EventsService.class);
		context.stopService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		Looper serviceLooper = thread.getLooper();
		mServiceHandler = new Handler(serviceLooper) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case MSG_PROCESS_EVENT:
					// Without an active connection the request is dropped, and the network
					// listener posts a fresh one when the connection returns.
					if (mNetworkConnectionMonitor != null
							&& mNetworkConnectionMonitor.isInternetConnectionActive()) {
						processEvent();
					}
					break;
				default:
					break;
				}
			}
		};

		mObserver = new ContentObserver(mServiceHandler) {
			@Override
			public void onChange(boolean selfChange) {
				// Do nothing. we need onChange(boolean selfChange, Uri uri).
			}

			@Override
			public void onChange(boolean selfChange, Uri uri) {
				postProcessingEvents();
			}
		};
		// Passing true means changes to descendant URIs of the data URI also reach the observer.
		getContentResolver().registerContentObserver(DataColumns.CONTENT_URI, true, mObserver);

		mNetworkConnectionMonitor = new NetworkConnectionMonitor(this);
		mNetworkConnectionMonitor.init();
		// Regaining a connection schedules a pass, so rows made dirty while offline get
		// dispatched.
		mNetworkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);
	}

	private INetworkConnectionMonitorListener mNetworkConnectionMonitorListener =
			new INetworkConnectionMonitorListener() {

				@Override
				public void onNetworkConnectionStateChanged(INetworkConnectionMonitor manager,
						boolean isConnected, Context context) {
					if (isConnected) {
						postProcessingEvents();
					}
				}
			};

	@Override
	public void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mObserver);
		// Nulling the monitor before quitting the looper makes a message that is still being
		// handled skip processing.
		mNetworkConnectionMonitor.release();
		mNetworkConnectionMonitor = null;
		mServiceHandler.getLooper().quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * drops any pending processing request and schedules a new one after a short delay
	 */
	final void postProcessingEvents() {
		mServiceHandler.removeMessages(MSG_PROCESS_EVENT);
		// Example: three changes 100 ms apart leave a single message, which runs 500 ms after the
		// last change.
		mServiceHandler.sendEmptyMessageDelayed(MSG_PROCESS_EVENT, MSG_PROCESS_EVENT_DELAY);
	}

	final void processEvent() {
		// Selects rows with dirty > 0 whose process_timestamp is null or earlier than now in
		// milliseconds, so rows stamped with a future time wait until that time passes.
		Cursor c = getContentResolver().query(DataColumns.CONTENT_URI, DataColumns.PROJECTION,
				"dirty > 0 AND (process_timestamp is null OR process_timestamp < ?)",
						new String[] { Long.toString(new Date().getTime()) }, null);

		// search db for un-processed changes
		if (c != null) {
			while (c.moveToNext()) {

				// The row's type and subtype pick the factory.
				IEventFactory factory =
						EventFactoryProvider.getFactoryByType(c.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX), c.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX));

				// A row with no matching factory is logged, then saved through
				// saveAndFinishProcessing instead of being dispatched.
				if (factory == null) {
					EventData eventData = new EventData(c);
					Log.w(TAG, "cannot bind a factory to type:" + c.getInt(EventsContract.DataColumns.TYPE_CURSOR_INDEX) + " and subtype:"
							+ c.getInt(EventsContract.DataColumns.SUBTYPE_CURSOR_INDEX) + " data:" + eventData);
					eventData.saveAndFinishProcessing(this);
					continue;
				}

				EventData eventData = factory.newData(c);
				// The event's direction decides which dispatch method of the factory handles it.
				if (eventData.isIncoming()) {
					factory.dispatchIncomingEvent(getBaseContext(), eventData);
				} else {
					factory.dispatchOutgoingEvent(getBaseContext(), eventData);
				}
			}
			c.close();
		}
	}
}
