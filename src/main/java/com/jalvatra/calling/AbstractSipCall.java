/*
 * Holds the state of one call and forwards the call screen's commands (make, answer, hang up,
 * hold, transfer, video re-invite, INFO) to PJSIPWrapper under the call's stack id. A negative id
 * from make, or a non-zero result from hold, transfer or re-invite, raises SipCallException.
 * State, last error and video flags are set from outside, as SipCallHolder does from stack events.
 * The predicates read the state as plain numbers: 2 and 3 ring, 5 is confirmed and 6 ends. The
 * whole state travels through a Parcel, written and read in one fixed order.
 */
package com.jalvatra.calling;

import android.content.Intent;
import android.os.Parcel;

import com.jalvatra.contacts.Contact;
import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import unique.packagename.VippieApplication;
import unique.packagename.service.SipService;
import unique.packagename.service.SipServiceCallbacks;

/**
 * One SIP call leg, driven through the SIP stack of the SipService. The id is the stack's call id,
 * -1 until the stack has one.
 */
public abstract class AbstractSipCall implements ISipCall {

	private int mId;
	private SipUri mUri;
	private Contact mContact;
	private int mType;
	private int mState;
	private boolean mVideo;
	private long mConfirmTime;
	private int mLastError;
	private boolean mLocalHeld;
	private boolean mMediaActivated;
	private boolean mVideoLocal;
	private boolean mVideoRemote;
	private String mFailure;

	protected AbstractSipCall(int id, SipUri uri, Contact contact, int type, boolean video) {
		mId = id;
		mUri = uri;
		mContact = contact;
		mType = type;
		mVideo = video;
		// Type 0 starts without local video even when video was requested; types 1 and 2 start
		// with it when video was requested.
		mVideoLocal = video && type != 0;
		// An incoming call rings from the start; an outgoing one has no state until the stack sends it.
		mState = type == 1 ? 0 : 2;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so a field added to one must go in the same
	 * place in the other.
	 */
	protected AbstractSipCall(Parcel in) {
		mId = in.readInt();
		mUri = in.readParcelable(SipUri.class.getClassLoader());
		mContact = in.readParcelable(Contact.class.getClassLoader());
		mType = in.readInt();
		mState = in.readInt();
		mVideo = in.readInt() != 0;
		mConfirmTime = in.readLong();
		mLastError = in.readInt();
		mLocalHeld = in.readInt() != 0;
		mMediaActivated = in.readInt() != 0;
		mVideoLocal = in.readInt() != 0;
		mVideoRemote = in.readInt() != 0;
		mFailure = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeParcelable(mUri, flags);
		dest.writeParcelable(mContact, flags);
		dest.writeInt(mType);
		dest.writeInt(mState);
		dest.writeInt(mVideo ? 1 : 0);
		dest.writeLong(mConfirmTime);
		dest.writeInt(mLastError);
		dest.writeInt(mLocalHeld ? 1 : 0);
		dest.writeInt(mMediaActivated ? 1 : 0);
		dest.writeInt(mVideoLocal ? 1 : 0);
		dest.writeInt(mVideoRemote ? 1 : 0);
		dest.writeString(mFailure);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The address of the other party on the account's SIP server.
	 */
	protected String address(SipUri uri) {
		// Only the user part of the URI is kept; for example, user 1001 and server srv give
		// "sip:1001@srv".
		return "sip:" + uri.getUser() + "@" + VippieApplication.getSettings().getSipServer();
	}

	public int make(SipService service) throws SipCallException {
		// PJSIPWrapper returns a negative id when it cannot place the call.
		int id = PJSIPWrapper.makeCall(service.getAccountID(), address(mUri), mVideo, false);
		if (id < 0) {
			// The failure is recorded before the broadcast, which carries mId as it stands: -1 for
			// a call built without an id.
			markAsFailed("make call failed");
			// The stack places no call, so it reports no state: the call ends here as failed.
			service.sendBroadcast(new Intent(SipServiceCallbacks.INTENT_CALLSTATE_CHANGED)
					.setPackage(service.getPackageName()).putExtra(SipServiceCallbacks.EXTRA_CALL_ID, mId)
					.putExtra(SipServiceCallbacks.EXTRA_CALLSTATE, 6).putExtra(SipServiceCallbacks.EXTRA_STATUS, 503));
			throw new SipCallException("Cannot call " + mUri);
		}
		// The id is stored only here, on success; SipCallHolder keys calls by id and moves a call
		// to its new key only through relocateCallId.
		mId = id;
		return id;
	}

	/**
	 * Answers the call; returns its id, which another kind of call may change.
	 */
	public int accept(SipService service, boolean video) {
		PJSIPWrapper.answerCall(mId, 200, video);
		return mId;
	}

	public void end(SipService service) {
		PJSIPWrapper.hangupCall(mId);
	}

	public void setHold(SipService service, boolean hold) throws SipCallException {
		if (PJSIPWrapper.setCallHold(mId, hold) != 0) {
			throw new SipCallException("Cannot change hold of " + mId);
		}
		// Reached only when the stack returned 0, so the flag follows the last successful hold
		// change.
		mLocalHeld = hold;
	}

	public void transfer(SipService service, SipFormattedUri uri) throws SipCallException {
		if (PJSIPWrapper.transferCall(mId, address(uri)) != 0) {
			throw new SipCallException("Cannot transfer " + mId);
		}
	}

	public void reinvite(SipService service) throws SipCallException {
		// Re-invites with the current local video flag, as last set by the constructor or by
		// setVideoLocal.
		if (PJSIPWrapper.setCallVideo(mId, mVideoLocal) != 0) {
			throw new SipCallException("Cannot re-invite " + mId);
		}
	}

	public void sendInfo(SipService service, String body, String contentType) {
		PJSIPWrapper.sendInfo(mId, contentType, body, "INFO", null, null);
	}

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public void setId(int id) {
		mId = id;
	}

	@Override
	public SipUri getUri() {
		return mUri;
	}

	@Override
	public Contact getContact() {
		return mContact;
	}

	@Override
	public int getType() {
		return mType;
	}

	@Override
	public int getState() {
		return mState;
	}

	@Override
	public void setState(int state) {
		// The confirm time is stamped only on entering state 5. For example, 2 then 5 stamps it, a
		// repeated 5 keeps the first stamp, and 5, 6, 5 stamps again.
		if (state == 5 && mState != 5) {
			mConfirmTime = System.currentTimeMillis();
		}
		mState = state;
	}

	void setLastError(int status) {
		mLastError = status;
	}

	void setVideoLocal(boolean enable) {
		mVideoLocal = enable;
	}

	void setVideoRemote(boolean enable) {
		mVideoRemote = enable;
	}

	@Override
	public long getConfirmTime() {
		return mConfirmTime;
	}

	@Override
	public int getLastError() {
		return mLastError;
	}

	@Override
	public boolean isIncomingCall() {
		// Every type other than 1 counts as incoming, type 2 included.
		return mType != 1;
	}

	@Override
	public boolean isOutgoingCall() {
		return mType == 1;
	}

	@Override
	public boolean isRinging() {
		return mState == 2 || mState == 3;
	}

	@Override
	public boolean isConfirmed() {
		return mState == 5;
	}

	@Override
	public boolean isEnded() {
		return mState == 6;
	}

	@Override
	public boolean isFinished() {
		// True once any failure is recorded, even one with an empty description.
		return mFailure != null;
	}

	@Override
	public boolean isTerminated() {
		return mState == 6;
	}

	@Override
	public boolean isVideoRequested() {
		return mVideo;
	}

	@Override
	public boolean isLocalHeld() {
		return mLocalHeld;
	}

	@Override
	public boolean isMediaActivated() {
		return mMediaActivated;
	}

	/**
	 * Sets whether the media flows; true when that changed it.
	 */
	@Override
	public boolean currentCallMediaActivated(boolean activated) {
		boolean changed = mMediaActivated != activated;
		mMediaActivated = activated;
		return changed;
	}

	@Override
	public boolean isVideoLocalEnable() {
		return mVideoLocal;
	}

	@Override
	public boolean isVideoRemoteEnable() {
		return mVideoRemote;
	}

	@Override
	public void fireCallFinished(boolean iceConnected) {
		// Records a failure only when no earlier reason exists and the call is not in state 5, so
		// an earlier description is kept.
		if (!iceConnected && mFailure == null && mState != 5) {
			mFailure = "not connected";
		}
	}

	@Override
	public void markAsFailed(String description) {
		// A null description is stored as "", so isFinished still becomes true.
		mFailure = description == null ? "" : description;
	}

	@Override
	public String getFailureDescription() {
		return mFailure;
	}

	@Override
	public int getMediaCallDirection() {
		return mType;
	}

	@Override
	public String toString() {
		return "SipCall[" + mId + " " + mUri + " type:" + mType + " state:" + mState + "]";
	}
}
