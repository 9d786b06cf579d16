/*
 * Base fragment for call screens: keeps the calls it has been told about in a map keyed by call id
 * and tracks which one is active. Host callbacks for added, relocated, removed and session-changed
 * calls edit that map and the active id, then call the abstract onCallsMapChanged so the subclass
 * can redraw. Helpers fill a name text view, an avatar image view and a status chronometer from an
 * ISipCall. The avatar retriever exists only from onCreate to onDestroy, so updateAvatar for a
 * call with no contact must run within that span.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.vippie2.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactAvatarRetriever;
import unique.packagename.util.IImageRepository;

public abstract class CallBaseFragment extends Fragment implements IOnCallChanged {

	/**
	 * A call's key can differ from its own getId() after onCallRelocated moves it to a new id.
	 */
	private Map<Integer, ISipCall> mCallsMap = new HashMap<Integer, ISipCall>();
	/**
	 * -1 marks no active call; getActiveCall then returns null unless a call is stored under -1.
	 */
	private int mActiveCallId = -1;
	private String mActiveDisplayName = null;
	private Handler mHandler = new Handler();
	private ContactAvatarRetriever mAvatarRetriever;

	protected ISipCall getActiveCall() {
		return mCallsMap.get(mActiveCallId);
	}

	/**
	 * The call of this stack id. A call that got its stack id after it was shown is re-keyed under it first (the
	 * active pointer follows it), whichever of its session and its state tells of the id first.
	 */
	protected ISipCall getCall(int callId) {
		// Breaks after the first match because onCallRelocated edits the map being iterated. The
		// containsKey test makes the loop a no-op when callId is already a key.
		for (Map.Entry<Integer, ISipCall> shown : mCallsMap.entrySet()) {
			if (!mCallsMap.containsKey(callId) && shown.getValue().getId() == callId) {
				onCallRelocated(shown.getKey(), callId);
				break;
			}
		}
		// Null when no stored call has or is keyed by this id.
		return mCallsMap.get(callId);
	}

	protected int getActiveCallId() {
		return mActiveCallId;
	}

	protected String getActiveDisplayName() {
		return mActiveDisplayName;
	}

	protected Map<Integer, ISipCall> getCallsMap() {
		return mCallsMap;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAvatarRetriever = new ContactAvatarRetriever();
	}

	@Override
	public void onDestroy() {
		// Created in onCreate, so onDestroy assumes onCreate already ran.
		mAvatarRetriever.destroy();
		super.onDestroy();
	}

	/**
	 * Runs after each change to the calls map or the active id made by this class.
	 */
	abstract void onCallsMapChanged();

	@Override
	public void onCallAdded(ISipCall call) {
		// The first call added to an empty map becomes active, whatever its direction.
		if (mCallsMap.isEmpty()) {
			mActiveCallId = call.getId();
		}
		if (call.isOutgoingCall()) { // new outgoing call should always make active first.
			mActiveCallId = call.getId();
		}
		// The call is keyed by its current id; a later onCallRelocated can move it.
		mCallsMap.put(call.getId(), call);
		onCallsMapChanged();
	}

	@Override
	public void onCallRelocated(int sipCallId, int telecomCallId) {
		// Example: a call stored under 3 and relocated to 17 is re-keyed to 17, and an active id
		// of 3 becomes 17. An unknown sipCallId changes nothing and triggers no redraw.
		ISipCall call = mCallsMap.remove(sipCallId);
		if (call != null) {
			mCallsMap.put(telecomCallId, call);
			if (sipCallId == getActiveCallId()) {
				mActiveCallId = telecomCallId;
			}
			onCallsMapChanged();
		}
	}

	@Override
	public void onCallRemoved(ISipCall call) {
		// The active id is not cleared here, so getActiveCall can return null until another call
		// becomes active.
		mCallsMap.remove(call.getId());
		onCallsMapChanged();
	}


	@Override
	public void onCallsSessionChanged(boolean newConnection, int callId, boolean isOnHold) {
		// The result is discarded; the call is made only so a call that now reports callId is
		// re-keyed before the active-id check.
		getCall(callId);
		// Only a new connection on a call that is not already active switches the active id and
		// redraws.
		if (newConnection && callId != getActiveCallId()) {
			mActiveCallId = callId;
			onCallsMapChanged();
		}
	}

	protected void updateDisplayName(ISipCall call, TextView displayNameTextView, boolean updateActiveDisplayName) {
		String displayName = null;
		if (call.getContact() != null) {
			displayName = call.getContact().getDisplayName();
		} else {
			// With no contact, the URI display name is used, falling back to the URI user part
			// when that is empty.
			String user = call.getUri().getDisplayName();
			if (TextUtils.isEmpty(user)) {
				user = call.getUri().getUser();
			}

			// Users with this fixed prefix show the voicemail title instead of a resolved name.
			if (user.startsWith("950msg")) {
				displayName = getString(com.jalvatra.vippie2.R.string.voicemail_notification_title);
			} else {
				displayName = VippieApplication.getDisplayName(user);
			}
		}
		displayNameTextView.setText(displayName);
		if (updateActiveDisplayName) {
			mActiveDisplayName = displayName;
		}
	}


	protected void updateAvatar(final ISipCall call, final ImageView imageView) {
		if (call.getContact() != null) {
			// The repository may return a bitmap at once; otherwise the callback delivers it
			// later, possibly off the UI thread.
			Bitmap bitmap = VippieApplication.getContactsRepository().getContactPhoto(call.getContact(), new IImageRepository.IImageRepositoryCallback<Contact>() {

				@Override
				public void onImageReady(Contact contact, final Bitmap picture) {
					final Activity activity = getActivity();
					// Skips the update once the activity is gone or finishing, so no view is
					// touched after the screen closes.
					if (activity != null && !activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								imageView.setImageBitmap(picture);
							}
						});
					}
				}
			});
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// A placeholder stays until the callback supplies the photo.
				imageView.setImageDrawable(getResources().getDrawable(com.jalvatra.vippie2.R.drawable.ic_contact_round));
			}
		} else {
			// get nick name
			String nick = call.getUri().getDisplayName();
			
			// Contact-less calls load their avatar by the URI display name through the retriever,
			// which is given the handler for delivery.
			mAvatarRetriever.loadAvatar(nick, null, imageView, getActivity(), mHandler);
		}
	}

	protected void updateCallStatus(ISipCall call, Chronometer status) {
        // Stopped first so the chronometer only runs while state 5 shows the active call.
        status.stop();
		switch (call.getState()) {
		case 1:
			setText(status, R.string.call_state_dialing);
			break;
		case 2:
			setText(status, R.string.call_state_incoming);
			break;
		case 3:
			if (call.isIncomingCall()) {
				setText(status, R.string.call_state_incoming);
			} else {
				setText(status, R.string.call_state_outgoing);
			}
			break;
		case 4:
			setText(status, R.string.call_state_connecting);
			break;
		case 5:
			if (call.getId() == getActiveCallId()) {
				status.setTextColor(getResources().getColor(R.color.vippie_dark_gray));
				// Converts the confirm time, taken as wall-clock milliseconds, to the
				// elapsedRealtime base the chronometer counts from. Example: wall time 1,000,000
				// and elapsed 400,000 give an offset of 600,000; a confirm time of 940,000 gives
				// base 340,000, so the chronometer shows 60 s.
				long realTimeOffset = Calendar.getInstance().getTimeInMillis() - SystemClock.elapsedRealtime();
				status.setBase(call.getConfirmTime() - realTimeOffset);
				status.start();
			} else {
				setText(status, R.string.switch_call);
			}
			break;
		case 6:
			// A positive last error code shows failed; zero or negative shows disconnected.
			if (call.getLastError() > 0) {
				setText(status, R.string.call_state_failed);
			} else {
				setText(status, R.string.call_state_disconnected);
			}
			break;
		}
	}

	private void setText(TextView status, int id, int textColorId) {
		status.setText(id);
		status.setTextColor(getResources().getColor(textColorId));
	}

	private void setText(TextView status, int id) {
		status.setText(id);
		status.setTextColor(getResources().getColor(R.color.vippie_dark_gray));
	}

	private void setText(TextView status, String text) {
		status.setText(text);
		status.setTextColor(getResources().getColor(R.color.vippie_dark_gray));
	}

	public void onConferenceStatusChanged(ISipCall call) {
	}
}
