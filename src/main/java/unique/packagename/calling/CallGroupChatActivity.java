/*
 * Call screen for a group chat call that shows the group's chat fragment beside the call controls.
 * Static factories build the intents: outgoing calls carry the group address plus a prefixed call
 * URI, and incoming calls strip that prefix to recover the address. onCreate loads cached group
 * data, starts an async refresh that either joins a waiting group or caches the result, then adds
 * the chat fragment. Call-state, ICE and conference-info callbacks swap the call fragment, send a
 * one-time conference invite and update the toolbar's speaking indicator. They also toggle the
 * call container against a menu item that reconnects the call.
 */
package unique.packagename.calling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;
import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.GroupChatThreadData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.messages.GroupChatFragment;
import unique.packagename.messages.groupchat.GroupChatInfoActivity;
import unique.packagename.messages.groupchat.GroupEntityImpl;
import unique.packagename.messages.groupchat.action.GcJoinToConferenceRequestAction;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.GroupChatActionBarView;

public class CallGroupChatActivity extends CallActivity {
    private static final String TAG = "CallGroupChatAc";
    /**
     * Intent flag read in onIceConnected to decide whether to send the conference invite.
     */
    private static final String EXTRA_SEND_CONFERENCE_INVITE = "EXTRA_CONFERENCE_INVITE";

    GroupChatThreadData mGroupChatThreadData;
    GroupChatActionBarView mToolbar;
    MenuItem                  mCallMenuItem;

    /**
     * Ensures the invite is sent at most once per activity instance, even if ICE connects again.
     */
    private boolean isAlreadySentConferenceInvite = false;

    /**
     * Example: contact "abc" gives EXTRA_URI "abc" and EXTRA_CALL_URI "88881abc", with speaker on,
     * no video and call type 1.
     */
    public static Intent newGroupChatCall(Context ctx, String contactForCall, boolean sendConferenceInvite) {
        final Intent intent = new Intent(ctx, CallGroupChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("EXTRA_URI", new SipUri(contactForCall));
        intent.putExtra("EXTRA_CALL_URI", new SipUri("88881" + contactForCall));
        intent.putExtra("EXTRA_CALL_VIDEO", false);
        intent.putExtra("EXTRA_CALL_SPEAKER", true);
        intent.putExtra(EXTRA_SEND_CONFERENCE_INVITE, sendConferenceInvite);
        intent.putExtra("EXTRA_CALL_TYPE", 1);
        return intent;
    }

    public static Intent newIncomingGroupChatCall(Context ctx, SipUri contactForCall) {
        final Intent intent = new Intent(ctx, CallGroupChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Example: an incoming user "88881abc" yields EXTRA_URI "abc". Without the prefix no
        // EXTRA_URI is set, so onCreate shows the error toast and finishes.
        if (contactForCall.getUser().startsWith("88881")) {
            intent.putExtra("EXTRA_URI", new SipUri(contactForCall.getUser().substring("88881".length())));
        }
        intent.putExtra("EXTRA_CALL_URI", contactForCall);
        intent.putExtra("EXTRA_CALL_VIDEO", false);
        intent.putExtra("EXTRA_CALL_SPEAKER", true);
        intent.putExtra("EXTRA_CALL_TYPE", 0);
        return intent;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_conference_call;
    }

    @Override
    protected void initFragments(ISipCall activeCall) {
        // A ringing incoming call starts with the incoming-call fragment; onCallStateChanged later
        // replaces it with the call bar.
        if (activeCall.isIncomingCall() && activeCall.isRinging()) {
            mCallFragment = IncomingCallFragment.newInstance(activeCall);
        } else {
            mCallFragment = CallBarFragment.newInstance(activeCall);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String pri_identity = null;
        SipUri transferContact = getIntent().getParcelableExtra("EXTRA_URI");
        if ( transferContact != null ) {
            pri_identity = transferContact.getUser();
        } else {
            // super.onCreate still runs before finish, because an Activity must call it even when
            // it closes at once.
            super.onCreate(savedInstanceState);
            String msg = "Cannot open GroupChat without address";
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Loaded before super.onCreate. downloadGroupInfo also makes the field non-null, which
        // initToolbar relies on because it dereferences it unchecked.
        mGroupChatThreadData = GroupEntityImpl.getInstance().fetchGroup(getContext(), pri_identity);
        downloadGroupInfo(pri_identity);

        super.onCreate(savedInstanceState);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The group chat is added under a fixed tag into the page container, separate from the
        // call fragment container.
        ft.add(R.id.page_fragment_container, new GroupChatFragment(), "calling.extraContentFragment");
        ft.commit();
    }

    @Override
    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mToolbar = (GroupChatActionBarView) findViewById(R.id.toolbar_header_view);
        // Clicks do nothing while group data is absent.
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGroupChatThreadData != null) {
                    startActivity(GroupChatInfoActivity.newInstance(CallGroupChatActivity.this, mGroupChatThreadData));
                }
            }
        });

        mToolbar.refresh(mGroupChatThreadData.getGcId(), mGroupChatThreadData);
    }

    @Override
    protected boolean isEnabledStatistics() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gc_call, menu);
        mCallMenuItem = menu.findItem(R.id.gc_action_call_conference);
        // Hidden at first; noActivePeerConnections shows it, and selecting it hides it again.
        mCallMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.gc_action_call_conference:
            {
                // Reconnects the call and shows the call container again, undoing what
                // noActivePeerConnections did.
                reConnectPeerConnection();
                mCallMenuItem.setVisible(false);
                findViewById(R.id.call_fragment_container).setVisibility(View.VISIBLE);
                result = true;
                break;
            }
            case R.id.gc_action_messages_settings:
                startActivity(GroupChatInfoActivity.newInstance(this, mGroupChatThreadData));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void noActivePeerConnections() {
        // Posted to the UI thread because it touches views and may be called from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallMenuItem.setVisible(true);
                findViewById(R.id.call_fragment_container).setVisibility(View.GONE);
                mToolbar.currentlySpeakingOff(mGroupChatThreadData);
            }
        });
    }

    @Override
    public String getName() {
        // Falls back to the generic group chat title when the subject is missing or empty.
        if (mGroupChatThreadData != null && !StringUtils.isNullOrEmpty(mGroupChatThreadData.getSubject())) {
            return mGroupChatThreadData.getSubject();
        }
        return getString(com.jalvatra.vippie2.R.string.gc_activity_title);
    }

    public void mergeToGroupChat(int activeCallId, SipUri target, SipUri contact) {
        List<GroupChatMemberData> users = new ArrayList<>(1);
        // External targets are transferred directly. Internal targets are added to the group as
        // members.
        if (target.isExternal()) {
            transferCall(activeCallId, contact);
        } else {
            // The target's user part serves as both member fields, with an empty third field; the
            // add is saved as an event for later processing.
            GroupChatMemberData member = GroupChatMemberData.newInstance(target.getUser(), target.getUser(), "");
            users.add(member);
            GroupChatNotificationEventData.newAddMember(mGroupChatThreadData.getGcId(), users).saveForProcessing(this);
        }
        // In both cases switchCall is queued on the peer connection executor under the
        // "CALL_DISCONNECT" tag.
        peerConnectionClient.postExecutor("CALL_DISCONNECT", new Runnable() {
            @Override
            public void run() {
                switchCall();
            }
        });
    }


    private void downloadGroupInfo(final String pri_identity) {
        // With no cached group, a fresh object for this identity is refreshed instead.
        if (mGroupChatThreadData == null) {
            mGroupChatThreadData = GroupChatThreadData.newInstance(pri_identity);
        }
        mGroupChatThreadData.requestRefreshDataAsync(this, true, false, new GroupChatThreadData.OnRefreshResponse() {
            @Override
            public void onStatusResponse(GroupChatThreadData groupChatThreadData) {
                mGroupChatThreadData = groupChatThreadData;
                mToolbar.refresh(mGroupChatThreadData.getGcId(), mGroupChatThreadData);
                GroupChatMemberData.Status status = mGroupChatThreadData.getStatus();
                // A WAITING status triggers a join request and skips the cache write; any other
                // status saves the refreshed group under pri_identity.
                if (GroupChatMemberData.Status.WAITING.equals(status)) {
                    joinToGroup();
                } else {
                    GroupEntityImpl.getInstance().saveGroup(getContext(), pri_identity, mGroupChatThreadData);
                }
            }

            @Override
            public void onConferenceStatusResponse(GroupChatThreadData data) {

            }

            @Override
            public void onError(int status) {

            }
        });
    }

    /**
     * The join is saved as a notification event for processing rather than sent directly.
     */
    final void joinToGroup() {
        GroupChatNotificationEventData data = GroupChatNotificationEventData.newJoinGroupChat(mGroupChatThreadData.getGcId());
        data.saveForProcessing(this);
    }

    @Override
    protected void onProximitySensorChangedState() {
    }

    @Override
    public void onConferenceStatusChanged(final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Applies the JSON to the group data on the UI thread, then shows the speaker only
                // when a speaking login is present.
                mGroupChatThreadData.updateViaSipInfo(json);
                if (TextUtils.isEmpty(mGroupChatThreadData.getCurrentSpeakingLogin())) {
                    mToolbar.currentlySpeakingOff(mGroupChatThreadData);
                } else {
                    mToolbar.currentlySpeakingOn(mGroupChatThreadData,
                            mGroupChatThreadData.getCurrentSpeakingLogin(),
                            mGroupChatThreadData.getCurrentSpeakingDN());
                }
            }
        });
    }

    @Override
    public void onIceConnected(boolean isInitiator) {
        super.onIceConnected(isInitiator);
        // Sent only when the creating intent asked for it and not already sent.
        if (!isAlreadySentConferenceInvite && getIntent().getBooleanExtra(EXTRA_SEND_CONFERENCE_INVITE, false)) {
            IHttpAction action = new GcJoinToConferenceRequestAction(mGroupChatThreadData);
            new HttpRequestAsyncTask(this).execute(action);
            isAlreadySentConferenceInvite = true;
        }
    }

    @Override
    public void onCallStateChanged(final ISipCall call, int reason, int reasonCode, boolean hasVideo) {
        super.onCallStateChanged(call, reason, reasonCode, hasVideo);
        // The instanceof check makes the swap happen once: the first state change that finds an
        // incoming call confirmed while the incoming fragment is shown.
        if (call.isIncomingCall() && call.isConfirmed() && !(mCallFragment instanceof CallBarFragment)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallFragment = CallBarFragment.newInstance(call);
                    switchContent(mCallFragment);
                }
            });
        }
    }

    protected void switchContent(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Replaces whatever is in the call container and tags it "calling.mainFragment".
            ft.replace(R.id.call_fragment_container, mCallFragment, "calling.mainFragment");
            ft.commit();
        }
    }
}
