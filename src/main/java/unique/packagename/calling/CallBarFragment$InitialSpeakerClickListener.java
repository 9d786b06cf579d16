/*
 * Passes a tap on to changeSpeaker on the fragment's ICallControllingEvents, which is the activity
 * attached in onAttach.
 */
package unique.packagename.calling;

import android.view.View;

class CallBarFragment$InitialSpeakerClickListener implements
    android.view.View.OnClickListener {

  CallBarFragment$InitialSpeakerClickListener(CallBarFragment callBarFragment)
  {
    super();
    fragment = callBarFragment;
  }

  public void onClick(View view)
  {
    fragment.mCallEvents.changeSpeaker();
  }

  final CallBarFragment fragment;
}
