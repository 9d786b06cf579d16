/*
 * Represents a call that is never dialed through make but answered by placing a new call to user
 * 9999 on the same host, which carries the stored replaces header. The constructor sets state 3
 * and starts a 30-second timer that ends the call if accept has not run by then. Accept cancels
 * the timer and calls at once when the SIP service has an account; otherwise it registers a
 * SipManagerListener that places the call from onAccounts and then unregisters itself. Only
 * mReplacesHeader is added to the superclass's parcel data.
 */
package unique.packagename.sip;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvatra.calling.SipCall;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipManager.SipManagerListener;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.VippieApplication;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;

public class ParkingSipCall extends SipCall {


	public static final Parcelable.Creator<ParkingSipCall> CREATOR = new Parcelable.Creator<ParkingSipCall>() {
		public final ParkingSipCall createFromParcel(Parcel in) {
			return new ParkingSipCall(in);
		}

		public final ParkingSipCall[] newArray(int size) {
			return new ParkingSipCall[size];
		}
	};

	/**
	 * 30000 milliseconds, that is 30 seconds.
	 */
	private static final int ANSWER_TIMeOUT_VALUE = 30000;

	private String mReplacesHeader;
	private Timer mAnswerTimeoutTimer;

	private SipManagerListener mlistener;

	public ParkingSipCall(SipUri replaces, Contact contact, int state, String replacesHeader, boolean video) {
		super(replaces, contact, state, video);

		this.mReplacesHeader = replacesHeader;
		// The state argument only reaches the superclass constructor and is then replaced by 3.
		setState(3);
		scheduleAnswerTimeoutTimer();
	}
	
	@Override
	public int make(SipService sipService) {
		// This call is placed through accept, so make always reports -1.
		return -1;
	}

	// Timer for cancelling call if it is not accepted within 30 seconds
	private void scheduleAnswerTimeoutTimer() {
		mAnswerTimeoutTimer = new Timer();
		mAnswerTimeoutTimer.schedule(new AnswerTimoutTimerTask(), ANSWER_TIMeOUT_VALUE);
	}

	private void cancelAnswerTimeoutTimer() {
		if (mAnswerTimeoutTimer != null) {
			mAnswerTimeoutTimer.cancel();
			mAnswerTimeoutTimer = null;
		}
	}

	@Override
	public void end(SipService sipService) {
		// Removing the listener first keeps a later onAccounts callback from placing the call
		// after it has ended.
		unregisterListener();
		super.end(sipService);
		Log.d("ParkingSipCall end");
		// Cancelling here stops a pending timeout from calling end a second time; the null check
		// makes repeated calls harmless.
		cancelAnswerTimeoutTimer();
	}

	@Override
	public int accept(SipService sipService, boolean video) {
		cancelAnswerTimeoutTimer();

		Log.d("ParkingSipCall accept. Make parking call to:" + getUri().getFullUriString());

		// The new URI keeps the host, display name and params of the original, but its user part
		// becomes "9999".
		int result = callParking(sipService, video, new SipUri("9999", getUri().getHost(), getUri().getDisplayName(),
				getUri().getParams()));

		return result;
	}

	private int callParking(final SipService sipService, final boolean isVideoCall, final SipUri newUri) {
		// Stays -1 when the call is deferred; in that case the real id is set later by
		// callParkingAndSetId from the listener.
		int result = -1;
		// An account ID below zero is treated as the SIP stack not being ready yet.
		if (sipService != null && hasAccount(sipService)) {
			//first case, when pjsip stack is ready
			Log.d("ParkingSipCall pjsip stack is ready, calling parking now");
			result = callParkingAndSetId(isVideoCall, newUri, sipService);
		} else {
			//second case, when pjsip stack it not ready and we have to create listener
			Log.d("ParkingSipCall pjsip stack is not ready, registering callback");
			mlistener = getParkingFlowSipManagerListener(isVideoCall, newUri);
			VippieApplication.getSipManager().registerListener(mlistener);
		}
		return result;
	}

	private SipManagerListener getParkingFlowSipManagerListener(final boolean isVideoCall, final SipUri newUri) {
		return new SipManagerListener() {

			@Override
			public void onRegistrationStarted(ISipManager manager) {
			}

			@Override
			public void onRegistrationResult(ISipManager manager, int account_id, int result, String msg) {
			}

			@Override
			public void onReady(ISipManager manager) {
			}

			@Override
			public void onOpen(ISipManager manager) {
			}

			@Override
			public void onClose(ISipManager manager) {
			}

			@Override
			public void onAccounts(final ISipManager manager) {
				Log.e("ParkingSipCall pjsip stack and accounts ready, make parking call");
				// The call is placed on the service executor with the SipService it supplies, not
				// on the thread that delivered the callback.
				ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {

					@Override
					public void run(SipService service) {
						callParkingAndSetId(isVideoCall, newUri, service);
						// Unregistering after the first call keeps later onAccounts events from
						// placing another one.
						unregisterListener();
					}
				});
			}
		};
	}

	private boolean hasAccount(SipService sipService) {
		return sipService.getAccountID() >= 0;
	}

	final int callParkingAndSetId(boolean isVideoCall, SipUri newUri, SipService service) {
		// The id returned by the service is stored on this call so later operations target the new
		// call.
		int id = service.makeCallToParking(newUri, isVideoCall, mReplacesHeader);
		setId(id);
		return id;
	}

	final void unregisterListener() {
		if (mlistener != null) {
			VippieApplication.getSipManager().unregisterListener(mlistener);
			Log.e("ParkingSipCall unregistering listener");
		}
	}

	@Override
	public String toString() {
		return "Parking" + super.toString();
	}

	/**
	 * Runs on the Timer's thread and hands end over to the service executor instead of calling it
	 * directly.
	 */
	private class AnswerTimoutTimerTask extends TimerTask {
		@Override
		public void run() {
			ServiceExecutorProvider.getServiceExecutor().execute(new ServiceRunnable() {
				@Override
				public void run(final SipService sipService) {
					ParkingSipCall.this.end(sipService);
				}
			});
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass data is written first and the header last; the Parcel constructor must read
		// in this same order.
		super.writeToParcel(dest, flags);

		dest.writeString(mReplacesHeader);
	}

	/**
	 * The timer and listener are not restored, so a call rebuilt from a parcel has no answer
	 * timeout.
	 */
	protected ParkingSipCall(Parcel in) {
		super(in);

		mReplacesHeader = in.readString();
	}
}
