/*
 * Set on the panel of a call that is not active. A tap first removes every ended call from the
 * fragment's calls map, then calls switchCall once it has checked every call.
 */
package unique.packagename.calling;

import android.view.View;

import com.jalvatra.sip.ISipCall;

import java.util.Iterator;

class CallBarFragment$SwitchCallClickListener implements
    android.view.View.OnClickListener {

  CallBarFragment$SwitchCallClickListener(CallBarFragment callBarFragment)
  {
    super();
    fragment = callBarFragment;
  }

  public void onClick(View view)
  {
    // Drop ended calls before switching to the other call
    Iterator iterator = fragment.getCallsMap().values().iterator();
    do
    {
      if(!iterator.hasNext())
      {
        fragment.mCallEvents.switchCall();
        return;
      }
      if(!((ISipCall)iterator.next()).isEnded())
        continue;
      // The removal goes through the iterator so the collection being walked can shrink in the
      // middle of the loop.
      iterator.remove();
    } while(true);
  }

  final CallBarFragment fragment;
}
