/*
 * Reacts to content changes that carry a gc_from query parameter. When that value equals the user
 * part of any SIP URI among the activity's current calls, it posts JoinGroupChatRunnable to the UI
 * thread. It ignores changes from other users and any change that arrives while appRtcClient is
 * null.
 */
package unique.packagename.calling;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.jalvatra.sip.SipUri;

import java.util.Iterator;

class CallActivity$OnJoinToGCConferenceReceiver extends ContentObserver {

  public CallActivity$OnJoinToGCConferenceReceiver(CallActivity callActivity, Handler handler)
  {
    super(handler);
    activity = callActivity;
  }

  public void onChange(boolean selfChange, Uri uri)
  {
    // Without a signaling client there are no calls to match the sender against.
    if(activity.appRtcClient == null)
      return;
    String gcFrom = uri.getQueryParameter("gc_from");
    Iterator iterator = activity.appRtcClient.getCallsUri().iterator();
    boolean isCallParticipant = false;
    do
    {
      if(!iterator.hasNext())
        break;
      String user = ((SipUri)iterator.next()).getUser();
      // If the URI has no gc_from parameter, gcFrom is null and equals returns false, so no call
      // matches.
      if(!user.equals(gcFrom))
        continue;
      isCallParticipant = true;
      break;
    } while(true);
    if(isCallParticipant)
    {
      activity.runOnUiThread(new CallActivity$OnJoinToGCConferenceReceiver$JoinGroupChatRunnable(this, uri));
      return;
    }
  }

  final CallActivity activity;
}
