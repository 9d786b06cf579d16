/*
 * Bridges a WebRTC peer connection and the SIP calls run through a service executor. Calls sit in
 * a SipCallHolder keyed by call id, and most operations post a ServiceRunnable that looks the call
 * up again on the executor and casts it to AbstractSipCall to act on it. Local SDP comes in
 * through sendLocalDescription, is filtered, stored in localSdp and signalled on lock, while
 * getLocalSdp and acceptPushCall wait on that lock for at most 3 seconds. Remote SDP is passed on
 * only when its origin version is above the last one seen for that origin. The constructor
 * registers two broadcast receivers that feed call state and SIP INFO bodies into the holder, and
 * closeCalls unregisters them, so the two must pair up.
 */
package com.jalvatra.calling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCall.SipCallException;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.CallState;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.SessionDescriptionParser.FilterBuilder;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.IOnCallChanged;
import unique.packagename.calling.PeerConnectionClient;
import unique.packagename.calling.PeerConnectionEvents;
import unique.packagename.calling.PeerConnectionParameters;
import unique.packagename.codec.Codec;
import unique.packagename.codec.CodecStorage;
import unique.packagename.service.IServiceExecutor;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.ServiceRunnable;
import unique.packagename.service.SipService;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.util.VersionManager;

public class SipRTCClient implements AppRTCClient {
    /**
     * Each runnable posted here is handed a SipService when it runs, which is why call actions are
     * deferred instead of run on the caller's thread.
     */
    final IServiceExecutor executor;

    /**
     * Set by createCallInternal and cleared by closeCalls; getClient only reads it.
     */
    private static SipRTCClient sClient;
    /**
     * A video state INFO body built with these keys reads, for example,
     * {"Content-Type":"video/stream","isMediaStreamTrackEnable":true}.
     */
    private static final String CONTENT_TYPE_VIDEO = "video/stream";
    private final static String JSON_CONTENT_TYPE = "Content-Type";
    private final static String JSON_VIDEO_ENABLE = "isMediaStreamTrackEnable";
    private final static String JSON_ACTION = "action";

    Context mContext;
    AppRTCClient.SignalingEvents events;
    static final String TAG = "SipRTCClient";
    private static final String CALL_SCREEN = "calling.mainFragment";
    /**
     * Monitor that hands local SDP from setLocalSdpAndNotify or setLocalSdpFailed to a waiter in
     * getLocalSdp or acceptPushCall. notify wakes only one waiter, and a notify that comes before
     * anyone waits is not remembered, so a late waiter sits out the full 3 s timeout.
     */
    private final Object lock = new Object();
    private SessionDescriptionParser localSdp;
    /**
     * Origin id to the highest origin version already handed out; a missing entry counts as -1, so
     * a first SDP with version 0 still counts as new.
     */
    private Map<String, Long> localSdpVersionMap = new HashMap<String, Long>();
    /**
     * The same bookkeeping for remote SDP, filled by setRemoteSdp and by the pending offer read
     * for audio calls.
     */
    Map<String, Long> remoteSdpVersionMap = new HashMap<String, Long>();
    SipCallHolder mCallHolder;

    /**
     * Both receivers registered here are unregistered in closeCalls, which throws if it runs a
     * second time without a new registration.
     */
    public SipRTCClient(Context context, AppRTCClient.SignalingEvents events) {
        mContext = context;
        this.events = events;
        executor = ServiceExecutorProvider.getServiceExecutor();
        mContext.registerReceiver(mCallstateReceiver, new IntentFilter("com.jalvatra.vippie2.CALLSTATE_CHANGED"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the SIP INFO receiver is registered as not exported; the call state
            // receiver uses the same call on every version.
            mContext.registerReceiver(mMediaStateReceiver, new IntentFilter("com.jalvatra.vippie2.SIP_INFO_MSG"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mMediaStateReceiver, new IntentFilter("com.jalvatra.vippie2.SIP_INFO_MSG"));
        }
        mCallHolder = new SipCallHolder(events);

    }

    @Override
    public void createCall(final ISipCall call) {
        // The call goes into the holder before the runnable is posted, so id lookups already find
        // it while createCallInternal is still queued.
        mCallHolder.add(call);
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                createCallInternal(call);
            }
        });
    }

    /**
     * Collects the ICE servers and reports the call parameters; for audio calls
     * the pending remote offer is fetched from native code first.
     */
    protected void createCallInternal(final ISipCall call) {
        sClient = this;
        // Any non-zero type is treated as video; type 0 takes the audio path below and, in
        // isCallAllowed, the native check.
        final boolean video = (call.getType() != 0) ? true
                : false;
        final LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<PeerConnection.IceServer>();
        AndroidSettings settings = VippieApplication.getSettings();
        // Forced TURN leaves STUN out entirely. Otherwise TURN servers come first, then STUN, so
        // with TURN disabled and no TURN server set the list holds only STUN entries.
        if (settings.isTurnForced()) {
            getTurnServers(iceServers, settings);

        } else {
            getTurnServers(iceServers, settings);
            getStunServers(iceServers, settings);
        }

        // Video calls report at once with no remote description. Audio calls first ask native code
        // for a pending offer on the executor.
        if(video){
            events.onConnectedToRoom(new SignalingParameters(iceServers, true, call.getType(), call.getId(),call.isVideoRequested(), null));
        } else {
            executor.execute(new ServiceRunnable() {
                @Override
                public void run(SipService service) {
                    String pendingSdp = onIncomingUiConnected(call.getId());
                    SessionDescriptionParser sdpParser = null;
                    if(pendingSdp!=null){
                        // The pending offer is typed OFFER, and its version is recorded so a later
                        // setRemoteSdp with the same origin version is skipped.
                        sdpParser = SessionDescriptionParser.parseSdp(pendingSdp);
                        sdpParser.setType(SessionDescription.Type.OFFER);
                        remoteSdpVersionMap.put(sdpParser.getOriginId(), sdpParser.getOriginVersion());
                    }

                    events.onConnectedToRoom(new SignalingParameters(iceServers, false, call.getType(), call.getId(),call.isVideoRequested(), sdpParser));
                }
            });

        }
    }

    private void getStunServers(
            LinkedList<PeerConnection.IceServer> iceServers,
            AndroidSettings settings) {
        // The STUN entry built from the SIP server host always comes first, followed by the stun:
        // entries of the shared list in their order.
        iceServers.add(new PeerConnection.IceServer(String.format("stun:%s?transport=udp",settings.getSipServer())));

        if (!VersionManager.ICE_SERVER_LIST.isEmpty()) {
            for ( PeerConnection.IceServer server: VersionManager.ICE_SERVER_LIST) {
                if(server.uri.startsWith("stun:")){
                    iceServers.add(server);
                }

            }
        }
    }

    private void getTurnServers(
            LinkedList<PeerConnection.IceServer> iceServers,
            AndroidSettings settings) {
       // The configured TURN server is always added over TCP with its credentials; the shared
       // list's turn: entries are added only when TURN is enabled.
       if(!TextUtils.isEmpty(settings.getTurnServer())){
            String username = settings.getTurnUsername();
            String password = settings.getTurnPassword();
            iceServers.add(new PeerConnection.IceServer(String.format("turn:%s?transport=tcp", settings.getTurnServer()), username, password));
        }
        if (!VersionManager.ICE_SERVER_LIST.isEmpty()) {
            if(settings.isTurnEnabled()){
                for ( PeerConnection.IceServer server: VersionManager.ICE_SERVER_LIST) {
                    if(server.uri.startsWith("turn:")){
                        iceServers.add(server);
                    }
                }
            }
        }
    }

    /**
     * Unregisters the receivers and ends every call that is still active.
     */
    @Override
    public void closeCalls() {
        // Both receivers are removed on the calling thread at once, before the posted runnable
        // ends any call.
        mContext.unregisterReceiver(mCallstateReceiver);
        mContext.unregisterReceiver(mMediaStateReceiver);

        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                // Only calls not yet ended get end(service); endCalls then runs for the whole
                // holder.
                for (final ISipCall call : mCallHolder.getCallMap().values()) {
                    if(!call.isEnded()){
                        ((AbstractSipCall) call).end(service);
                    }
                }
                mCallHolder.endCalls(mContext);
            }
        });

        // Cleared at once, possibly before the runnable above has run.
        sClient=null;
    }

    private static SipRTCClient getClient() {
        return sClient;
    }

    /**
     * Returns the local SDP, waiting for a newer one when the current one was already handed out.
     * Example: recorded version 5, localSdp at 6, so the map becomes 6 and it returns at once. On
     * the next call, with localSdp still at 6, it waits up to 3 s, then records and returns
     * whatever localSdp then holds, which may be the same SDP.
     */
    private SessionDescriptionParser getLocalSdp() {
        SessionDescriptionParser localSdpCopy = null;

        if (localSdp == null) {
            return localSdpCopy;
        }
        Long version = localSdpVersionMap.get(localSdp.getOriginId());
        if (version == null) {
            version = new Long(-1);
        }

        if (localSdp.getOriginVersion() > version.longValue()) {
            localSdpVersionMap.put(localSdp.getOriginId(),
                    Long.valueOf(localSdp.getOriginVersion()));
            return localSdp;
        }

        synchronized (lock) {
            try {
                lock.wait(3000);
            } catch (InterruptedException e) {
                Log.e(TAG, "", e);
            }
            localSdpVersionMap.put(localSdp.getOriginId(),
                    Long.valueOf(localSdp.getOriginVersion()));
        }
        return localSdp;
    }

    /**
     * Returns false only when the call is unknown. A remote SDP whose origin version is not above
     * the recorded one returns true without any event. Example: origin last seen at 3, an SDP at 3
     * returns true; one at 4 records 4 and returns what onRemoteDescription returns.
     */
    private boolean setRemoteSdp(final int callId,final String sdp, final int sdpType) {
        // stays true when the sdp version did not change
        boolean result = true;
        if(!mCallHolder.contains(callId)){
            Log.w(TAG,"setRemoteSdp call do not exist. Skip sdp for callId:"+callId);
            return false;
        }

            SessionDescriptionParser remoteSdp = SessionDescriptionParser.parseSdp(sdp);
            Long version = remoteSdpVersionMap.get(remoteSdp.getOriginId());
            if (version == null) {
                version = new Long(-1);
            }

            // SDP with higher version number means new SDP modification

            if (remoteSdp.getOriginVersion() > version.longValue()) {
                remoteSdpVersionMap.put(remoteSdp.getOriginId(),
                        remoteSdp.getOriginVersion());
                SessionDescription.Type _sdpType = SessionDescription.Type.OFFER;
                // sdpType 2 maps to ANSWER and 1 to PRANSWER; every other value stays OFFER.
                switch (sdpType) {
                    case 2:
                        _sdpType = SessionDescription.Type.ANSWER;
                        break;
                    case 1:
                        _sdpType = SessionDescription.Type.PRANSWER;
                        break;
                    default:
                        break;
                }
                remoteSdp.setType(_sdpType);
                remoteSdp.setCallId(callId);

                result = events.onRemoteDescription(callId, remoteSdp);
            }


        return result;
    }

    @Override
    public boolean isCallAllowed(int callId, int callType){
        // Only type 0 calls ask native code; every other type is allowed without a check.
        if(callType == 0){
            return isCallAllowed(callId);
        }
        return true;
    }

    /**
     * Notifies native code that the local answer is ready.
     */
    @Override
    public void answerCallReady(final int callId) {

        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                // Native code is told only while the holder still has the call.
                if(mCallHolder.get(callId)!=null){
                    onLocalAnswerReady(callId);

                }
            }
        });

    }

    @Override
    public void acceptCall(final int callId,final boolean video) {

        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if (call != null) {
                    final int oldCallId = call.getId();
                    // accept may hand back a different id, and the holder is then re-keyed from
                    // the requested id to the new one.
                    final int newCallId = ((AbstractSipCall) call).accept(service, video);
                    if (oldCallId != newCallId) {
                        mCallHolder.relocateCallId(callId, newCallId);
                    }
                }
            }
        });
    }

    @Override
    public void acceptPushCall(int callId,boolean video){
        // Blocks the calling thread for up to 3 s when no local SDP has arrived yet. If none
        // arrives, the call is not accepted and nothing else happens.
        if(localSdp==null){
            synchronized (lock) {
                try {
                    lock.wait(3000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "", e);
                }
            }

        }

        if(localSdp != null){
            if(localSdp.getVideoSdp()!=null && !video){
                // Answering without video sets the stored SDP's video port to 0, which declines
                // the video line in the shared localSdp itself.
                localSdp.getVideoSdp().setPort(0);
            }
            acceptCall(callId, video);
        }

    }
    @Override
    public boolean isOnHold(int callId){
        ISipCall call = mCallHolder.get(callId);
        if (call != null) {
            return call.isLocalHeld();
        }
        return false;
    }

    @Override
    public int getCallState(int callId) {

        ISipCall call = mCallHolder.get(callId);
        if (call == null) {
            // a call that is no longer held reads as disconnected, the state ended calls get
            return 6;
        }
        // Calls that are still held report their own state code.
        return call.getState();

    }

    @Override
    public void onLocalSdpReady(int callId,final CallState state,final SessionDescription localSdpDescription) {
        // Offers are filtered before being stored; other types are only parsed.
        SessionDescriptionParser modifiedSdp = filterAndModifySdp(callId,localSdpDescription.type,localSdpDescription.description);
        setLocalSdpAndNotify(modifiedSdp);
    }

    private void setLocalSdpAndNotify(SessionDescriptionParser modifiedSdp) {
        // The field is set before notify so a woken waiter reads the new SDP; the assignment
        // itself sits outside the synchronized block.
        localSdp = modifiedSdp;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void setLocalSdpFailed(){
        // Wakes a waiter without a new SDP. getLocalSdp then returns the previous localSdp, and
        // acceptPushCall accepts nothing if there is still none.
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void makeCall(final int callId) {

        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if (call != null) {
                    try {
                        // make returns the id used from then on, and the holder is re-keyed even
                        // when it matches the old one.
                        int id = ((AbstractSipCall) call).make(service);
                        mCallHolder.relocateCallId(callId, id);
                    } catch (SipCallException e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        });
    }

    @Override
    public void holdCall(final int callId) {

        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {

                ISipCall call = mCallHolder.get(callId);
                if (call != null) {
                    try {
                        ((AbstractSipCall) call).setHold(service, !call.isLocalHeld());
                    } catch (SipCallException e) {
                        Log.w(TAG, "", e);
                    }
                }
            }
        });
    }

    @Override
    public List<SipUri> getCallsUri() {
        List<SipUri> uris = new ArrayList<SipUri>();
        // URIs come out in the iteration order of the holder's map.
        Set<Entry<Integer, ISipCall>> entries = mCallHolder.getCallMap().entrySet();
        for (Entry<Integer, ISipCall> entry : entries) {
            uris.add(entry.getValue().getUri());
        }
        return uris;
    }

    @Override
    public Map<SipUri, Integer> getCallsMapUri() {
        Map<SipUri, Integer> uris = new HashMap<SipUri, Integer>();
        Set<Entry<Integer, ISipCall>> entries = mCallHolder.getCallMap().entrySet();
        for (Entry<Integer, ISipCall> entry : entries) {
            // Two calls with the same URI keep only the id of the one iterated last.
            uris.put(entry.getValue().getUri(), entry.getKey());
        }
        return uris;
    }

    @Override
    public boolean hasRejectIncomingCall(SipUri uri) {
        // Any call already held for this URI counts as a duplicate, whatever its state.
        ISipCall call = mCallHolder.get(uri);
        if(call!=null){
            Log.w(TAG, "Found duplicated call:" + call);
            return true;
        }
        return false;
    }

    @Override
    public void transferCallTo(final int callIdForTransfer , final SipUri transferToSipUri){
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callIdForTransfer);
                if (call != null) {
                    try {
                        ((AbstractSipCall) call).transfer(service, transferToSipUri.buildFormattedUri());
                    } catch (SipCallException e) {
                        Log.e(TAG, "transferCallTo failed",e);
                    }
                }
            }
        });

    }

    @Override
    public void endCall(final int callId) {

        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if(call == null){
                    // An id the holder does not know is rejected through the service rather than
                    // ended as a call.
                    service.rejectCall(callId);
                } else {
                    ((AbstractSipCall) call).end(service);
                }
            }
        });
    }

    @Override
    public void reInvite(final int callId){
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if (call != null) {
                    try {
                        ((AbstractSipCall) call).reinvite(service);
                    } catch (SipCallException e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        });
    }

    @Override
    public void onVideoLocalChange(final int callId,final boolean enable){
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if(call!=null){
                    // The INFO body is for example
                    // {"Content-Type":"video/stream","isMediaStreamTrackEnable":false}, and the
                    // holder's local video flag changes only after sendInfo has been called.
                    JSONObject object = new JSONObject();
                    try {
                        object.put(JSON_CONTENT_TYPE,CONTENT_TYPE_VIDEO);
                        object.put(JSON_VIDEO_ENABLE,enable);
                        ((AbstractSipCall)call).sendInfo(service,object.toString(),CONTENT_TYPE_VIDEO);
                        mCallHolder.updateMediaState(call.getUri(), SipCallHolder.MediaType.VIDEO_LOCAL, enable);
                    } catch (JSONException e) {
                        Log.e(TAG, "", e);
                    }
                }

            }
        });

    }

    @Override
    public void onVideoRemoteChange(final int callId,final boolean enable){
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                ISipCall call = mCallHolder.get(callId);
                if(call!=null){
                    // A remote change seen by the peer connection only updates the holder; no INFO
                    // is sent.
                    mCallHolder.updateMediaState(call.getUri(), SipCallHolder.MediaType.VIDEO_REMOTE, enable);
                }

            }
        });

    }

    private BroadcastReceiver mCallstateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras are read on the receiver's thread; an int extra that is absent reads as 0.
            final int id = intent.getExtras().getInt("EXTRA_CALL_ID");
            final int state = intent.getExtras().getInt("EXTRA_CALLSTATE");
            final int status = intent.getExtras().getInt("EXTRA_STATUS");
            final String statusInfo = intent.getExtras().getString("EXTRA_STATUS_INFO");

            executor.execute(new ServiceRunnable() {
                @Override
                public void run(SipService service) {
                    mCallHolder.updateState(id, state, status, service);
                }
            });


        }
    };

    private BroadcastReceiver mMediaStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A body with Content-Type video/stream sets the remote video flag for this URI, other
            // content types are ignored, a body with only an action key goes to the conference
            // listener, and JSON that does not parse is logged.
            final SipUri uri = SipUri.parse(intent.getStringExtra("EXTRA_URI"));
            final String body = intent.getStringExtra("EXTRA_SIP_INFO_BODY");

            executor.execute(new ServiceRunnable() {
                @Override
                public void run(SipService service) {
                    JSONObject json;
                    try {
                        json = new JSONObject(body);
                        if(json.has(JSON_CONTENT_TYPE)){
                            final String mediaType = json.getString(JSON_CONTENT_TYPE);
                            if( CONTENT_TYPE_VIDEO.equals(mediaType)){
                                final boolean isRemoteVideoEnable = json.getBoolean(JSON_VIDEO_ENABLE);
                                mCallHolder.updateMediaState(uri, SipCallHolder.MediaType.VIDEO_REMOTE, isRemoteVideoEnable);
                            }
                        } else if(json.has(JSON_ACTION)){
                            events.onConferenceStatusChanged(json);
                        }

                    } catch (JSONException e) {
                        Log.w(TAG,"Cannot parse json media state changes");
                    }
                }
            });
        }
    };

    /*
     * For offers, strips ICE attributes for external calls and applies the
     * configured codec order.
     */
    private SessionDescriptionParser filterAndModifySdp(int callId, SessionDescription.Type type,
                                                        String sdp) {
        // This local variable shadows the field; the field changes only in setLocalSdpAndNotify.
        SessionDescriptionParser localSdp = null;
        localSdp = SessionDescriptionParser.parseSdp(sdp);
        if (SessionDescription.Type.OFFER.equals(type)) {
            FilterBuilder filterBuilder = localSdp.getFilterBuilder();
            ISipCall call = mCallHolder.get(callId);
            // For external URIs, ICE candidates, ICE credentials and the DTLS fingerprint are
            // filtered out of the offer.
            if (call!=null && call.getUri().isExternal()) {
                filterBuilder.addFilterOutAttr("candidate");
                filterBuilder.addFilterOutAttr("ice-ufrag");
                filterBuilder.addFilterOutAttr("ice-pwd");
                filterBuilder.addFilterOutAttr("fingerprint");
            }

            // Only enabled codecs, lowercased, keep their stored order. Example: OPUS audio
            // enabled, PCMU audio disabled, VP8 video enabled gives audio ["opus"] and video
            // ["vp8"].
            CodecStorage storage = new CodecStorage();
            List<Codec> codecs = storage.getCodecOrderedList(mContext);
            List<String> audioCodecs = new ArrayList<String>();
            List<String> videoCodecs = new ArrayList<String>();
            for (Codec codec : codecs) {
                if (Codec.TYPE.AUDIO.equals(codec.getType())) {
                    if(codec.isEnable()){
                        audioCodecs.add(codec.name().toLowerCase());
                    }

                } else if (Codec.TYPE.VIDEO.equals(codec.getType())) {
                    if(codec.isEnable()){
                        videoCodecs.add(codec.name().toLowerCase());
                    }
                }
            }

            //set codec order
            if (filterBuilder.getAudioFilter() != null) {
                filterBuilder.getAudioFilter().setFilterCodecOrder(audioCodecs);
            }
            if (filterBuilder.getVideoFilter() != null) {
                filterBuilder.getVideoFilter().setFilterCodecOrder(videoCodecs);
            }
            filterBuilder.build();
        }
        return localSdp;
    }

    @Override
    public boolean hasAnyCalls() {
        return !mCallHolder.getCallMap().isEmpty();
    }

    /**
     * Hands the local SDP over, then does what the peer connection made it for.
     */
    @Override
    public void sendLocalDescription(int callId, CallState state, SessionDescription sdp) {
        // The SDP is stored and a waiter woken before the action for the state is posted.
        onLocalSdpReady(callId, state, sdp);
        switch (state) {
            case SENDING_OFFER:
                makeCall(callId);
                break;
            case LOCAL_HOLD:
                holdCall(callId);
                break;
            case SENDING_ANSWER:
                // The native notification is posted before the accept, so it runs first if the
                // executor keeps order.
                answerCallReady(callId);
                // No video line, or a declined one (port 0), answers with audio only.
                acceptCall(callId, sdp.description.contains("m=video") && !sdp.description.contains("m=video 0"));
                break;
            case SENDING_REINVITE:
                reInvite(callId);
                break;
            default:
                break;
        }
    }

    @Override
    public void onIceConnected() {
        // Every call not yet ended is marked media active, not only the one whose connection came
        // up.
        for (ISipCall call : mCallHolder.getCallMap().values()) {
            if (!call.isEnded()) {
                call.currentCallMediaActivated(true);
            }
        }
    }

    /**
     * The caller gave up before the push call was answered: it ends as a missed call.
     */
    @Override
    public CallActivity.IPostAction onPushCallCanceled(Intent intent) {
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                for (ISipCall call : mCallHolder.getCallMap().values()) {
                    // Only unconfirmed type 2 calls are ended; state 6 with status 487 is then
                    // written for each of them.
                    if (call.getType() == 2 && !call.isConfirmed()) {
                        ((AbstractSipCall) call).end(service);
                        mCallHolder.updateState(call.getId(), 6, 487, service);
                    }
                }
            }
        });
        // No post action is returned.
        return null;
    }

    /**
     * The call screen's fragment, when it is shown.
     */
    private IOnCallChanged getCallScreen() {
        // Returns null when the context is not a FragmentActivity, or the tagged fragment is
        // missing, of another type, or not added.
        if (mContext instanceof FragmentActivity) {
            Fragment fragment = ((FragmentActivity) mContext).getSupportFragmentManager().findFragmentByTag(CALL_SCREEN);
            if (fragment instanceof IOnCallChanged && fragment.isAdded()) {
                return (IOnCallChanged) fragment;
            }
        }
        return null;
    }

    @Override
    public void onCallStateChanged(ISipCall call, int state, boolean video) {
        IOnCallChanged screen = getCallScreen();
        if (screen != null && call != null) {
            screen.onCallStateChanged(call.getId(), state);
        }
    }

    @Override
    public void onCallAdded() {
        ISipCall last = null;
        // Takes the last call the holder's map iterates, so which call that is depends on the
        // map's order.
        for (ISipCall call : mCallHolder.getCallMap().values()) {
            last = call;
        }
        if (last != null) {
            onCallAdded(last);
        }
    }

    @Override
    public void onCallAdded(ISipCall call) {
        IOnCallChanged screen = getCallScreen();
        if (screen != null && call != null) {
            screen.onCallAdded(call);
        }
    }

    @Override
    public ISipCall findCallIsOnHold() {
        for (ISipCall call : mCallHolder.getCallMap().values()) {
            if (call.isLocalHeld()) {
                return call;
            }
        }
        return null;
    }

    @Override
    public void setOnHold(final ISipCall call, final boolean hold, boolean withMedia) {
        // Does nothing when the call is already in the requested hold state.
        if (call == null || call.isLocalHeld() == hold) {
            return;
        }
        // With media, the call's connection first offers the held (or resumed) media, as the hold
        // button does; its LOCAL_HOLD description then changes the call's hold (holdCall).
        if (withMedia && call.getId() == PeerConnectionClient.getInstance().getActiveCallId()) {
            PeerConnectionClient.getInstance().initCallHold(hold);
            return;
        }
        // Calls other than the active one, or any call without media, change only their SIP hold.
        executor.execute(new ServiceRunnable() {
            @Override
            public void run(SipService service) {
                try {
                    ((AbstractSipCall) call).setHold(service, hold);
                } catch (SipCallException e) {
                    Log.w(TAG, "", e);
                }
            }
        });
    }

    @Override
    public void onCallUpdated(ISipCall call, int callId) {
        IOnCallChanged screen = getCallScreen();
        if (screen != null && call != null) {
            // The screen gets the call's current id first and the given id second.
            screen.onCallRelocated(call.getId(), callId);
        }
    }

    /**
     * The call's peer connection closes after it; the last one to close ends the call screen.
     */
    @Override
    public void onCallRemoved(ISipCall call) {
        // The call leaves the client's call map before the screen is told and before its
        // connection closes.
        PeerConnectionClient.getInstance().getCalls().remove(call.getId());
        IOnCallChanged screen = getCallScreen();
        if (screen != null) {
            screen.onCallRemoved(call);
        }
        PeerConnectionClient.getInstance().close(call.getId());
    }

    @Override
    public void onCallMediaStateChanged(ISipCall call) {
        IOnCallChanged screen = getCallScreen();
        if (screen != null) {
            // Only this call's video flags reach the screen.
            screen.onVideoSessionChanged(call.isVideoLocalEnable(), call.isVideoRemoteEnable());
        }
    }

    /**
     * Builds the peer connection client of a call screen.
     */
    public static class Factory {

        /**
         * Always returns the shared client; events must also be a Context, or the cast throws
         * ClassCastException.
         */
        public static PeerConnectionClient newInstance(PeerConnectionParameters parameters, PeerConnectionEvents events) {
            PeerConnectionClient client = PeerConnectionClient.getInstance();
            client.createPeerConnectionFactory((Context) events, events);
            return client;
        }
    }

    /**
     * Implemented in native code; the int-only isCallAllowed is the one the two-argument overload
     * uses for type 0 calls.
     */
    static native boolean isCallAllowed(int callId);
    static native String onIncomingUiConnected(int callId);
    static native void onLocalAnswerReady(int callId);
}
