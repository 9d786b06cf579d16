/*
 * A call bar with two panels: calls whose SIP user starts with 88881 go to the main panel, and all
 * other calls go to the second panel. onAttach takes the hosting activity as
 * ICallControllingEvents, and onCreateView binds the views and shared listeners. onCallsMapChanged
 * and onCallStateChanged then refresh timers, accept buttons, click handlers and panel visibility
 * from getCallsMap(). onAttach must run before onCreateView, which reads mCallEvents to get the
 * initial speaker state.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.vippie2.R;

import java.util.Iterator;
import java.util.Map;

public class CallBarFragment extends CallBaseFragment {

  public CallBarFragment()
  {
    viewMainPanel = new CallBarFragment$ViewCallPanel(this);
    viewSecondPanel = new CallBarFragment$ViewSecondCallPanel(this);
  }

  /**
   * With a null call no arguments are set, so onCreateView skips onCallAdded.
   */
  public static CallBarFragment newInstance(ISipCall call)
  {
    CallBarFragment fragment = new CallBarFragment();
    if(call != null)
    {
      Bundle bundle = new Bundle();
      // Stored under the key "call", which onCreateView reads back.
      bundle.putParcelable("call", call);
      fragment.setArguments(bundle);
    }
    return fragment;
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.call_bar_fragment, container, false);
    viewMainPanel.panel = view.findViewById(R.id.call_panel);
    viewMainPanel.mic = (ImageView)view.findViewById(R.id.call_mute_btn);
    viewMainPanel.speaker = (ImageView)view.findViewById(R.id.call_speaker_btn);
    viewMainPanel.speaker.setOnClickListener(new CallBarFragment$InitialSpeakerClickListener(this));
    viewMainPanel.reject = (ImageView)view.findViewById(R.id.call_end_btn);
    viewMainPanel.callTime = (Chronometer)view.findViewById(R.id.call_time);
    viewMainPanel.callTime.setText("");
    viewSecondPanel.panel = view.findViewById(R.id.call_second_container);
    viewSecondPanel.controlPanel = view.findViewById(R.id.control_panel);
    viewSecondPanel.displayName = (TextView)view.findViewById(R.id.call_second_uri);
    viewSecondPanel.acceptAudioBtn = (ImageView)view.findViewById(R.id.call_second_audio_btn);
    viewSecondPanel.acceptVideoBtn = (ImageView)view.findViewById(R.id.call_second_video_btn);
    viewSecondPanel.avatar = (ImageView)view.findViewById(R.id.call_second_avatar);
    viewSecondPanel.mic = (ImageView)view.findViewById(R.id.mute_btn);
    viewSecondPanel.speaker = (ImageView)view.findViewById(R.id.speaker_btn);
    viewSecondPanel.rejectBtn = (ImageView)view.findViewById(R.id.call_second_end_btn);
    viewSecondPanel.callTime = (Chronometer)view.findViewById(R.id.call_second_time);
    mergeCalls = (ImageView)view.findViewById(R.id.merge_btn);
    // Merge stays disabled until updateSecondCallState sees a second call that is not an incoming
    // call still ringing.
    mergeCalls.setEnabled(false);
    mergeCalls.setOnClickListener(new CallBarFragment$MergeClickListener(this));
    // One listener instance serves both speaker buttons, and the mic buttons below share one too,
    // so both panels act on the same state.
    CallBarFragment$SpeakerClickListener speakerClickListener = new CallBarFragment$SpeakerClickListener(this);
    viewMainPanel.speaker.setOnClickListener(speakerClickListener);
    viewSecondPanel.speaker.setOnClickListener(speakerClickListener);
    // The initial selection copies the current speaker state, which needs the mCallEvents set in
    // onAttach.
    if(mCallEvents.isSpeakerOn())
    {
      viewMainPanel.speaker.setSelected(true);
      viewSecondPanel.speaker.setSelected(true);
    } else
    {
      viewMainPanel.speaker.setSelected(false);
      viewSecondPanel.speaker.setSelected(false);
    }
    CallBarFragment$MicClickListener micClickListener = new CallBarFragment$MicClickListener(this);
    viewMainPanel.mic.setOnClickListener(micClickListener);
    viewSecondPanel.mic.setOnClickListener(micClickListener);
    // A call passed to newInstance is added only at this point, after every view field has been
    // bound.
    if(getArguments() != null)
    {
      ISipCall call = (ISipCall)getArguments().getParcelable("call");
      if(call != null)
        onCallAdded(call);
    }
    return view;
  }

  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // The host activity must implement ICallControllingEvents, or this cast fails.
    mCallEvents = (ICallControllingEvents)activity;
  }

  public void onSpeakerChanged(boolean speakerOn)
  {
    viewMainPanel.speaker.setSelected(speakerOn);
    viewSecondPanel.speaker.setSelected(speakerOn);
  }

  public void onVideoSessionChanged(boolean localVideo, boolean remoteVideo)
  {
  }

  public void onConferenceStatusChanged(ISipCall call)
  {
  }

  /**
   * Rebuilds both panels from the calls map. With one 88881 call and one other call, both panels
   * show and the main panel's speaker and mic are hidden. With only a main call, the main panel
   * shows with speaker and mic, the second panel is gone and merge is disabled. With only other
   * calls, or an empty map, the main panel is gone and the second panel shows.
   */
  protected void onCallsMapChanged()
  {
    Iterator iterator = getCallsMap().values().iterator();
    boolean hasMainCall = false;
    boolean hasSecondCall = false;
    do
    {
      if(!iterator.hasNext())
        break;
      ISipCall call = (ISipCall)iterator.next();
      // Calls to users with the "88881" prefix are shown in the main panel
      if(call.getUri().getUser().startsWith("88881"))
      {
        updateCallStatus(call, viewMainPanel.callTime);
        // A new hang-up listener is created on each pass so that it captures the current main call
        // object.
        viewMainPanel.reject.setOnClickListener(new CallBarFragment$MainHangUpClickListener(this, call));
        updateOnClickPanel(call.getId(), viewMainPanel.panel);
        hasMainCall = true;
        continue;
      }
      // If several calls lack the prefix, each pass rebinds the second panel, so the last call
      // iterated is the one shown.
      initSecondCallViews(call);
      updateSecondCallState(call);
      updateCallStatus(call, viewSecondPanel.callTime);
      updateOnClickPanel(call.getId(), viewSecondPanel.panel);
      hasSecondCall = true;
    } while(true);
    // In the two-call case merge is left untouched, so it keeps whatever updateSecondCallState
    // last set.
    if(hasMainCall && hasSecondCall)
    {
      viewMainPanel.panel.setVisibility(0);
      viewMainPanel.speaker.setVisibility(8);
      viewMainPanel.mic.setVisibility(8);
      viewSecondPanel.panel.setVisibility(0);
      viewSecondPanel.controlPanel.setVisibility(0);
    } else
    if(hasMainCall)
    {
      viewMainPanel.panel.setVisibility(0);
      viewMainPanel.speaker.setVisibility(0);
      viewMainPanel.mic.setVisibility(0);
      viewSecondPanel.panel.setVisibility(8);
      viewSecondPanel.controlPanel.setVisibility(8);
      mergeCalls.setEnabled(false);
    } else
    {
      viewMainPanel.panel.setVisibility(8);
      viewSecondPanel.panel.setVisibility(0);
      viewSecondPanel.controlPanel.setVisibility(0);
      mergeCalls.setEnabled(false);
    }
  }

  /**
   * Stores the new state on the matching call in the map and refreshes only that call's panel; an
   * unknown id is ignored.
   */
  public void onCallStateChanged(int callId, int state)
  {
    Map callsMap = getCallsMap();
    ISipCall call = (ISipCall)callsMap.get(Integer.valueOf(callId));
    if(call != null)
    {
      // The call object comes from the map, so later passes of onCallsMapChanged see this state.
      call.setState(state);
      if(call.getUri().getUser().startsWith("88881"))
      {
        updateCallStatus(call, viewMainPanel.callTime);
        return;
      }
      updateSecondCallState(call);
      updateCallStatus(call, viewSecondPanel.callTime);
      return;
    } else
    {
      return;
    }
  }

  /**
   * Binds the second panel's name, avatar and three buttons to this call.
   */
  private void initSecondCallViews(ISipCall call)
  {
    updateDisplayName(call, viewSecondPanel.displayName, false);
    updateAvatar(call, viewSecondPanel.avatar);
    viewSecondPanel.acceptAudioBtn.setOnClickListener(new CallBarFragment$SecondAcceptAudioClickListener(this, call));
    viewSecondPanel.acceptVideoBtn.setOnClickListener(new CallBarFragment$SecondAcceptVideoClickListener(this, call));
    viewSecondPanel.rejectBtn.setOnClickListener(new CallBarFragment$SecondRejectClickListener(this, call));
  }

  /**
   * Shows the accept buttons only for an incoming call that is still ringing, and shows video
   * accept only when video was also requested. Any other call, such as an outgoing call or an
   * answered incoming call, hides both buttons and enables merge.
   */
  private void updateSecondCallState(ISipCall call)
  {
    if(call.isIncomingCall())
    {
      if(call.isRinging())
      {
        viewSecondPanel.acceptAudioBtn.setVisibility(0);
        if(call.isVideoRequested())
        {
          viewSecondPanel.acceptVideoBtn.setVisibility(0);
          return;
        }
        viewSecondPanel.acceptVideoBtn.setVisibility(8);
        return;
      }
    }
    viewSecondPanel.acceptAudioBtn.setVisibility(8);
    viewSecondPanel.acceptVideoBtn.setVisibility(8);
    mergeCalls.setEnabled(true);
  }

  /**
   * The active call's panel gets no click handler; the panel of any other call switches calls when
   * tapped.
   */
  private void updateOnClickPanel(int callId, View view)
  {
    if(callId == getActiveCallId())
    {
      view.setOnClickListener(null);
      return;
    } else
    {
      view.setOnClickListener(new CallBarFragment$SwitchCallClickListener(this));
      return;
    }
  }

  private static final String TAG = "CallBarFragment";
  /**
   * Set in onAttach; every listener reaches the activity through this field.
   */
  ICallControllingEvents mCallEvents;
  private ImageView mergeCalls;
  CallBarFragment$ViewCallPanel viewMainPanel;
  CallBarFragment$ViewSecondCallPanel viewSecondPanel;
}
