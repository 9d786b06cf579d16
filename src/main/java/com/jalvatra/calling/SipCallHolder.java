package com.jalvatra.calling;

import android.content.Context;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.LinkedHashMap;
import java.util.Map;

import unique.packagename.calling.PeerConnectionClient;
import unique.packagename.service.SipService;

/**
 * The live calls by their stack call id (-1 until the stack gives one). Turns the stack's call
 * states and media changes into the SignalingEvents of the call screen.
 */
public class SipCallHolder {

	public enum MediaType {
		VIDEO_LOCAL, VIDEO_REMOTE
	}

	private final AppRTCClient.SignalingEvents mEvents;
	private final Map<Integer, ISipCall> mCalls = new LinkedHashMap<Integer, ISipCall>();

	public SipCallHolder(AppRTCClient.SignalingEvents events) {
		mEvents = events;
	}

	public synchronized void add(ISipCall call) {
		mCalls.put(call.getId(), call);
		PeerConnectionClient.getInstance().onNewCallPeerConnectionCreated(call.getMediaCallDirection(), call);
		mEvents.onCallAdded(call);
	}

	public synchronized ISipCall get(int callId) {
		return mCalls.get(callId);
	}

	public synchronized ISipCall get(SipUri uri) {
		for (ISipCall call : mCalls.values()) {
			if (uri != null && call.getUri().getUser().equals(uri.getUser())) {
				return call;
			}
		}
		return null;
	}

	public synchronized boolean contains(int callId) {
		return mCalls.containsKey(callId);
	}

	public synchronized Map<Integer, ISipCall> getCallMap() {
		return new LinkedHashMap<Integer, ISipCall>(mCalls);
	}

	/**
	 * A call that got its first stack id is only re-keyed; a call moved to another id is reported.
	 */
	public synchronized void relocateCallId(int oldCallId, int callId) {
		ISipCall call = mCalls.remove(oldCallId);
		if (call == null) {
			return;
		}
		call.setId(callId);
		mCalls.put(callId, call);
		Map<Integer, ISipCall> pcCalls = PeerConnectionClient.getInstance().getCalls();
		if (pcCalls.remove(oldCallId) != null) {
			pcCalls.put(callId, call);
		}
		if (oldCallId != -1) {
			mEvents.onCallRelocated(oldCallId, callId);
		}
	}

	public synchronized void updateMediaState(SipUri uri, MediaType type, boolean enable) {
		ISipCall call = get(uri);
		if (call instanceof AbstractSipCall) {
			if (type == MediaType.VIDEO_LOCAL) {
				((AbstractSipCall) call).setVideoLocal(enable);
			} else {
				((AbstractSipCall) call).setVideoRemote(enable);
			}
			mEvents.onCallMediaStateChanged(call);
		}
	}

	/**
	 * A disconnected call (6) leaves the holder after its state is reported.
	 */
	public synchronized void updateState(int callId, int state, int status, SipService service) {
		ISipCall call = mCalls.get(callId);
		if (call == null) {
			return;
		}
		if (status >= 300 && call instanceof AbstractSipCall) {
			((AbstractSipCall) call).setLastError(status);
		}
		call.setState(state);
		mEvents.onCallStateChanged(call, callId, state, call.isVideoRequested());
		if (state == 6) {
			mCalls.remove(callId);
			mEvents.onCallRemoved(call);
		}
	}

	public synchronized void endCalls(Context context) {
		for (ISipCall call : mCalls.values()) {
			call.setState(6);
		}
		mCalls.clear();
	}
}
