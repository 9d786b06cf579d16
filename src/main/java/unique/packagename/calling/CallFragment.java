/*
 * Shows a call through a hosting activity that must implement ICallControllingEvents, cast in
 * onAttach. onCreateView finds the views and sends every button to onClick, which turns clicks
 * into commands on the activity. The screen is redrawn by onCallsMapChanged from the calls map of
 * CallBaseFragment, using the active call and one other call from the map as the second call.
 * Toggle buttons show state by reading it back from the activity after each command.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.vippie2.R;

/**
 * The screen of a 1:1 call: who is called, the call's state or its time, answer buttons while an
 * incoming call rings, the in-call controls once it is connected, and hang up.
 */
public class CallFragment extends CallBaseFragment implements View.OnClickListener {

	private ICallControllingEvents mCallEvents;
	private TextView mDisplayName;
	private ImageView mAvatar;
	private Chronometer mStatus;
	private View mIncomingPanel;
	private View mControlsPanel;
	private View mMute;
	private View mSpeaker;
	private View mHold;
	private View mVideo;
	private View mSecondPanel;
	private TextView mSecondName;
	private Chronometer mSecondStatus;
	private View mSecondAccept;
	private View mMerge;

	/**
	 * The call is optional; without one no arguments are set and nothing is shown until a call is
	 * added.
	 */
	public static CallFragment newInstance(ISipCall call) {
		CallFragment fragment = new CallFragment();
		if (call != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("call", call);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the activity does not implement the interface.
		mCallEvents = (ICallControllingEvents) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.call_fragment, container, false);
		mDisplayName = (TextView) view.findViewById(R.id.call_display_name);
		mAvatar = (ImageView) view.findViewById(R.id.call_avatar);
		mStatus = (Chronometer) view.findViewById(R.id.call_status);
		mIncomingPanel = view.findViewById(R.id.call_incoming_panel);
		mControlsPanel = view.findViewById(R.id.call_controls_panel);
		mMute = view.findViewById(R.id.call_mute_btn);
		mSpeaker = view.findViewById(R.id.call_speaker_btn);
		mHold = view.findViewById(R.id.call_hold_btn);
		mVideo = view.findViewById(R.id.call_video_btn);
		mSecondPanel = view.findViewById(R.id.call_second_container);
		mSecondName = (TextView) view.findViewById(R.id.call_second_uri);
		mSecondStatus = (Chronometer) view.findViewById(R.id.call_second_time);
		mSecondAccept = view.findViewById(R.id.call_second_audio_btn);
		mMerge = view.findViewById(R.id.merge_btn);
		// All these views send their clicks to onClick; each id has to be in call_fragment, since
		// a missing one makes findViewById return null here.
		int[] buttons = { R.id.call_accept_btn, R.id.call_accept_video_btn, R.id.call_mute_btn, R.id.call_speaker_btn,
				R.id.call_hold_btn, R.id.call_video_btn, R.id.call_camera_btn, R.id.call_chat_btn,
				R.id.call_transfer_btn, R.id.call_add_btn, R.id.call_hangup_btn, R.id.call_second_container,
				R.id.call_second_audio_btn, R.id.call_second_end_btn, R.id.merge_btn };
		for (int id : buttons) {
			view.findViewById(id).setOnClickListener(this);
		}
		((EditText) view.findViewById(R.id.call_dtmf_input)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each key typed goes out as its tone.
				if (count > 0) {
					// count is the number of characters inserted at start: pasting "12" sends "12"
					// in one call, and a deletion has count 0 and sends nothing.
					mCallEvents.sendDTMF(s.subSequence(start, start + count).toString());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Toggle states come from the activity, since the fragment may be created when a call is
		// already going.
		mSpeaker.setSelected(mCallEvents.isSpeakerOn());
		mMute.setSelected(mCallEvents.isMicrophoneMute());
		// Shows the call passed to newInstance once the views exist.
		if (getArguments() != null) {
			ISipCall call = (ISipCall) getArguments().getParcelable("call");
			if (call != null) {
				onCallAdded(call);
			}
		}
		return view;
	}

	@Override
	public void onClick(View view) {
		ISipCall call = getActiveCall();
		int id = view.getId();
		if (id == R.id.call_hangup_btn) {
			if (call != null) {
				endCall(call);
			}
		} else if (id == R.id.call_accept_btn || id == R.id.call_accept_video_btn) {
			if (call != null) {
				acceptCall(call, id == R.id.call_accept_video_btn);
			}
		} else if (id == R.id.call_mute_btn) {
			// Flips mute, then reads the real state back for the button.
			mCallEvents.setMicrophoneMute(!mCallEvents.isMicrophoneMute());
			mMute.setSelected(mCallEvents.isMicrophoneMute());
		} else if (id == R.id.call_speaker_btn) {
			mCallEvents.changeSpeaker();
			mSpeaker.setSelected(mCallEvents.isSpeakerOn());
		} else if (id == R.id.call_hold_btn) {
			// The button shows whatever hold state onCallInitHold returns.
			mHold.setSelected(mCallEvents.onCallInitHold());
		} else if (id == R.id.call_video_btn) {
			// The button flips first and its new state is what goes to the activity.
			mVideo.setSelected(!mVideo.isSelected());
			mCallEvents.initEnableVideo(mVideo.isSelected());
		} else if (id == R.id.call_camera_btn) {
			mCallEvents.onCameraSwitch();
		} else if (id == R.id.call_chat_btn) {
			if (call != null) {
				mCallEvents.onChatEnter(call.getUri(), call.getContact());
			}
		} else if (id == R.id.call_transfer_btn) {
			if (call != null) {
				mCallEvents.initTransferring(call.getId());
			}
		} else if (id == R.id.call_add_btn) {
			mCallEvents.addCall();
		} else if (id == R.id.call_second_container) {
			// The other call's panel switches to it once it is up.
			if (getSecondCall().isConfirmed()) {
				mCallEvents.switchCall();
			}
		} else if (id == R.id.call_second_audio_btn) {
			// The second call is always accepted as audio only.
			acceptCall(getSecondCall(), false);
		} else if (id == R.id.call_second_end_btn) {
			mCallEvents.onCallHangUpAndChangeActive(getSecondCall().getId());
		} else if (id == R.id.merge_btn) {
			mCallEvents.mergeCalls();
		}
	}

	/**
	 * The call besides the active one: a second call ringing, or the call on hold.
	 */
	private ISipCall getSecondCall() {
		// Returns the first call in the map whose id differs from the active one; with more than
		// two calls, which one depends on the map's iteration order.
		for (ISipCall call : getCallsMap().values()) {
			if (call.getId() != getActiveCallId()) {
				return call;
			}
		}
		return null;
	}

	public void acceptCall(ISipCall call, boolean video) {
		mCallEvents.onCallAccept(call.getId(), video);
	}

	public void endCall(ISipCall call) {
		mCallEvents.onCallHangUp(call.getId());
	}

	@Override
	void onCallsMapChanged() {
		// Returns before the views exist, since the calls map can change before onCreateView.
		ISipCall call = getActiveCall();
		if (call == null || mDisplayName == null) {
			return;
		}
		updateDisplayName(call, mDisplayName, true);
		updateAvatar(call, mAvatar);
		updateCallStatus(call, mStatus);
		// Answer buttons only while an incoming call rings; in-call controls only once it is
		// confirmed.
		mIncomingPanel.setVisibility(call.isIncomingCall() && call.isRinging() ? View.VISIBLE : View.GONE);
		mControlsPanel.setVisibility(call.isConfirmed() ? View.VISIBLE : View.GONE);
		mVideo.setSelected(call.isVideoLocalEnable());
		ISipCall second = getSecondCall();
		mSecondPanel.setVisibility(second != null ? View.VISIBLE : View.GONE);
		if (second != null) {
			updateDisplayName(second, mSecondName, false);
			updateCallStatus(second, mSecondStatus);
			mSecondAccept.setVisibility(second.isIncomingCall() && second.isRinging() ? View.VISIBLE : View.GONE);
			// Merge joins two calls that are both up.
			mMerge.setVisibility(call.isConfirmed() && second.isConfirmed() ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A call that got its stack id after it was shown is still known, under that id.
	 */
	@Override
	public void onCallStateChanged(int callId, int state) {
		// The new state is stored on the call and the whole screen redrawn; an unknown id is
		// ignored.
		ISipCall call = getCall(callId);
		if (call != null) {
			call.setState(state);
			onCallsMapChanged();
		}
	}

	@Override
	public void onSpeakerChanged(boolean speakerOn) {
		// The event can arrive before the views exist.
		if (mSpeaker != null) {
			mSpeaker.setSelected(speakerOn);
		}
	}

	@Override
	public void onVideoSessionChanged(boolean localVideo, boolean remoteVideo) {
		if (mVideo != null) {
			mVideo.setSelected(localVideo);
		}
	}
}
