/*
 * Handles the merge button when the fragment's map holds at least two calls. The last call whose
 * user starts with 88881 becomes the main call and the last other call becomes the second call. It
 * then asks the hosting CallGroupChatActivity to merge the second call with the main call into a
 * group chat.
 */
package unique.packagename.calling;

import android.view.View;

import com.jalvatra.sip.ISipCall;

import java.util.Iterator;

class CallBarFragment$MergeClickListener implements
    android.view.View.OnClickListener {

  CallBarFragment$MergeClickListener(CallBarFragment callBarFragment)
  {
    super();
    fragment = callBarFragment;
  }

  public void onClick(View view)
  {
    // With zero or one call there is nothing to merge.
    if(fragment.getCallsMap().values().size() <= 1)
      return;
    ISipCall secondCall = null;
    ISipCall mainCall = null;
    Iterator iterator = fragment.getCallsMap().values().iterator();
    do
    {
      if(!iterator.hasNext())
        break;
      ISipCall call = (ISipCall)iterator.next();
      if(call.getUri().getUser().startsWith("88881"))
      {
        mainCall = call;
        continue;
      }
      secondCall = call;
    } while(true);
    // If every call falls on one side of the prefix test, one role stays null and the tap does
    // nothing.
    if(secondCall != null && mainCall != null)
      ((CallGroupChatActivity)fragment.getActivity()).mergeToGroupChat(secondCall.getId(), secondCall.getUri(), mainCall.getUri());
  }

  final CallBarFragment fragment;
}
